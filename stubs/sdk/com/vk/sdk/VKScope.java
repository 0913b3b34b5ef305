/*
 * Stand-in for the VK SDK's VKScope: the permission names that a login asks for.
 */
package com.vk.sdk;

public class VKScope {
    public static final String NOTIFY = "notify";
    public static final String FRIENDS = "friends";
    public static final String WALL = "wall";
    public static final String GROUPS = "groups";
    public static final String OFFLINE = "offline";
}
