/*
 * Stand-in for the VK SDK's VKIInAppBillingService: hands each billing call on to the Play billing
 * service it wraps and, while VK payments are on, reports each consumed purchase to VK.
 */
package com.vk.sdk.payments;

import android.os.Bundle;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKServer;

public class VKIInAppBillingService {

    private final IInAppBillingService service;

    public VKIInAppBillingService(IInAppBillingService service) {
        this.service = service;
    }

    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException {
        return service.getSkuDetails(apiVersion, packageName, type, skusBundle);
    }

    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException {
        return service.getBuyIntent(apiVersion, packageName, sku, type, developerPayload);
    }

    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException {
        return service.getPurchases(apiVersion, packageName, type, continuationToken);
    }

    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException {
        int response = service.consumePurchase(apiVersion, packageName, purchaseToken);
        VKAccessToken token = VKAccessToken.currentToken();
        if (response == 0 && VKSdk.isPayments() && token != null) {
            VKServer.addPurchase(token.accessToken, packageName, purchaseToken);
        }
        return response;
    }
}
