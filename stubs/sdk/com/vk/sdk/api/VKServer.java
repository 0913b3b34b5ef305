/*
 * Stand-in for VK's API server, which can't be had here: a small in-memory VK API holding users,
 * friends, app users, wall posts, groups, app requests and the purchases made through VK payments.
 * It answers the methods the app calls with {"response": ...} JSON like VK's, and errors with VK's
 * error codes. Runs and tests fill it and read it through its public members.
 */
package com.vk.sdk.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class VKServer {

    /** An error of the API: VK's code and message. */
    public static class ApiException extends Exception {
        static final int AUTH = 5, METHOD = 3, PARAMS = 100, USER = 113, GROUP = 125;
        public final int code;

        ApiException(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static final Map<Integer, JSONObject> users = new LinkedHashMap<Integer, JSONObject>();
    private static final Map<Integer, List<Integer>> friends = new HashMap<Integer, List<Integer>>();
    private static final Set<Integer> appUsers = new LinkedHashSet<Integer>();
    private static final Map<Integer, Set<Integer>> groups = new HashMap<Integer, Set<Integer>>();
    private static final Map<String, Integer> tokens = new HashMap<String, Integer>();
    public static final List<JSONObject> wall = Collections.synchronizedList(new ArrayList<JSONObject>());
    public static final List<JSONObject> requests = Collections.synchronizedList(new ArrayList<JSONObject>());
    public static final List<JSONObject> purchases = Collections.synchronizedList(new ArrayList<JSONObject>());

    public static synchronized void reset() {
        users.clear();
        friends.clear();
        appUsers.clear();
        groups.clear();
        tokens.clear();
        wall.clear();
        requests.clear();
        purchases.clear();
    }

    /** Adds a user; the caller may put more fields (photo_200...) into the returned object. */
    public static synchronized JSONObject addUser(int id, String firstName, String lastName, boolean usesApp) throws JSONException {
        JSONObject user = new JSONObject().put("id", id).put("first_name", firstName).put("last_name", lastName);
        users.put(id, user);
        if (usesApp) appUsers.add(id);
        return user;
    }

    public static synchronized void addFriends(int userId, int friendId) {
        friendsOf(userId).add(friendId);
        friendsOf(friendId).add(userId);
    }

    public static synchronized void addGroup(int groupId) {
        groups.put(groupId, new LinkedHashSet<Integer>());
    }

    public static synchronized Set<Integer> groupMembers(int groupId) {
        return new LinkedHashSet<Integer>(groups.get(groupId));
    }

    /** A new access token for the user, as VK's login page gives. */
    public static synchronized String issueToken(int userId) {
        // Tokens here are the user id plus a running count, unlike VK's opaque random strings, so
        // a run can read the user off a token.
        String token = "vk" + userId + "t" + (tokens.size() + 1);
        tokens.put(token, userId);
        return token;
    }

    /** Revokes every token, as when the user ends all sessions. */
    public static synchronized void revokeTokens() {
        tokens.clear();
    }

    public static synchronized void addPurchase(String accessToken, String packageName, String purchaseToken) {
        try {
            purchases.add(new JSONObject().put("user_id", tokens.get(accessToken)).put("package", packageName).put("purchase_token", purchaseToken));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<Integer> friendsOf(int userId) {
        List<Integer> list = friends.get(userId);
        if (list == null) {
            list = new ArrayList<Integer>();
            friends.put(userId, list);
        }
        return list;
    }

    private static JSONObject user(int id) throws ApiException {
        JSONObject user = users.get(id);
        if (user == null) throw new ApiException(ApiException.USER, "Invalid user id");
        return user;
    }

    private static String string(VKParameters params, String name, String otherwise) {
        Object value = params.get(name);
        return value == null ? otherwise : String.valueOf(value);
    }

    private static int number(VKParameters params, String name, Integer otherwise) throws ApiException {
        String value = string(params, name, null);
        return value == null && otherwise != null ? otherwise : parse(value, name);
    }

    private static int parse(String value, String name) throws ApiException {
        try {
            return Integer.parseInt(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            throw new ApiException(ApiException.PARAMS, "One of the parameters specified was missing or invalid: " + name);
        }
    }

    /**
     * Only users.get, friends.getAppUsers, friends.get, wall.post, groups.join and
     * apps.sendRequest are answered; any other method gives error 3, "Unknown method passed",
     * though VK's API serves many more.
     */
    static synchronized JSONObject call(String accessToken, String method, VKParameters params) throws ApiException, JSONException {
        Integer me = accessToken == null ? null : tokens.get(accessToken);
        if (me == null) throw new ApiException(ApiException.AUTH, "User authorization failed");
        Object response;
        if (method.equals("users.get")) {
            JSONArray list = new JSONArray();
            for (String id : string(params, "user_ids", string(params, VKApiConst.USER_ID, "")).split(",")) {
                if (id.trim().length() > 0) list.put(user(parse(id, "user_ids")));
            }
            if (list.length() == 0) list.put(user(me));
            response = list;
        } else if (method.equals("friends.getAppUsers")) {
            JSONArray list = new JSONArray();
            for (int id : friendsOf(me)) {
                if (appUsers.contains(id)) list.put(id);
            }
            response = list;
        } else if (method.equals("friends.get")) {
            List<Integer> all = friendsOf(me);
            int offset = Math.min(number(params, VKApiConst.OFFSET, 0), all.size());
            int count = number(params, VKApiConst.COUNT, all.size());
            response = new JSONObject().put("count", all.size())
                    .put("items", new JSONArray(all.subList(offset, Math.min(all.size(), offset + count))));
        } else if (method.equals("wall.post")) {
            String message = string(params, VKApiConst.MESSAGE, "");
            String attachments = string(params, VKApiConst.ATTACHMENTS, "");
            if (message.length() == 0 && attachments.length() == 0)
                throw new ApiException(ApiException.PARAMS, "One of the parameters specified was missing or invalid: message");
            JSONObject post = new JSONObject().put("id", wall.size() + 1).put("owner_id", number(params, "owner_id", me))
                    .put("from_id", me).put("message", message).put("attachments", attachments);
            wall.add(post);
            response = new JSONObject().put("post_id", post.getInt("id"));
        } else if (method.equals("groups.join")) {
            Set<Integer> members = groups.get(number(params, VKApiConst.GROUP_ID, null));
            if (members == null) throw new ApiException(ApiException.GROUP, "Invalid group id");
            members.add(me);
            response = 1;
        } else if (method.equals("apps.sendRequest")) {
            int to = number(params, VKApiConst.USER_ID, null);
            user(to);
            JSONObject request = new JSONObject().put("id", requests.size() + 1).put("from_id", me).put("user_id", to)
                    .put("text", string(params, "text", "")).put("type", string(params, "type", "request"))
                    .put("key", string(params, "key", ""));
            requests.add(request);
            response = request.getInt("id");
        } else {
            throw new ApiException(ApiException.METHOD, "Unknown method passed");
        }
        return new JSONObject().put("response", response);
    }
}
