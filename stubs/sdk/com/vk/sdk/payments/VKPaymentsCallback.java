/*
 * Stand-in for the VK SDK's VKPaymentsCallback: tells whether the user installed the app from VK.
 */
package com.vk.sdk.payments;

public interface VKPaymentsCallback {
    void onUserState(boolean userIsVkStoreUser);
}
