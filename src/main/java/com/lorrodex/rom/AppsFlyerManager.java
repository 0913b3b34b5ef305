/*
 * Forwards game analytics events to the AppsFlyerLib tracking library through static methods. Init
 * must run first: it stores the activity from RoMActivity.getInstance() as the context that every
 * later send uses, sets the key and user id, and sends the first tracking call. Only StartSession,
 * UserPaid, TutorStarted and TutorComplete send anything, and the other event methods have empty
 * bodies. Every send goes through DataSend, which wraps the library call in a task that swallows
 * any exception.
 */
package com.lorrodex.rom;

import android.content.Context;
import android.os.Build;

import com.appsflyer.AppsFlyerLib;

public class AppsFlyerManager  {
	/**
	 * Set only by Init, so until Init runs it is null and is passed to the library as null.
	 */
	private static Context context                = null;
	
	public static void Init() {
		context = RoMActivity.getInstance();
		AppsFlyerLib.setAppsFlyerKey("YOUR_APPSFLYER_DEV_KEY");
		AppsFlyerLib.setAppUserId(RoMActivity.getUdid());
	    AppsFlyerLib.sendTracking(context);
	}
	
	public static void StartSession() {
		DataSend("Session");
	}
	public static void DeInit() {
	}



	public static void ItemXPurchased(final int itemid) {
	}

	public static void ItemPurchase(final int itemid, final String itemtype, final String r) {
	}
	
	public static void Fail(final int level, final int location) {
	}
	
	public static void LevelUp(int level, int gem_earn, int gem_spend, int coin_earn, int coin_spend, int score_earn, int score_spend, int gameduration) {
	}

	public static void UserUniquePayed(int amount) {
	}

	/**
	 * iso2 becomes the event name and currency the event value.
	 */
	public static void UserPaid(String iso2, String currency) {
		DataSend(iso2, currency);
	}

	public static void CurrencySpent(int currency, int amount, int balance) {
	}

	public static void CurrencyEarned(int currency, int amount, int balance) {
	}

	public static void InviteSend(int friendid, int reward_type) {
	}

	public static void NeighborVisit(int neighbourid, int reward_type) {
	}

	public static void Post(int reward_type) {
	}

	public static void AchievementXComplete(String page, int level) {
	}

	public static void TutorStarted() {
		DataSend("TutorStarted");
	}

	public static void TutorComplete() {
		DataSend("TutorComplete");
	}
	

	private static void DataSend(String eventName) {
		DataSend(eventName, null);
	}
	private static void DataSend(final String eventName, final String eventValue) {
		final Runnable lTask = new Runnable() { @Override public void run() { try { AppsFlyerLib.sendTrackingWithEvent(context, eventName, eventValue); } catch (Exception e) { } } };
		
		// From API level 21 the send runs on a new thread so the caller does not wait; on older
		// versions it runs on the calling thread.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			new Thread(lTask).start();	
		} else {
			lTask.run();
		}
	}
}
