/*
 * Stand-in for VK's login page, which is not rebuilt: it answers the login that VKSdk.login
 * started for result the way VK's page would, with an access token that VKServer issued and the
 * user id, or with a cancel; the answer goes back through the activity's onActivityResult.
 */
package standin;

import android.app.Activity;
import android.content.Intent;

import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKServer;

import org.robolectric.shadows.ShadowActivity;

import static org.robolectric.Shadows.shadowOf;

public class VKLoginPage {

    /** Waits up to 10 s for the login page, then logs userId in, or cancels when userId is null. */
    public static void answer(Activity activity, Integer userId) {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult page = NativeGame.until("VK's login page", () -> {
            ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
            return started != null && VKSdk.LOGIN_ACTION.equals(started.intent.getAction()) ? started : null;
        });
        if (userId == null) {
            shadow.receiveResult(page.intent, Activity.RESULT_CANCELED, null);
        } else {
            shadow.receiveResult(page.intent, Activity.RESULT_OK, new Intent()
                    .putExtra("access_token", VKServer.issueToken(userId)).putExtra("user_id", String.valueOf(userId)));
        }
    }

    /** Whether a login page was started and not answered. */
    public static boolean shown(Activity activity) {
        NativeGame.idle(100);
        ShadowActivity.IntentForResult page = shadowOf(activity).peekNextStartedActivityForResult();
        return page != null && VKSdk.LOGIN_ACTION.equals(page.intent.getAction());
    }
}
