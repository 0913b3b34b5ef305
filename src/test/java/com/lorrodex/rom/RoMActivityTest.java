package com.lorrodex.rom;

import com.flurry.android.FlurryAgent;
import com.vk.sdk.VKSdk;

import org.junit.Test;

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
}
