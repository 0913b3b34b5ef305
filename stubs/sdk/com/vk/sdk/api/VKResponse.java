/*
 * Stand-in for the VK SDK's VKResponse: the API's JSON answer and, for users.get, its parsed users.
 */
package com.vk.sdk.api;

import org.json.JSONObject;

public class VKResponse {
    public JSONObject json;
    public Object parsedModel;

    @Override
    public String toString() {
        return json.toString();
    }
}
