/*
 * Stand-in for the native game, a JNI library that is not in this repository: Robolectric shadows
 * of every native method of Bank, FacebookManager, VKManager and LocalPlatformNetwork (listed in
 * robolectric.properties). Each records the call and its arguments in order; a run waits for a
 * call with await, which idles the main looper meanwhile (call it from the main thread).
 */
package standin;

import android.os.Looper;

import com.facebook.model.GraphUser;
import com.lorrodex.rom.Bank;
import com.lorrodex.rom.FacebookManager;
import com.lorrodex.rom.FacebookRequest;
import com.lorrodex.rom.LocalPlatformNetwork;
import com.lorrodex.rom.VKManager;
import com.vk.sdk.api.model.VKApiUser;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.Supplier;

import static org.robolectric.Shadows.shadowOf;

public class NativeGame {

    /** The calls not yet taken by await, each as {name, arguments...}. */
    private static final List<Object[]> calls = new ArrayList<Object[]>();

    static void record(Object... call) {
        synchronized (calls) {
            calls.add(call);
        }
    }

    public static void reset() {
        synchronized (calls) {
            calls.clear();
        }
    }

    /** The names of the calls not yet taken. */
    public static List<String> names() {
        List<String> names = new ArrayList<String>();
        synchronized (calls) {
            for (Object[] call : calls) names.add((String) call[0]);
        }
        return names;
    }

    /** Idles the main looper for about ms milliseconds, letting background work reach it. */
    public static void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        } while (System.currentTimeMillis() < end);
    }

    /** Idles the main looper until found answers non-null, up to 10 s; what names it in the failure. */
    public static <T> T until(String what, Supplier<T> found) {
        long end = System.currentTimeMillis() + 10000;
        T result;
        while ((result = found.get()) == null) {
            if (System.currentTimeMillis() > end) throw new AssertionError(what + " did not come");
            idle(10);
        }
        return result;
    }

    /** Takes the first call named name, waiting up to 10 s; its arguments follow at [1]... */
    public static Object[] await(final String name) {
        try {
            return until(name, () -> {
                synchronized (calls) {
                    for (Object[] call : calls) {
                        if (call[0].equals(name)) {
                            calls.remove(call);
                            return call;
                        }
                    }
                }
                return null;
            });
        } catch (AssertionError e) {
            throw new AssertionError("the native game got no " + name + ", only " + names());
        }
    }

    @Implements(Bank.class)
    public static class ShadowBank {
        @Implementation
        public static void onSkuGot(HashMap<String, String> skuMap) {
            record("onSkuGot", new HashMap<String, String>(skuMap));
        }

        @Implementation
        public static void onItemPurchased(String sku, String id, String name, boolean afterError) {
            record("onItemPurchased", sku, id, name, afterError);
        }

        @Implementation
        public static void BillLog(String title, String msg) {
            record("BillLog", title, msg);
        }
    }

    @Implements(FacebookManager.class)
    public static class ShadowFacebookManager {
        @Implementation
        public static void onCurrentUser(GraphUser user, int next) {
            record("fb.onCurrentUser", user, next);
        }

        @Implementation
        public static void onFriends(ArrayList<GraphUser> friends, int next) {
            record("fb.onFriends", friends, next);
        }

        @Implementation
        public static void onGotRequest(ArrayList<FacebookRequest> requests) {
            record("fb.onGotRequest", new ArrayList<FacebookRequest>(requests));
        }

        @Implementation
        public static void onSendRequest(int next) {
            record("fb.onSendRequest", next);
        }

        @Implementation
        public static void onLogin(int next) {
            record("fb.onLogin", next);
        }

        @Implementation
        public static void onInviteDialog(int next) {
            record("fb.onInviteDialog", next);
        }
    }

    @Implements(VKManager.class)
    public static class ShadowVKManager {
        @Implementation
        public static void onLogin(int next) {
            record("vk.onLogin", next);
        }

        @Implementation
        public static void onCurrentUser(VKApiUser user, int next) {
            record("vk.onCurrentUser", user, next);
        }

        @Implementation
        public static void onFriends(ArrayList<VKApiUser> friends, int next) {
            record("vk.onFriends", friends, next);
        }

        @Implementation
        public static void onNotAppFriends(ArrayList<VKApiUser> friends, int page, boolean isLastPage, int next) {
            record("vk.onNotAppFriends", friends, page, isLastPage, next);
        }

        @Implementation
        public static void onSendRequest(int next) {
            record("vk.onSendRequest", next);
        }

        @Implementation
        public static void onInviteDialog(int next) {
            record("vk.onInviteDialog", next);
        }

        @Implementation
        public static void onTokenExpired() {
            record("vk.onTokenExpired");
        }
    }

    @Implements(LocalPlatformNetwork.class)
    public static class ShadowLocalPlatformNetwork {
        @Implementation
        public static void onCallback(String data, int cbid) {
            record("onCallback", data, cbid);
        }
    }
}
