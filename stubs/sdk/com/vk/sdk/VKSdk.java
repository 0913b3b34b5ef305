/*
 * Stand-in for the VK SDK's VKSdk (no served VK SDK has notPayments): the session state, the
 * login that VK's page answers through onActivityResult, and the payments switch.
 */
package com.vk.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.vk.sdk.api.VKError;
import com.vk.sdk.payments.VKPaymentsCallback;

public class VKSdk {

    public enum LoginState { Unknown, LoggedOut, Pending, LoggedIn }

    /** The request code and action of the login page that login starts. */
    public static final int VK_LOGIN_REQUEST_CODE = 0x1A2B;
    public static final String LOGIN_ACTION = "com.vk.sdk.LOGIN";

    private static final VKSdk instance = new VKSdk();
    private static Context appContext;
    private static volatile LoginState state = LoginState.Unknown;
    private static volatile boolean payments = false;

    /** A new process knows no session until wakeUpSession or a login. */
    public static VKSdk initialize(Context context) {
        appContext = context.getApplicationContext();
        state = LoginState.Unknown;
        return instance;
    }

    /** Answers whether the app was installed from VK's app. */
    public static void requestUserState(Context context, VKPaymentsCallback callback) {
        String installer = null;
        try {
            installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        } catch (IllegalArgumentException e) {
        }
        callback.onUserState("com.vkontakte.android".equals(installer));
    }

    /** LoggedIn with a live current or saved token, else LoggedOut. */
    public static void wakeUpSession(Context context, VKCallback<LoginState> callback) {
        VKAccessToken token = VKAccessToken.currentToken();
        if (token == null) {
            token = VKAccessToken.savedToken(context);
            if (token != null) VKAccessToken.replaceToken(null, token); // already saved: no context, no write
        }
        state = token != null && !token.isExpired() ? LoginState.LoggedIn : LoginState.LoggedOut;
        callback.onResult(state);
    }

    /** Starts VK's login page for result; its answer comes back through onActivityResult. */
    public static void login(final Activity activity, String... scope) {
        state = LoginState.Pending;
        final Intent intent = new Intent(LOGIN_ACTION).putExtra("scope", TextUtils.join(",", scope));
        activity.runOnUiThread(new Runnable() {
            public void run() {
                activity.startActivityForResult(intent, VK_LOGIN_REQUEST_CODE);
            }
        });
    }

    /** Takes the login page's answer: access_token, user_id and expires_in, or a cancel. */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data, VKCallback<VKAccessToken> callback) {
        if (requestCode != VK_LOGIN_REQUEST_CODE) return false;
        String accessToken = data == null ? null : data.getStringExtra("access_token");
        if (resultCode == Activity.RESULT_OK && accessToken != null) {
            VKAccessToken token = new VKAccessToken(accessToken, data.getStringExtra("user_id"), data.getIntExtra("expires_in", 0));
            state = LoginState.LoggedIn;
            VKAccessToken.replaceToken(appContext, token);
            callback.onResult(token);
        } else {
            state = LoginState.LoggedOut;
            callback.onError(new VKError(VKError.VK_CANCELED));
        }
        return true;
    }

    public static void logout() {
        state = LoginState.LoggedOut;
        VKAccessToken.replaceToken(appContext, null);
    }

    public static boolean isLoggedIn() {
        VKAccessToken token = VKAccessToken.currentToken();
        return state == LoginState.LoggedIn && token != null && !token.isExpired();
    }

    public VKSdk withPayments() {
        payments = true;
        return this;
    }

    public void notPayments() {
        payments = false;
    }

    public static boolean isPayments() {
        return payments;
    }
}
