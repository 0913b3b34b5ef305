/*
 * Stand-in for the VK SDK's VKApiConst: the API's parameter names.
 */
package com.vk.sdk.api;

public class VKApiConst {
    public static final String USER_ID = "user_id";
    public static final String FIELDS = "fields";
    public static final String ORDER = "order";
    public static final String COUNT = "count";
    public static final String OFFSET = "offset";
    public static final String MESSAGE = "message";
    public static final String ATTACHMENTS = "attachments";
    public static final String GROUP_ID = "group_id";
}
