package com.android.billingclient.api;

/** Stand-in for Google Play Billing's connection listener (the billing library is not served). */
public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
