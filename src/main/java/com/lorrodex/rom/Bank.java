/*
 * Wraps in-app purchases for the game's native code, talking either to the billing service bound
 * from the com.android.vending package or, when VK payments are on, to a VKIInAppBillingService
 * built over that same binder. The constructor must run first: it stores the context, which must
 * be an Activity for the purchase and UI-thread steps, and starts the bind, and every call returns
 * early until onServiceConnected sets mService. purchase launches the buy flow with request code
 * 1001, onActivityResult parses the result and consume finishes it, while getPurchases consumes
 * owned items. Results reach native code through onSkuGot, onItemPurchased and BillLog.
 */
package com.lorrodex.rom;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.vk.sdk.VKSdk;
import com.vk.sdk.payments.VKIInAppBillingService;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Bank {

    /**
     * Billing binder proxy, set in onServiceConnected and cleared on disconnect, so each billing
     * call checks it for null first.
     */
    static IInAppBillingService mService;
    /**
     * Maps product id to formatted price; once it holds any entry, getItems returns it without
     * asking the service again.
     */
    static HashMap<String, String> skuMap = new HashMap<String, String>();
    private static ServiceConnection mServiceConn;
    /**
     * Static though set by the constructor, so the last Bank created supplies it; it is cast to
     * Activity in getItems, purchase and consume.
     */
    static Context context;
    
    /**
     * Product ids sent as ITEM_ID_LIST by getItems; addPurchasedItem adds each id at most once.
     */
    private static ArrayList<String> skuList = new ArrayList <String>();
    
    //VK
	static VKIInAppBillingService mVKService                = null;
    static boolean                mIsVKPayments             = false;
    /**
     * Marks that VK payments were enabled before the binder arrived, so onServiceConnected builds
     * the wrapper then; volatile so a write on one thread is seen on others.
     */
    private static volatile boolean mNeedUpdateVKService    = false;  


    
    
    /**
     * Resets the VK state and binds with BIND_AUTO_CREATE; the connection arrives later through
     * mServiceConn, so billing calls made straight after construction find mService null and
     * return early.
     */
    public Bank(Context context){
        this.context = context;
        mIsVKPayments 			= false;
        mVKService 				= null;
      
      mServiceConn = new ServiceConnection() {
         @Override
         public void onServiceDisconnected(ComponentName name) {
             mService = null;
         }

         @Override
         public void onServiceConnected(ComponentName name, 
            IBinder service) {
             mService = IInAppBillingService.Stub.asInterface(service);
             
             // If EnableVKPayments ran before the binder arrived, the VK wrapper is built now.
             if(mNeedUpdateVKService)
             UpdateVKService();
         }
      };

      Intent serviceIntent = new Intent(
              "com.android.vending.billing.InAppBillingService.BIND");
      // Limiting the bind intent to one package makes it explicit, which newer Android versions
      // require for binding to a service.
      serviceIntent.setPackage("com.android.vending");
      this.context.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
    }

    /**
     * Unbinds only if a connection object was created, using the context stored by the last
     * constructor call.
     */
    public static void close(){
        if (mServiceConn != null) {
            context.unbindService(mServiceConn);
        }
    }

    
    
    public static void addPurchasedItem(String item){
        if(skuList.contains(item) == false){
            skuList.add(item);
        }
    }

    /**
     * Answers from the cache when it holds any price; otherwise queries the service for every id
     * in skuList and, on RESPONSE_CODE 0, fills skuMap from each detail JSON's productId and price
     * before handing the map to onSkuGot on the UI thread.
     */
    public static void getItems(){
        Log.i("Bank", "getItems");
        if(skuMap.size() > 0){
            Log.i("skuMap", "size>0");
            onSkuGot(skuMap);
        }
        else {
            Log.i("skuMap", "empty");
            final Bundle querySkus = new Bundle();
            querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
            new Thread(){
                public void run(){
                    Bundle skuDetails = null;
                    try {
                       // With VK payments on, UpdateVKService must also yield a wrapper; either
                       // failure ends the query without any onSkuGot call.
                       if (mService == null || (mIsVKPayments && !UpdateVKService()))
                        {
                            Log.e("Bank", "Billing service is null!");
                            return;
                        }
                       
                       if(mIsVKPayments)
                       {
                    	   // 3 is the billing API version passed to every service call in this
                    	   // class.
                    	   skuDetails = mVKService.getSkuDetails(3, context.getPackageName(), "inapp", querySkus);
                       }
                       else
                       {
                           skuDetails = mService.getSkuDetails(3, context.getPackageName(), "inapp", querySkus);
                       }
                        
                        int response = skuDetails.getInt("RESPONSE_CODE");
                        if (response == 0) {
                            ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
                            Log.i("skuMap", "start filling skuMap");
                            for (String thisResponse : responseList) {
                                JSONObject object = new JSONObject(thisResponse);
                                Log.i("skuMap", "response" + object.toString());
                                String sku = object.getString("productId");
                                String price = object.getString("price");
                                skuMap.put(sku, price);
                                Log.i("skuMap", "put" + sku);
                            }
                        }
                        else {
                            // On a non-zero code skuMap is left as it was, yet onSkuGot still runs
                            // below, so native code can receive an empty map.
                            Log.e("skuMap", "error " + response + " occured");
                        }
                        ((Activity)context).runOnUiThread(new Runnable() {
                            public void run() {
                                Log.i("Bank", "run");
                                onSkuGot(skuMap);
                            }
                        });
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }.run();
        }
    }



    /**
     * Asks the service for owned items and consumes each one with afterError true, so
     * onItemPurchased learns it is a recovered purchase rather than a fresh one.
     */
    public static void getPurchases(){
        try {
            if (mService == null || (mIsVKPayments && !UpdateVKService()))
            {
                return;
            }
            
            Bundle ownedItems = null;
            
            if(mIsVKPayments)
            {
                ownedItems = mVKService.getPurchases(3, context.getPackageName(), "inapp", null);
            }
            else
            {
                ownedItems = mService.getPurchases(3, context.getPackageName(), "inapp", null);
            }
            
            int response = ownedItems.getInt("RESPONSE_CODE");
            if (response == 0) {
                ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                ArrayList<String>  purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                // The sku list and the data list are read in parallel, so the sku at index i
                // belongs to the purchase data at index i; if the sku list is absent, sku stays
                // null.
                for (int i = 0; i < purchaseDataList.size(); ++i) {
                    try {
                        String purchaseData = purchaseDataList.get(i);
                        JSONObject jo = new JSONObject(purchaseData);
                        String token = jo.getString("purchaseToken");
                        String sku = null;
                        if (ownedSkus != null) {
                            sku = ownedSkus.get(i);
                        }
                        consume(sku, token, purchaseData, true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Gets a buy intent for itemId and starts it for a result with request code 1001; the store's
     * answer comes back to the Activity, whose result data onActivityResult below parses.
     */
    public static void purchase(final String itemId){
        new Thread(){
            public void run(){
                try{
                    Bundle buyIntentBundle = null;
                    if (mService == null || (mIsVKPayments && !UpdateVKService()))
                    {
                    	BillLog("Internal error", "Billing service is null");
                        return;
                    }
                    
                    if(mIsVKPayments)
                    {
                        buyIntentBundle = mVKService.getBuyIntent(3, context.getPackageName(), itemId, "inapp", "");
                    }
                    else
                    {
                        buyIntentBundle = mService.getBuyIntent(3, context.getPackageName(), itemId, "inapp", "");
                    }
                    
                    // A null bundle and a missing BUY_INTENT are handled alike: log, alert the
                    // user and skip the launch.
                    if(buyIntentBundle == null) 
                    {
                        BillLog("Billing service error", "BuyIntent(3, " + context.getPackageName() + ", " + itemId + ", inapp, ) is null");
                        RoMActivity.ShowAlert("Unable to buy item");
                        return;
                    }
                    Log.i("Bank", "BuyIntent got");
                    PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                    if(pendingIntent == null)
                    {
                        BillLog("Billing service error", "PendingIntent is null");
                        RoMActivity.ShowAlert("Unable to buy item");
                        return;
                    }
                    Log.i("Bank", "pendingIntent got");
                    ((Activity)context).startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), 0, 0, 0);
                    BillLog("Billing service", "Start transaction with item = " + itemId);
                } catch(RemoteException e){
                    BillLog("Billing service", "RemoteException");
                    e.printStackTrace();
                } catch(IntentSender.SendIntentException e) {
                    BillLog("Billing service", "SendIntentException");
                    e.printStackTrace();
                } catch(Exception e) {
                    BillLog("Billing service", "Exception");
                    e.printStackTrace();
                }
            }
        }.run();
    }
    
    /**
     * Consumes the purchase token so the item can be bought again, then, on response 0 with a
     * non-null orderId, reports the purchase to native code on the UI thread. The name passed on
     * is the part of sku after its first underscore: "gems_100" gives "100", and a sku with no
     * underscore is passed whole because indexOf returns -1 and substring starts at 0.
     */
    private static void consume(final String sku, final String token, final String orderId, final boolean afterError) {
    	try
    	{
            if (mService == null || (mIsVKPayments && !UpdateVKService()))
            {
            	BillLog("Internal error", "Billing service is null");
                return;
            }
            // a non-zero response means the consumption failed; otherwise give money to user
            
            int consume_response;
            if(mIsVKPayments)
            {
                consume_response = mVKService.consumePurchase(3, context.getPackageName(), token);
            }
            else
            {
                consume_response = mService.consumePurchase(3, context.getPackageName(), token);
            }
            if (consume_response == 0) {
                Log.i("Bank", "Successfully consumed sku: " + sku);
                BillLog("Billing service", "Successfully consumed sku: " + sku);
                if(orderId!=null){
                    ((Activity)context).runOnUiThread(new Runnable() {
                        public void run() {
                            String lId = sku.substring(sku.indexOf("_")+1);
                            // afterError only picks the log text and the flag handed on; both
                            // paths call onItemPurchased.
                            if(afterError)
                            {
                                Log.i("Bank", "After error, give money without windows");
                                BillLog("", "After error, give money without windows");
                                onItemPurchased(sku, orderId, lId, true);
                            }
                            else
                            {
                                Log.i("Bank", "Give money to user");
                                BillLog("", "Give money to user");
                                onItemPurchased(sku, orderId, lId, false);
                            }
                        }
                    });
                }
            }
            else{
                // On a non-zero response the user is alerted and the purchase is not reported to
                // native code.
                RoMActivity.ShowAlert("Error occurred during the payment confirmation.");
            }
    	}
    	catch( RemoteException e )
    	{
    		e.printStackTrace();
    	}
    }
    
    /**
     * Branches on resultCode alone; requestCode and RESPONSE_CODE, which defaults to 0 when
     * absent, are only logged. On RESULT_OK the INAPP_PURCHASE_DATA JSON supplies productId,
     * purchaseToken and orderId, and consume runs on a new thread because it makes a blocking
     * binder call.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
        Log.i("Bank", "Response code " + responseCode);
        Log.i("Bank", "Result code " + resultCode);
        final String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        if (resultCode == Activity.RESULT_OK) {
            try {
                JSONObject jo = new JSONObject(purchaseData);
                final String sku = jo.getString("productId");
                final String token = jo.getString("purchaseToken");
                final String orderId = jo.getString("orderId");
                BillLog("Transaction success", "sku = " + sku + ", orderId = " + orderId);
                new Thread(new Runnable(){
                    public void run()
                    {
                	    consume(sku, token, orderId, false);
                    }
                  }).start();
                
            } catch (JSONException e) { 
                BillLog("Transaction failed", "JSONException");
            	e.printStackTrace(); 
            } catch (Exception e) { 
                BillLog("Transaction failed", "Exception");
            	e.printStackTrace(); 
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            BillLog("Transaction failed", "RESULT_CANCELED");
        } else if (resultCode == Activity.RESULT_FIRST_USER) {
            BillLog("Transaction failed", "RESULT_FIRST_USER");        }
    }
    
    //VK
    public static void EnableVKPayments(VKSdk pSdk)
    {
    	// Routes billing calls to the VK wrapper, which is built now if mService is bound,
    	// otherwise once the connection arrives; a null pSdk changes nothing.
    	if(pSdk!=null)
    	{
    		pSdk.withPayments();
    		if(!mIsVKPayments)
    		{
    			mIsVKPayments       = true;
    			UpdateVKService();
    		}
    	}
    }
    
    /**
     * Drops the wrapper and the pending flag so calls go straight to mService again; a null pSdk
     * changes nothing.
     */
    public static void DisableVKPayments(VKSdk pSdk)
    {
       if(pSdk!=null)
       {
    		pSdk.notPayments();
    		if(mIsVKPayments)
    		{
                mVKService          = null;
                mIsVKPayments       = false;
                mNeedUpdateVKService= false;    			
    		}
       }
    }
    
    /**
     * Reports whether a VK wrapper exists, first building one over mService when VK payments are
     * on and none exists. If mService is still null it sets mNeedUpdateVKService and returns
     * false, so the calling billing method gives up. Callers only reach it with mIsVKPayments
     * true, since they test that flag first.
     */
    static boolean UpdateVKService()
    {
    	if(mIsVKPayments && mVKService == null)
    	{
    		if(mService == null)
    		{
    			mNeedUpdateVKService = true;
    		}
    		else
    		{
    			mVKService          = new VKIInAppBillingService(mService);
    		}
    	}
    	
    	return mVKService != null;
    }

    
    
    /**
     * Declared native, so these calls land in the game's native library, which JNI needs loaded
     * before any of them runs.
     */
    public static native void onSkuGot(HashMap<String, String> skuMap);
    public static native void onItemPurchased(String sku, String id, String name, boolean afterError);
    public static native void BillLog(String title, String msg);
}
