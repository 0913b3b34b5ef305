/*
 * The app's start outside a device: does the Android host's part that Android, not the app, would
 * do (the device's ANDROID_ID, INTERNET granted at install, Play's billing service bound where
 * com.android.vending serves it, Facebook's servers on loopback), launches RoMActivity under
 * Robolectric and prints what started.
 * Run: mvn -B test-compile exec:exec (see README).
 */
package standin;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.provider.Settings;

import com.appsflyer.AppsFlyerLib;
import com.facebook.Session;
import com.flurry.android.FlurryAgent;
import com.lorrodex.rom.RoMActivity;
import com.lorrodex.rom.VKManager;
import com.vk.sdk.api.VKServer;

import java.io.IOException;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import static org.robolectric.Shadows.shadowOf;

public class StartRoM {

    /**
     * The Android host's part, on fresh stand-ins (Facebook's servers among them, so that no run
     * reaches the network); returns the bound Play billing stand-in.
     */
    public static PlayBilling host() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadow = shadowOf(app);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, String.format("%016x", new Random().nextLong()));
        shadow.grantPermissions(Manifest.permission.INTERNET);
        PlayBilling billing = new PlayBilling(app);
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadow.setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), billing);
        FacebookServer.start();
        NativeGame.reset();
        VKServer.reset();
        FlurryAgent.events.clear();
        AppsFlyerLib.events.clear();
        AppsFlyerLib.launches = 0;
        return billing;
    }

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Launch.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("RoMActivity did not start: " + failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Launch {
        @Test
        public void start() throws IOException {
            host();
            RoMActivity activity = Robolectric.buildActivity(RoMActivity.class).setup().get();
            NativeGame.idle(200);
            System.out.println("RoMActivity started: " + (RoMActivity.getInstance() == activity));
            System.out.println("Billing service connections: " + shadowOf(activity.getApplication()).getBoundServiceConnections().size());
            System.out.println("Facebook session: " + Session.getActiveSession().getState());
            System.out.println("VK manager ready, VK store install: " + VKManager.isVKStoreInstall());
            System.out.println("Flurry session active: " + FlurryAgent.isSessionActive() + ", events: " + FlurryAgent.events.size());
            System.out.println("AppsFlyer launches tracked: " + AppsFlyerLib.launches);
        }
    }
}
