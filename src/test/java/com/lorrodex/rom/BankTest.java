/*
 * Exercises Bank's Play billing flow against a billing service whose catalog and owned purchases
 * the test controls. Bank answers the game through calls that NativeGame records by name, and
 * tests await those names or check that none arrived. A purchase runs from Bank.purchase through a
 * buy intent with request code 1001, back through RoMActivity.onActivityResult to a consume, and
 * ends in onItemPurchased. While VK payments are on, each purchase is also recorded on the VK
 * server.
 */
package com.lorrodex.rom;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKServer;
import com.vk.sdk.payments.VKIInAppBillingService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;

import standin.NativeGame;
import standin.VKLoginPage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BankTest extends AppTest {

	/**
	 * Puts two products on sale before each test, after AppTest has started the activity; the idle
	 * lets startup work such as the service binding finish.
	 */
	@Before
	public void stock() {
		billing.catalog.put("coins_100", "$0.99");
		billing.catalog.put("gems_5", "$1.99");
		NativeGame.idle(50);
	}

	/**
	 * Idles so an alert posted to the UI thread is shown, then checks the newest dialog's text.
	 */
	static void assertAlert(String text) {
		NativeGame.idle(50);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(text, shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void destroyClosesBankAndUnbindsTheService() {
		// Only destroy runs Bank.close, and the one unbound connection is the billing service Bank
		// bound in onCreate.
		controller.pause().stop().destroy();
		assertEquals(1, shadowOf(activity.getApplication()).getUnboundServiceConnections().size());
	}

	@Test
	public void getItemsAnswersPricesThenFromTheCache() {
		Bank.addPurchasedItem("coins_100");
		Bank.addPurchasedItem("gems_5");
		Bank.getItems();
		HashMap<String, String> prices = new HashMap<String, String>();
		prices.put("coins_100", "$0.99");
		prices.put("gems_5", "$1.99");
		assertEquals(prices, NativeGame.await("onSkuGot")[1]);
		Bank.getItems();
		assertEquals(prices, NativeGame.await("onSkuGot")[1]);
		// The second getItems is answered from the cache: SKU details are asked for only once.
		assertEquals(1, billing.skuDetailsAsked);
	}

	@Test
	public void getItemsWithoutServiceAnswersNothing() {
		// With no service bound, getItems neither throws nor calls the game.
		Bank.mService = null;
		Bank.addPurchasedItem("coins_100");
		Bank.getItems();
		NativeGame.idle(200);
		assertTrue(NativeGame.names().isEmpty());
	}

	@Test
	public void purchaseStartsTheBuyIntentForResult() {
		Bank.purchase("coins_100");
		ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
		// 1001 is the request code that RoMActivity routes to Bank.onActivityResult.
		assertEquals(1001, request.requestCode);
		assertArrayEquals(new Object[] {"BillLog", "Billing service", "Start transaction with item = coins_100"}, NativeGame.await("BillLog"));
	}

	@Test
	public void purchaseOfAnUnsoldItemAlerts() {
		// An item not in the catalog gets no PendingIntent, so Bank logs and alerts instead of
		// starting a purchase.
		Bank.purchase("castle_1");
		assertEquals("PendingIntent is null", NativeGame.await("BillLog")[2]);
		assertAlert("Unable to buy item");
		assertNull(shadowOf(activity).getLastIntentSenderRequest());
	}

	@Test
	public void paidResultIsConsumedAndGiven() throws Exception {
		Intent paid = billing.pay("coins_100");
		activity.onActivityResult(1001, Activity.RESULT_OK, paid);
		Object[] call = NativeGame.await("onItemPurchased");
		String orderId = new JSONObject(paid.getStringExtra("INAPP_PURCHASE_DATA")).getString("orderId");
		// The fourth element is the number after the underscore in the item id ("100" for
		// coins_100, "5" for gems_5), and false marks a fresh purchase.
		assertArrayEquals(new Object[] {"onItemPurchased", "coins_100", orderId, "100", false}, call);
		// The purchase was consumed, so no owned purchases remain.
		assertEquals(0, Bank.mService.getPurchases(3, activity.getPackageName(), "inapp", null)
				.getStringArrayList("INAPP_PURCHASE_DATA_LIST").size());
	}

	@Test
	public void cancelledResultIsLogged() {
		activity.onActivityResult(1001, Activity.RESULT_CANCELED, new Intent());
		assertArrayEquals(new Object[] {"BillLog", "Transaction failed", "RESULT_CANCELED"}, NativeGame.await("BillLog"));
	}

	@Test
	public void refusedConsumeAlerts() throws Exception {
		Intent paid = billing.pay("coins_100");
		String token = new JSONObject(paid.getStringExtra("INAPP_PURCHASE_DATA")).getString("purchaseToken");
		// Consuming the token beforehand makes Bank's own consume fail.
		billing.consumePurchase(3, activity.getPackageName(), token);
		activity.onActivityResult(1001, Activity.RESULT_OK, paid);
		NativeGame.idle(300);
		assertAlert("Error occurred during the payment confirmation.");
		// A failed consume must not grant the item.
		assertTrue(!NativeGame.names().contains("onItemPurchased"));
	}

	@Test
	public void getPurchasesConsumesOwnedItems() throws Exception {
		// With nothing owned, getPurchases makes no game call.
		Bank.getPurchases();
		NativeGame.idle(100);
		assertTrue(NativeGame.names().isEmpty());
		billing.pay("gems_5");
		Bank.getPurchases();
		Object[] call = NativeGame.await("onItemPurchased");
		assertEquals("gems_5", call[1]);
		assertEquals("5", call[3]);
		// Items found by getPurchases are flagged true, unlike the false of a fresh purchase.
		assertEquals(true, call[4]);
	}

	@Test
	public void vkPaymentsGoThroughVKBillingUntilDisabled() throws Exception {
		// Logging into VK turns VK payments on and gives Bank a VK billing service.
		VKServer.addUser(1, "Ann", "Lee", true);
		VKManager.login(7);
		VKLoginPage.answer(activity, 1);
		NativeGame.await("vk.onLogin");
		VKIInAppBillingService vkService = Bank.mVKService;
		assertTrue(Bank.mIsVKPayments && vkService != null);
		activity.onActivityResult(1001, Activity.RESULT_OK, billing.pay("coins_100"));
		NativeGame.await("onItemPurchased");
		// The purchase is also sent to the VK server under the logged-in user's id.
		assertEquals(1, VKServer.purchases.size());
		assertEquals(1, VKServer.purchases.get(0).getInt("user_id"));

		// DisableVKPayments drops the VK service, so the next purchase still reaches the game but
		// adds no VK record.
		Bank.DisableVKPayments(VKSdk.initialize(activity));
		assertNull(Bank.mVKService);
		activity.onActivityResult(1001, Activity.RESULT_OK, billing.pay("gems_5"));
		NativeGame.await("onItemPurchased");
		assertEquals(1, VKServer.purchases.size());
	}
}
