/*
 * Stand-in for Facebook's login page and requests dialog, web pages of Facebook's that can't be
 * had here. The login page: the LoginActivity that the SDK started for result is run the way
 * Android would run it (calling package set; StartRoM.host grants INTERNET), its WebView gets the
 * redirect fbconnect://success#access_token=T&expires_in=S with a token that FacebookServer issued
 * for the chosen user (or the dialog is cancelled), and its result goes back through the activity's
 * onActivityResult. The requests dialog: the shown WebDialog's URL is read, FacebookServer records
 * the app request for its recipients, and the WebView gets fbconnect://success?request=ID&to[0]=UID;
 * a cancel is answered with no request id.
 */
package standin;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.webkit.WebView;

import com.facebook.LoginActivity;
import com.facebook.widget.WebDialog;

import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

public class FacebookPages {

    /** Whether the SDK has started the login page and it is not answered yet. */
    public static boolean loginShown(Activity activity) {
        NativeGame.idle(100);
        ShadowActivity.IntentForResult page = shadowOf(activity).peekNextStartedActivityForResult();
        return page != null && page.intent.getComponent() != null && page.intent.getComponent().getClassName().equals(LoginActivity.class.getName());
    }

    /** Answers the login page that the SDK started: logs userId in, or cancels when it is null. */
    public static void login(Activity activity, String userId) {
        ShadowActivity shadow = shadowOf(activity);
        NativeGame.until("Facebook's login page", () -> loginShown(activity) ? activity : null);
        ShadowActivity.IntentForResult page = shadow.getNextStartedActivityForResult();
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class, page.intent);
        shadowOf(controller.get()).setCallingPackage(activity.getPackageName());
        shadowOf(controller.get()).setCallingActivity(activity.getComponentName());
        controller.setup();
        WebDialog dialog = shownDialog();
        if (userId == null) {
            dialog.cancel();
        } else {
            redirect(dialog, "fbconnect://success#access_token=" + FacebookServer.issueToken(userId) + "&expires_in=5184000");
        }
        NativeGame.idle(50);
        LoginActivity login = controller.get();
        shadow.receiveResult(page.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        NativeGame.idle(50);
    }

    /** Answers the shown requests dialog: sends the request, or cancels. Returns the dialog's parameters. */
    public static Map<String, String> answerRequests(boolean send) throws JSONException {
        WebDialog dialog = shownDialog();
        Map<String, String> params = FacebookServer.parse(Uri.parse(webView(dialog).getUrl()).getEncodedQuery());
        if (!send) {
            redirect(dialog, "fbconnect://success");
            return params;
        }
        String from = FacebookServer.userOf(params.get("access_token"));
        List<String> to = params.containsKey("to") ? Arrays.asList(params.get("to").split(","))
                : params.containsKey("suggestions") ? Arrays.asList(params.get("suggestions").split(","))
                : FacebookServer.nonAppFriends(from);
        String redirect = "fbconnect://success?request=" + FacebookServer.addRequest(from, to, params.get("message"), params.get("data"));
        for (int i = 0; i < to.size(); i++) redirect += "&to%5B" + i + "%5D=" + to.get(i);
        redirect(dialog, redirect);
        return params;
    }

    /** Waits up to 10 s for a shown WebDialog. */
    private static WebDialog shownDialog() {
        return NativeGame.until("a Facebook dialog", () -> {
            List<Dialog> shown = new ArrayList<Dialog>(ShadowDialog.getShownDialogs());
            for (int i = shown.size() - 1; i >= 0; i--) {
                if (shown.get(i) instanceof WebDialog && shown.get(i).isShowing()) return (WebDialog) shown.get(i);
            }
            return null;
        });
    }

    private static WebView webView(WebDialog dialog) {
        try {
            Method getWebView = WebDialog.class.getDeclaredMethod("getWebView");
            getWebView.setAccessible(true);
            return (WebView) getWebView.invoke(dialog);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void redirect(WebDialog dialog, String url) {
        WebView view = webView(dialog);
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
        NativeGame.idle(50);
    }
}
