/*
 * Drives the three analytics wrappers through their static event methods and checks what reaches
 * the Flurry and AppsFlyer classes, each of which keeps a list of the events it received. Every
 * test starts from a fresh app through AppTest, so the session events from startup are already
 * recorded when the test body runs. Events can arrive on another thread, so the checks poll with
 * NativeGame.until or idle loops instead of reading the lists once.
 */
package com.lorrodex.rom;

import com.appsflyer.AppsFlyerLib;
import com.flurry.android.FlurryAgent;

import org.junit.Test;

import java.util.Arrays;
import java.util.Map;

import standin.NativeGame;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class AnalyticsTest extends AppTest {

	/** The parameters of the Flurry event named name, waiting for it to arrive. */
	static Map<String, String> flurry(String name) {
		// Polls until a recorded Flurry event has this name and returns its parameters; a null
		// from the lambda means keep waiting. The first match wins, so a name sent twice yields
		// the earlier parameters.
		return NativeGame.until("Flurry's " + name, () -> {
			// The list is locked while it is scanned because events are appended from other
			// threads.
			synchronized (FlurryAgent.events) {
				for (FlurryAgent.Event event : FlurryAgent.events) {
					if (event.name.equals(name)) return event.params;
				}
			}
			return null;
		});
	}

	/**
	 * Pairs alternating arguments into a HashMap, so map("a", "1", "b", "2") gives {a=1, b=2}; an
	 * odd count throws ArrayIndexOutOfBoundsException on the last key.
	 */
	static Map<String, String> map(String... keysAndValues) {
		java.util.HashMap<String, String> map = new java.util.HashMap<String, String>();
		for (int i = 0; i < keysAndValues.length; i += 2) map.put(keysAndValues[i], keysAndValues[i + 1]);
		return map;
	}

	@Test
	public void flurryEventsReachFlurryWhileTheSessionLasts() {
		assertEquals("FLURRY_API_KEY_PLACEHOLDER", FlurryAgent.apiKey);
		assertEquals(RoMActivity.getUdid(), FlurryAgent.userId);
		// Waiting for the session event first makes sure the events below are sent while the
		// session is active.
		flurry("Session");
		FlurryManager.ItemXPurchased(42);
		FlurryManager.ItemPurchase(3, "coins", "chest");
		FlurryManager.Fail(9, 4);
		FlurryManager.LevelUp(5, 1, 2, 3, 4, 5, 6, 7);
		FlurryManager.UserUniquePayed(6);
		FlurryManager.UserPaid("pack_1", "0.99");
		FlurryManager.CurrencySpent(2, 10, 20);
		FlurryManager.CurrencyEarned(2, 11, 21);
		FlurryManager.InviteSend(1, 8);
		FlurryManager.NeighborVisit(8, 9);
		FlurryManager.Post(3);
		FlurryManager.AchievementXComplete(null, 8);
		FlurryManager.TutorStarted();
		FlurryManager.TutorComplete();
		// ItemXPurchased(42) records the number as a parameter key with an empty value, not as a
		// value.
		assertEquals(map("42", ""), flurry("itemXPurchase"));
		assertEquals(map("Current level", "3", "Item", "chest", "Type", "coins"), flurry("itemPurchase"));
		assertEquals(map("Event Id", "9", "Level", "4"), flurry("fail"));
		// LevelUp's first argument goes into the event name (5 gives Level_Complete_5), and the
		// seven counters become the parameters in this order.
		assertEquals(map("Coins earned", "1", "Gems earned", "2", "Coins spent", "3", "Gems spent", "4",
				"Coins purchased", "5", "Gems purchased", "6", "Number of rooms visited", "7"), flurry("Level_Complete_5"));
		assertEquals(map("User First Paid On Level", "6"), flurry("uniquePayingUser"));
		assertEquals(map("Price", "0.99"), flurry("pack_1"));
		assertEquals(map("Level", "2", "Coins", "10", "Crystals", "20"), flurry("CurrencySpent"));
		assertEquals(map("Level", "2", "Coins", "11", "Crystals", "21"), flurry("CurrencyEarned"));
		assertEquals(map("Level", "8", "Type", "1"), flurry("inviteSent"));
		assertEquals(map("Level", "8", "Neightbor Level", "9"), flurry("neighborVisit"));
		assertEquals(map("Type", "3"), flurry("Posts"));
		// A null achievement id is sent as the text "null".
		assertEquals(map("Level", "8", "Achievement ID", "null"), flurry("achieveCompleted"));
		assertTrue(flurry("TutorStarted").isEmpty());
		flurry("TutorComplete");

		// Pausing and stopping the activity runs onStop, which ends the Flurry session; the loop
		// polls up to 100 times at 10 ms for that.
		controller.pause().stop();
		for (int i = 0; i < 100 && FlurryAgent.isSessionActive(); i++) NativeGame.idle(10);
		assertFalse(FlurryAgent.isSessionActive());
		int count = FlurryAgent.events.size();
		// Once the session has ended, this event must not be recorded; the 200 ms idle gives a
		// late delivery time to show up.
		FlurryManager.TutorStarted();
		NativeGame.idle(200);
		assertEquals(count, FlurryAgent.events.size());
	}

	@Test
	public void appsFlyerGetsTheLaunchAndItsEvents() {
		assertEquals("YOUR_APPSFLYER_DEV_KEY", AppsFlyerLib.appsFlyerKey);
		assertEquals(RoMActivity.getUdid(), AppsFlyerLib.appUserId);
		// The launch recorded during setup is the only one.
		assertEquals(1, AppsFlyerLib.launches);
		AppsFlyerManager.ItemXPurchased(1);
		AppsFlyerManager.LevelUp(1, 2, 3, 4, 5, 6, 7, 8);
		AppsFlyerManager.UserPaid("US", "USD");
		AppsFlyerManager.TutorStarted();
		AppsFlyerManager.TutorComplete();
		// Waits up to about 5 s for four events, then idles 100 ms more so a fifth would be
		// caught; sorting by name makes the check independent of delivery order.
		for (int i = 0; i < 500 && AppsFlyerLib.events.size() < 4; i++) NativeGame.idle(10);
		NativeGame.idle(100);
		String[][] events = AppsFlyerLib.events.toArray(new String[0][]);
		Arrays.sort(events, (a, b) -> a[0].compareTo(b[0]));
		// ItemXPurchased and LevelUp send nothing to AppsFlyer, and UserPaid records its first
		// argument as the name and its second as the value.
		assertArrayEquals(new String[][] {{"Session", null}, {"TutorComplete", null}, {"TutorStarted", null}, {"US", "USD"}}, events);
	}

	@Test
	public void mixPanelBuildsItsPropertiesAndSendsNothing() {
		// None of these MixPanel calls reaches Flurry or AppsFlyer, so each list still holds only
		// its one startup event; the null item type must not throw.
		MixPanelManager.ItemXPurchased(42);
		MixPanelManager.ItemPurchase(3, null, "chest");
		MixPanelManager.Fail(9, 4);
		MixPanelManager.LevelUp(5, 1, 2, 3, 4, 5, 6, 7);
		MixPanelManager.UserUniquePayed(6);
		MixPanelManager.UserPaid("pack_1", "0.99");
		MixPanelManager.CurrencySpent(2, 10, 20);
		MixPanelManager.CurrencyEarned(2, 11, 21);
		MixPanelManager.InviteSend(1, 8);
		MixPanelManager.NeighborVisit(8, 9);
		MixPanelManager.Post(3);
		MixPanelManager.AchievementXComplete(null, 8);
		MixPanelManager.TutorStarted();
		MixPanelManager.TutorComplete();
		NativeGame.idle(100);
		assertEquals(1, FlurryAgent.events.size());
		assertEquals(1, AppsFlyerLib.events.size());
	}
}
