/*
 * Checks what RoMActivity sets up on start and the helpers it shares: the static instance, the
 * billing binding, VKManager's context, the Flurry session keyed by the device id, alerts from any
 * thread and the install referrer log.
 */
package com.lorrodex.rom;

import com.flurry.android.FlurryAgent;
import com.vk.sdk.VKSdk;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import standin.NativeGame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class RoMActivityTest extends AppTest {

	@Test
	public void startCreatesAndJoinsItsParts() {
		NativeGame.idle(100);
		assertSame(activity, RoMActivity.getInstance());
		assertNotNull("Bank bound the billing service", Bank.mService);
		assertSame(activity, VKManager.context);
		assertTrue(VKManager.isVKStoreInstall());
		assertTrue(FlurryAgent.isSessionActive());
		assertEquals(RoMActivity.getUdid(), FlurryAgent.userId);
	}

	@Test
	public void showAlertFromAnyThreadShowsTheText() throws Exception {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				// Called off the UI thread; ShowAlert posts to the UI thread, so the alert shows
				// after idling.
				RoMActivity.ShowAlert("Hello");
			}
		});
		thread.start();
		thread.join();
		BankTest.assertAlert("Hello");
	}

	static String referrerLogged(Intent broadcast) {
		// Clears the log so only this broadcast's lines are searched, then returns the first
		// referrer line or null.
		ShadowLog.clear();
		RoMActivity.getInstance().sendBroadcast(broadcast);
		NativeGame.idle(50);
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("RefReceiver")) {
			if (item.msg.startsWith("Referrer is: ")) return item.msg;
		}
		return null;
	}

	@Test
	public void installReferrerIsLogged() {
		Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER").setPackage("com.lorrodex.rom");
		assertEquals("Referrer is: utm_source=x", referrerLogged(new Intent(referrer).putExtra("referrer", "utm_source=x")));
		// Without the extra, the receiver logs the text "null".
		assertEquals("Referrer is: null", referrerLogged(referrer));
	}
}
