/*
 * Stand-in for the VK SDK's VKAccessToken (no served VK SDK compiles with this code): the access
 * token that VK's login page gave, kept in memory and in the app's preferences.
 */
package com.vk.sdk;

import android.content.Context;
import android.content.SharedPreferences;

public class VKAccessToken {

    private static final String PREFS = "vk_access_token";
    private static VKAccessToken current;

    public final String accessToken;
    public final String userId;
    public final int expiresIn;
    public final long created;

    public VKAccessToken(String accessToken, String userId, int expiresIn) {
        this(accessToken, userId, expiresIn, System.currentTimeMillis());
    }

    private VKAccessToken(String accessToken, String userId, int expiresIn, long created) {
        this.accessToken = accessToken;
        this.userId = userId;
        this.expiresIn = expiresIn;
        this.created = created;
    }

    /** A token with expiresIn 0 never expires. */
    public boolean isExpired() {
        return expiresIn > 0 && created + expiresIn * 1000L < System.currentTimeMillis();
    }

    public static VKAccessToken currentToken() {
        return current;
    }

    /** Makes token the current one (null drops it), saves it with a context and tells the trackers. */
    static void replaceToken(Context context, VKAccessToken token) {
        VKAccessToken old = current;
        current = token;
        if (context != null) save(context, token);
        VKAccessTokenTracker.notifyChanged(old, token);
    }

    private static void save(Context context, VKAccessToken token) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear();
        if (token != null) {
            editor.putString("access_token", token.accessToken).putString("user_id", token.userId)
                    .putInt("expires_in", token.expiresIn).putLong("created", token.created);
        }
        editor.commit();
    }

    /** The saved token, or null. */
    static VKAccessToken savedToken(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token = prefs.getString("access_token", null);
        return token == null ? null : new VKAccessToken(token, prefs.getString("user_id", null),
                prefs.getInt("expires_in", 0), prefs.getLong("created", 0));
    }
}
