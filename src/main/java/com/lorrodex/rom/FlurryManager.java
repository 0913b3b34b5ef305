/*
 * Reports gameplay and purchase events to Flurry analytics. Init must run first: it stores the
 * running RoMActivity as the shared static context that StartSession and DeInit pass to the agent,
 * and sets the device id from RoMActivity as the Flurry user id. Each public event method packs
 * its arguments into a HashMap of strings and hands it to DataSend. DataSend logs the event only
 * while a Flurry session is active and discards any exception.
 */
package com.lorrodex.rom;

import android.content.Context;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;

public class FlurryManager {
	
	final static private String FLURRY_APIKEY 					= "FLURRY_API_KEY_PLACEHOLDER";
	private static Context context = null;
	
	public static void Init()
	{
		// Kept in a static field because StartSession and DeInit run later, on other threads, and
		// pass this same context to the agent.
		context =  RoMActivity.getInstance();
		FlurryAgent.init(context, FLURRY_APIKEY);
		FlurryAgent.setLogEnabled(false);
		FlurryAgent.setUserId(RoMActivity.getUdid());
	}
	
	public static void StartSession()
	{
		// The session is opened on the activity's UI thread; runOnUiThread runs the task at once
		// when the caller is already on that thread, and otherwise queues it.
		RoMActivity.getInstance().runOnUiThread(new Runnable() { 
			    @Override
			    public void run() {
			    	try {
			    	  	FlurryAgent.onStartSession(context);
						// The "Session" event is logged only if the start left a session active;
						// any exception is swallowed, so a failed start leaves no trace.
						if (FlurryAgent.isSessionActive())
							FlurryAgent.logEvent("Session");
					} catch (Exception e) {
					}
			    } 
			});
	}
	
	public static void  DeInit() {
		// The session is ended on a new thread, so DeInit returns before the session is closed.
		new Thread(new Runnable() {
			public void run() {
				try {
					if (FlurryAgent.isSessionActive())
						FlurryAgent.onEndSession(context);
				} catch (Exception e) {
				}
			}
		}).start();
	}
	
	// On API 21+ events are sent from a background thread
	private static void DataSend(final String event) {
		// Events raised while no session is active are dropped, not queued for later.
		Runnable lTask = new Runnable() {
			public void run() {
				try {
					if (FlurryAgent.isSessionActive())
						FlurryAgent.logEvent(event);
				} catch (Exception e) {
				}
			}
		};
		
		// Below API 21 the task runs synchronously on the caller's thread; from API 21 each event
		// gets its own thread, so events may reach the agent in a different order from the calls.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
			new Thread(lTask).start();
		else
			lTask.run();
	}
	
	/**
	 * Dispatches the same way as the single-argument overload; the map is captured by the task and
	 * may be read later on another thread, and every caller here builds a fresh map for each call.
	 */
	private static void DataSend(final String event, final HashMap<String,String> dict) {
		Runnable lTask = new Runnable() {
			public void run() {
				try {
					if (FlurryAgent.isSessionActive())
						FlurryAgent.logEvent(event, dict);
				} catch (Exception e) {
				}
			}
		};
		
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
			new Thread(lTask).start();
		else
			lTask.run();
	}
	
	
	/**
	 ItemID = item id
	 **/
	public static void ItemXPurchased(int itemid)
	{
		HashMap<String,String> dict = new HashMap<String, String>();
		// The item id itself is the key and the value is empty, so item 42 is sent as {"42": ""}.
		dict.put(""+itemid, "");
		DataSend("itemXPurchase", dict);
	}
	
	/**
	 Current level 
	 Type
	 Item
	 **/
	public static void ItemPurchase(int level, String itemType, String itemName)
	{
		HashMap<String,String> dict = new HashMap<String, String>();
		dict.put("Current level", ""+level);
		dict.put("Item", itemName);
		dict.put("Type", itemType);
		DataSend("itemPurchase", dict);
	}
	/**
	 Event id = event id
	 Level  = current level
	 **/
	public static void Fail(int event, int level)
	{
		HashMap<String,String> dict = new HashMap<String, String>();
		dict.put("Event Id", ""+event);
		dict.put("Level", ""+level);
		DataSend("fail", dict);
	}
	
