package com.android.billingclient.api;

import java.util.List;

/** Stand-in for Google Play Billing's owned-purchases answer (the billing library is not served). */
public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
