package com.cyvifen.android.netsvpn;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;

import java.util.List;

import logging.Logger;

/**
 * Launches the billing flow for the first returned product with the stored offer id. Null or empty
 * lists are only logged.
 */
class ProductDetailsCallback implements ProductDetailsResponseListener {

    final BillingManager manager;
    final String purchaseId;

    ProductDetailsCallback(BillingManager manager, String offerId) {
        this.manager = manager;
        purchaseId = offerId;
    }

    @Override
    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList){
        try {
            Logger.log("MyBillingImpl", "popBuySubscription - onProductDetailsResponse called - " +
                    "billingResult: " + BillingManager.describeResult(billingResult) + "," +
                    "productDetailsList: " + productDetailsList);
            if(productDetailsList == null) {
                Logger.log("MyBillingImpl", "popBuySubscription - productDetailsList is null");
                return;
            }

            if(productDetailsList.isEmpty()) {
                Logger.log("MyBillingImpl", "popBuySubscription - productDetailsList is empty");
                return;
            }

            // Only the first product is used. Launch errors, such as a product without offers, are
            // caught and logged below.
            ProductDetails productDetails = productDetailsList.get(0);
            manager.launchBillingFlow(productDetails, purchaseId);
        } catch (Exception e) {
            Logger.log("MyBillingImpl", "popBuySubscription got error: " + e);
        }
    }
}
