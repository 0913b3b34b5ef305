/*
 * Stand-in for the VK SDK's VKApiUser: one user of a users.get answer.
 */
package com.vk.sdk.api.model;

import org.json.JSONObject;

/**
 * Parses just id, names, three photos; the SDK parses more.
 */
public class VKApiUser {
    public int id;
    public String first_name;
    public String last_name;
    public String photo_50;
    public String photo_100;
    public String photo_200;

    public VKApiUser(JSONObject from) {
        id = from.optInt("id");
        first_name = from.optString("first_name", "");
        last_name = from.optString("last_name", "");
        photo_50 = from.optString("photo_50", "");
        photo_100 = from.optString("photo_100", "");
        photo_200 = from.optString("photo_200", "");
    }
}
