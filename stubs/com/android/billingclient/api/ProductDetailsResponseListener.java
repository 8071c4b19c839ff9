package com.android.billingclient.api;

import java.util.List;

/** Stand-in for Google Play Billing's product-details answer (the billing library is not served). */
public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList);
}
