/*
 * Stand-in for Google Play's in-app billing service (com.android.vending's IInAppBillingService),
 * which is not rebuilt here. It sells the skus of its catalog at their prices and answers unpaid:
 * nothing is owned until a test's own call to pay marks a sku paid. Bank calls none of its other
 * interface methods, which give plain answers.
 */
package standin;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PlayBilling extends IInAppBillingService.Stub {

    static final int OK = 0, ITEM_UNAVAILABLE = 4, ITEM_NOT_OWNED = 8;

    private final Context context;
    /** sku -> price; a run sets it. */
    public final Map<String, String> catalog = new LinkedHashMap<String, String>();
    /** purchase token -> purchase data, of what is paid and not consumed. */
    private final Map<String, String> owned = new LinkedHashMap<String, String>();
    public volatile int skuDetailsAsked = 0;
    private int purchases = 0, buyScreens = 0;

    public PlayBilling(Context context) {
        this.context = context;
    }

    /** Marks sku paid, as the store's purchase screen would; returns that screen's result data. */
    public synchronized Intent pay(String sku) throws JSONException {
        String token = "token-" + (++purchases) + "-" + sku;
        String data = new JSONObject().put("orderId", "GPA." + purchases).put("packageName", context.getPackageName())
                .put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("purchaseToken", token).toString();
        owned.put(token, data);
        return new Intent().putExtra("RESPONSE_CODE", OK).putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", "");
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Answers OK whatever the API version, package or type, where the real service reports
        // versions or types it does not support.
        return OK;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        skuDetailsAsked++;
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (!catalog.containsKey(sku)) continue;
            try {
                details.add(new JSONObject().put("productId", sku).put("type", type).put("price", catalog.get(sku)).toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        Bundle bundle = response(OK);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (!catalog.containsKey(sku)) return response(ITEM_UNAVAILABLE);
        Intent screen = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
        Bundle bundle = response(OK);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, ++buyScreens, screen, PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        // Unlike the real service, signatures are empty strings, type and continuationToken are
        // ignored, and every owned item comes in one page.
        ArrayList<String> skus = new ArrayList<String>(), data = new ArrayList<String>(), signatures = new ArrayList<String>();
        for (String purchase : owned.values()) {
            try {
                skus.add(new JSONObject(purchase).getString("productId"));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            data.add(purchase);
            signatures.add("");
        }
        Bundle bundle = response(OK);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? OK : ITEM_NOT_OWNED;
    }

    @Override
    public int stub(int apiVersion, String packageName, String type) {
        return OK;
    }

    @Override
    public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String newSku, String type, String developerPayload) {
        // Always unavailable here, so no sku can be bought as a replacement.
        return response(ITEM_UNAVAILABLE);
    }

    @Override
    public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type, String developerPayload, Bundle extraParams) {
        return getBuyIntent(apiVersion, packageName, sku, type, developerPayload);
    }

    @Override
    public Bundle getPurchaseHistory(int apiVersion, String packageName, String type, String continuationToken, Bundle extraParams) {
        // Only a response code, without the history lists the real service adds.
        return response(OK);
    }

    @Override
    public int isBillingSupportedExtraParams(int apiVersion, String packageName, String type, Bundle extraParams) {
        return OK;
    }
}
