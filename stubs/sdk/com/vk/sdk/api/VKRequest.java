/*
 * Stand-in for the VK SDK's VKRequest: runs one API method, with the current access token,
 * against the in-memory VK API (VKServer) and answers its listener on the calling thread. A token
 * that the API refuses (error 5) is dropped as logout drops it.
 */
package com.vk.sdk.api;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.model.VKApiUser;
import com.vk.sdk.api.model.VKList;

import org.json.JSONArray;
import org.json.JSONException;

public class VKRequest {

    private final String methodName;
    private final VKParameters params;

    public VKRequest(String methodName, VKParameters params) {
        this.methodName = methodName;
        this.params = params == null ? new VKParameters() : params;
    }

    public void executeWithListener(VKRequestListener listener) {
        VKAccessToken token = VKAccessToken.currentToken();
        VKResponse response = new VKResponse();
        try {
            response.json = VKServer.call(token == null ? null : token.accessToken, methodName, params);
            if (methodName.equals("users.get")) {
                JSONArray users = response.json.getJSONArray("response");
                VKList<VKApiUser> list = new VKList<VKApiUser>();
                for (int i = 0; i < users.length(); i++) {
                    list.add(new VKApiUser(users.getJSONObject(i)));
                }
                response.parsedModel = list;
            }
        } catch (VKServer.ApiException e) {
            if (e.code == VKServer.ApiException.AUTH) VKSdk.logout(); // a refused token is dropped, trackers told
            listener.onError(VKError.api(e.code, e.getMessage()));
            return;
        } catch (JSONException e) {
            listener.onError(VKError.api(VKServer.ApiException.PARAMS, e.getMessage()));
            return;
        }
        listener.onComplete(response);
    }

    public static abstract class VKRequestListener {
        public void onComplete(VKResponse response) {
        }

        public void onError(VKError error) {
        }
    }
}
