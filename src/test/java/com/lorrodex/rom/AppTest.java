package com.lorrodex.rom;

import com.facebook.Session;
import com.vk.sdk.VKSdk;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.PlayBilling;
import standin.StartRoM;

/** Starts RoMActivity as StartRoM does, on fresh stand-ins and app state. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	PlayBilling billing;
	ActivityController<RoMActivity> controller;
	RoMActivity activity;

	@Before
	public void startApp() throws Exception {
		// Statics outlive a test in Robolectric's sandbox: start each one as a new process would.
		Session.setActiveSession(null);
		VKSdk.logout();
		Bank.skuMap.clear();
		setStatic(VKManager.class, "appIsLoaded", false);
		setStatic(Session.class, "staticContext", null);
		billing = StartRoM.host();
		controller = Robolectric.buildActivity(RoMActivity.class).setup();
		activity = controller.get();
	}

	static void setStatic(Class<?> owner, String name, Object value) throws Exception {
		java.lang.reflect.Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}
}
