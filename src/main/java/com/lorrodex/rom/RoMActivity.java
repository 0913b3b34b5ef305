package com.lorrodex.rom;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

/**
 * The launcher activity. It loads the native game, which then drives the static methods of the
 * other classes through JNI, and joins those classes to the Android lifecycle.
 */
public class RoMActivity extends Activity {

	private static final String SITE_ADRESS = "http://games.example/mobile/";

	private static RoMActivity instance = null;

	public static RoMActivity getInstance() {
		return instance;
	}

	public static String getUdid() {
		return Settings.Secure.getString(instance.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static String getSiteAdress() {
		return SITE_ADRESS;
	}

	// Shows the text in an alert on the UI thread, whatever thread calls it.
	public static void ShowAlert(final String text) {
		final RoMActivity activity = instance;
		activity.runOnUiThread(new Runnable() {
			public void run() {
				new AlertDialog.Builder(activity).setMessage(text).setPositiveButton(android.R.string.ok, null).show();
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		System.loadLibrary("rom");

		new Bank(this);
		new FacebookManager(this);
		new VKManager(this);

		FlurryManager.Init();
		AppsFlyerManager.Init();
		MixPanelManager.Init();
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryManager.StartSession();
		AppsFlyerManager.StartSession();
		MixPanelManager.StartSession();
	}

	@Override
	protected void onStop() {
		FlurryManager.DeInit();
		AppsFlyerManager.DeInit();
		MixPanelManager.DeInit();
		super.onStop();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1001) {
			Bank.onActivityResult(requestCode, resultCode, data);
		}
		FacebookManager.onActivityResult(requestCode, resultCode, data);
		VKManager.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		Bank.close();
		super.onDestroy();
	}
}