	/**
	 Level = Current level 
	 Coins spent
	 Coins earned
	 Coins purchased
	 Gems spent
	 Gems earned
	 Gems purchased
	 Number of rooms visited
	 **/
	public static void LevelUp(int level, int coins1e, int coins2e, int coins1s, int coins2s, int coins1p, int coins2p, int roomsVisited)
	{
		// Arguments arrive as earned, spent and purchased pairs, coin value first and gem value
		// second, while the map groups them by currency.
		HashMap<String,String> dict = new HashMap<String, String>();
		dict.put("Coins spent", ""+coins1s);
		dict.put("Coins earned", ""+coins1e);
		dict.put("Coins purchased", ""+coins1p);
		
		dict.put("Gems spent", ""+coins2s);
		dict.put("Gems earned", ""+coins2e);
		dict.put("Gems purchased", ""+coins2p);
		dict.put("Number of rooms visited", ""+roomsVisited);
		// The level goes into the event name instead of the map, so level 5 logs its own event
		// named "Level_Complete_5".
		DataSend("Level_Complete_"+level, dict);
	}
	/**
	 Level
	 **/
	public static void UserUniquePayed(int level)
	{
		HashMap<String,String> dict = new HashMap<String, String>();
		dict.put("User First Paid On Level", ""+level);
		DataSend("uniquePayingUser", dict);
	}
	
	/**
	 Price
	 **/
	public static void UserPaid(String name, String price)
	{
		HashMap<String,String> dict = new HashMap<String, String>();
		dict.put("Price", price);
		// The caller's name becomes the event name, and only the price travels as a parameter.
		DataSend(name, dict);
	}
	
	/**
	 Level
	 Coins
	 Crystals
	 **/
	public static void CurrencySpent(int level, int coins1, int coins2)
	{
		HashMap<String,String> dict = new HashMap<String, String>();
		dict.put("Level", ""+level);
		dict.put("Coins", ""+coins1);
		dict.put("Crystals", ""+coins2);
		DataSend("CurrencySpent", dict);
	}
	/**
	 Level
	 Coins
	 Crystals
	 **/
	public static void CurrencyEarned(int level, int coins1, int coins2)
	{
		HashMap<String,String> dict = new HashMap<String, String>();
		dict.put("Level", ""+level);
		dict.put("Coins", ""+coins1);
		dict.put("Crystals", ""+coins2);
		DataSend("CurrencyEarned", dict);
	}
	
	/**
	 Level
	 Type
	 **/
	public static void InviteSend(int type, int level)
	{
		// Parameters come as type then level, the reverse of the order in the doc comment.
		HashMap<String,String> dict = new HashMap<String, String>();
		dict.put("Level", ""+level);
		dict.put("Type", ""+type);
		DataSend("inviteSent", dict);
	}
	
	/**
	 Level
	 Neightbor Level
	 **/
	public static void NeighborVisit(int level, int neightborlevel)
	{
		HashMap<String,String> dict = new HashMap<String, String>();
		dict.put("Level", ""+level);
		dict.put("Neightbor Level", ""+neightborlevel);
		DataSend("neighborVisit", dict);
	}
	
	public static void Post(int type)
	{
		HashMap<String,String> dict = new HashMap<String, String>();
		dict.put("Type", ""+type);
		DataSend("Posts", dict);
	}
	
	/**
	 Level
	 Achievement ID
	 **/
	public static void AchievementXComplete(String achivID, int level)
	{
		HashMap<String,String> dict = new HashMap<String, String>();
		dict.put("Level", ""+level);
		// Concatenation turns a null achivID into the text "null" rather than a null map value.
		dict.put("Achievement ID", ""+achivID);
		DataSend("achieveCompleted", dict);
	}
	
	public static void TutorStarted()
	{
		DataSend("TutorStarted");
	}
	
	public static void TutorComplete()
	{
		DataSend("TutorComplete");
	}
	
	
}
