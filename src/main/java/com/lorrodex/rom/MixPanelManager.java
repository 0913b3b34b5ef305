/*
 * Mirrors FlurryManager's event methods and map keys, with each method building an org.json
 * JSONObject of string values from its arguments. Init stores the running RoMActivity in a static
 * context, and the session and tutorial methods have empty bodies. A JSONException from put is
 * caught and printed, so any keys after a failing put are left out of the object.
 */
package com.lorrodex.rom;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class MixPanelManager {

	private static Context context = null;

	public static void Init() {
		context = RoMActivity.getInstance();
	}

	public static void StartSession() {

	}

	public static void DeInit() {
	}

	/**
	 * ItemID = item id
	 * */
	public static void ItemXPurchased(int itemid) {
		JSONObject dict = new JSONObject();
		try {
			// The item id is the key, so item 42 yields {"42":""}.
			dict.put("" + itemid, "");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Current level Type Item
	 * */
	public static void ItemPurchase(int level, String itemType, String itemName) {
		JSONObject dict = new JSONObject();
		try {
			dict.put("Current level", "" + level);
			// JSONObject.put with a null value removes the key, so a null itemName or itemType
			// leaves that key absent.
			dict.put("Item", itemName);
			dict.put("Type", itemType);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Event id = event id Level = current level
	 * */
	public static void Fail(int event, int level) {
		JSONObject dict = new JSONObject();
		try {
			dict.put("Event Id", "" + event);
			dict.put("Level", "" + level);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Level = Current level Coins spent Coins earned Coins purchased Gems spent
	 * Gems earned Gems purchased Number of rooms visited
	 * */
	public static void LevelUp(int level, int coins1e, int coins2e, int coins1s, int coins2s, int coins1p, int coins2p,
			int roomsVisited) {
		// The level is not stored among these keys; the coin and gem arguments are read as earned,
		// spent and purchased pairs.
		JSONObject dict = new JSONObject();
		try {
			dict.put("Coins spent", "" + coins1s);
			dict.put("Coins earned", "" + coins1e);
			dict.put("Coins purchased", "" + coins1p);

			dict.put("Gems spent", "" + coins2s);
			dict.put("Gems earned", "" + coins2e);
			dict.put("Gems purchased", "" + coins2p);
			dict.put("Number of rooms visited", "" + roomsVisited);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Level
	 * */
	public static void UserUniquePayed(int level) {
		JSONObject dict = new JSONObject();
		try {
			dict.put("User First Paid On Level", "" + level);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Price
	 * */
	public static void UserPaid(String name, String price) {
		JSONObject dict = new JSONObject();
		try {
			// Only the price is stored, and a null price leaves the object empty.
			dict.put("Price", price);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Level Coins Crystals
	 * */
	public static void CurrencySpent(int level, int coins1, int coins2) {
		JSONObject dict = new JSONObject();
		try {
			dict.put("Level", "" + level);
			// Coins and Crystals hold the two currency amounts as text, so 10 and 2 become "10"
			// and "2".
			dict.put("Coins", "" + coins1);
			dict.put("Crystals", "" + coins2);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Level Coins Crystals
	 * */
	public static void CurrencyEarned(int level, int coins1, int coins2) {
		JSONObject dict = new JSONObject();
		try {
			dict.put("Level", "" + level);
			dict.put("Coins", "" + coins1);
			dict.put("Crystals", "" + coins2);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Level Type
	 * */
	public static void InviteSend(int type, int level) {
		JSONObject dict = new JSONObject();
		try {
			// Type comes first in the parameter list but is stored after Level.
			dict.put("Level", "" + level);
			dict.put("Type", "" + type);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Level Neightbor Level
	 * */
	public static void NeighborVisit(int level, int neightborlevel) {
		JSONObject dict = new JSONObject();
		try {
			dict.put("Level", "" + level);
			dict.put("Neightbor Level", "" + neightborlevel);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void Post(int type) {
		JSONObject dict = new JSONObject();
		try {
			dict.put("Type", "" + type);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Level Achievement ID
	 * */
	public static void AchievementXComplete(String achivID, int level) {
		JSONObject dict = new JSONObject();
		try {
			dict.put("Level", "" + level);
			// Concatenation stores a null achivID as the text "null", so the key is kept rather
			// than removed.
			dict.put("Achievement ID", "" + achivID);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void TutorStarted() {
	}

	public static void TutorComplete() {
	}

}
