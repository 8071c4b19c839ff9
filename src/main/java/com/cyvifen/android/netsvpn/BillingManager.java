package com.cyvifen.android.netsvpn;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.cyvifen.android.installation_flow.InstallationFlow;
import com.cyvifen.android.utils.Utils;
import com.google.common.collect.ImmutableList;

import java.util.List;

import logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton wrapper around the Play BillingClient. It is also the client's purchases listener, so
 * every purchase update arrives in onPurchasesUpdated.
 */
public class BillingManager implements PurchasesUpdatedListener {

    /**
     * Set only by the setup callback and cleared on disconnect or destroy. While it is false,
     * startBillingChecked connects again.
     */
    private boolean billingReady = false;
    private BillingClient billingClient;
    private static BillingManager instance;
    private final Activity activity;
    /**
     * Stored just before a billing flow launches, so purchase updates go to the caller of the
     * latest buySubscription that got that far.
     */
    PurchasesCallback listener;

    public interface PurchasesCallback {
        void onPurchases(BillingResult billingResult, List<Purchase> purchases);
    }

    public static boolean isResultOk(BillingResult billingResult) {
        return billingResult != null && billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
    }

    public static String describeResult(BillingResult billingResult) {
        return billingResult == null ? "tNull" :
                ("{" + billingResult.getResponseCode() + ":" + billingResult.getDebugMessage() + "}");
    }

    /**
     * Ends the connection and drops the instance, so the next startBilling builds a new manager
     * with the activity passed then.
     */
    static public void destroy() {
        if (instance != null) {
            instance.billingClient.endConnection();
            instance.billingReady = false;
            instance = null;
        }
    }

    static public BillingManager getInstance() {
        return instance;
    }

    static public void startBilling(Activity mainActivity, BillingResultCallback callback) {
        startBillingChecked(mainActivity, callback, false);
    }

    /**
     * The first call fixes the activity, and later calls keep it. When not ready, this connects
     * and reports the setup result. When ready, it reports a synthetic OK only if checkAlways is
     * set; otherwise the callback is not called.
     */
    static public void startBillingChecked(Activity mainActivity, BillingResultCallback callback, boolean checkAlways) {
        if (null == instance) {
            instance = new BillingManager(mainActivity);
        }

        if (!instance.billingReady) {
            instance.connectBilling(callback);
        } else if (checkAlways) {
            BillingResult.Builder billingResult = BillingResult.newBuilder();
            billingResult.setResponseCode(BillingClient.BillingResponseCode.OK);
            callback.onResult(billingResult.build());
        }
    }

    /**
     * Each call builds a new client and replaces the field.
     */
    private void connectBilling(BillingResultCallback callback) {
        billingClient = BillingClient.newBuilder(activity)
                .setListener(this)
                .enablePendingPurchases()
                .build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Logger.log("MyBillingImpl", "onBillingSetupFinished called - billingResult: " + describeResult(billingResult));
                // A non-OK setup leaves billing not ready, so the next startBilling call tries the
                // connection again.
                if (isResultOk(billingResult)) {
                    billingReady = true;
                } else {
                    billingReady = false;
                    Logger.log("MyBillingImpl", "onBillingSetupFinished - fail");
                }
                // Callback may be null; the result is logged either way.
                if (null != callback) {
                    callback.onResult(billingResult);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Logger.log("MyBillingImpl", "onBillingServiceDisconnected called");
                // Only marks the manager not ready; reconnecting is left to the next startBilling
                // call.
                billingReady = false;
            }
        });
    }

    private BillingManager(Activity activity) {
        this.activity = activity;
    }

    private void showSwitchGoogleUser() {
        ((InstallationFlow) activity).showAlert(R.string.switch_google_user);
    }

    /**
     * A null or empty list ends the purchase attempt with only a log line. Only the first product
     * is used, and the listener is stored right before launch.
     */
    private void handleProductDetails(PurchasesCallback listener, String offerId, BillingResult billingResult, List<ProductDetails> productDetailsList) {
        try {
            Logger.log("MyBillingImpl", "popBuySubscription - onProductDetailsResponse called - " +
                    "billingResult: " + describeResult(billingResult) + "," +
                    "productDetailsList: " + productDetailsList);
            if (productDetailsList == null) {
                Logger.log("MyBillingImpl", "popBuySubscription - productDetailsList is null");
                return;
            }

            if (productDetailsList.isEmpty()) {
                Logger.log("MyBillingImpl", "popBuySubscription - productDetailsList is empty");
                return;
            }

            ProductDetails productDetails = productDetailsList.get(0);
            this.listener = listener;
            launchBillingFlow(productDetails, offerId);
        } catch (Exception e) {
            Logger.log("MyBillingImpl", "popBuySubscription got error: " + e);
        }
    }

    private void handleOwnedProducts(String activeListPriceId, String offerId, PurchasesCallback listener,
                                     BillingResult billingResult, List<Purchase> purchases) {
        // A non-OK query is logged, but the loop below still runs on the given list.
        if (!isResultOk(billingResult)) {
            Logger.log("MyBillingImpl", "popBuySubscription - cannot query google play for my owned products");
        }
        for (Purchase purchase : purchases) {
            // If the requested product is already owned, the purchase stops here. An
            // InstallationFlow activity shows the switch-user alert on the UI thread.
            if (purchase.getProducts().contains(activeListPriceId)) { // this product should not be queried again from google
                Logger.log("MyBillingImpl", "popBuySubscription - " + activity.getString(R.string.switch_google_user));
                try {
                    if (activity instanceof InstallationFlow) {
                        Utils.runOnUiThread(activity, this::showSwitchGoogleUser);
                    }
                } catch (Exception e) {
                    Logger.log("MyBillingImpl", "popBuySubscription got error (2131689965): " + e);
                }
                return;
            }

            // Other owned purchases are recorded without skuDetailsToken. If a purchase's JSON
            // cannot be parsed, only that purchase is skipped.
            try {
                JSONObject inAppObj = new JSONObject(purchase.getOriginalJson());
                if(inAppObj.has("skuDetailsToken")) {
                    inAppObj.remove("skuDetailsToken");
                }
                JsObject.purchases.put(inAppObj);
            } catch (JSONException e) {
                // not react
            }
        }
        ProductDetailsCallback productDetailsCallback = new ProductDetailsCallback(this, offerId);

        // Details arrive asynchronously; the lambda carries listener and offerId into
        // handleProductDetails.
        queryProducts(activeListPriceId, BillingClient.ProductType.SUBS, (BillingResult bre, List<ProductDetails> pdl) -> handleProductDetails(listener, offerId, bre, pdl));
    }

    final void launchBillingFlow(ProductDetails productDetails, String offerId) {
        Logger.log("MyBillingImpl", "myLaunchBillingFlow called - productDetails: " + productDetails + ",purchaseId: " + offerId);
        // Takes the first offer's token. A product with no offer throws here, and both callers
        // catch and log it.
        String offerToken = productDetails.getSubscriptionOfferDetails().get(0).getOfferToken();
        ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = ImmutableList.copyOf(
                new BillingFlowParams.ProductDetailsParams[]{
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(productDetails)
                                .setOfferToken(offerToken)
                                .build()
                }
        );

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .b(offerId)
                .build();

        BillingResult billingResult = billingClient
                .launchBillingFlow(activity, billingFlowParams);

        // A failed launch is only logged.
        if (!isResultOk(billingResult)) {
            Logger.logInfo("MyBillingImpl", "myLaunchBillingFlow - launchBillingFlow fail: " + describeResult(billingResult));
        }
    }

    // ------------------------------------- PurchasesUpdatedListener implementation

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        Logger.log("MyBillingImpl", "onPurchasesUpdated called - " + "billingResult: " + describeResult(billingResult) + ",list: " + purchases);
        // Updates that arrive before any flow launched are logged and dropped.
        if (null != listener) {
            listener.onPurchases(billingResult, purchases);
        }
    }

    // ------------------------------------- end of PurchasesUpdatedListener implementation

    public void queryProducts(String productId, String type, ProductDetailsResponseListener productDetailsResponseListener) {
        ImmutableList<QueryProductDetailsParams.Product> prodList = ImmutableList.copyOf(
                new QueryProductDetailsParams.Product[]{
                        QueryProductDetailsParams.Product
                                .newBuilder()
                                .setProductId(productId)
                                .setProductType(type)
                                .build()
                }
        );

        QueryProductDetailsParams
                queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                .setProductList(prodList)
                .build();
        // Sends the single-product list on. The type is used there only for logging.
        getProductDetails(prodList, type, productDetailsResponseListener);
    }

    public void getProductDetails(List productList, String productType, ProductDetailsResponseListener productDetailsResponseListener) {
        Logger.log("MyBillingImpl", "getProductDetails called - productList: " + productList + ",productType: " + productType);
        QueryProductDetailsParams.Builder builder = QueryProductDetailsParams.newBuilder();

        // The raw List comes from the caller, hence the unchecked suppression.
        @SuppressWarnings("unchecked") QueryProductDetailsParams params = builder.setProductList(productList).build();
        // Query the products async
        billingClient.queryProductDetailsAsync(params, productDetailsResponseListener);
    }

    public boolean isReady() {
        return billingReady;
    }

    public interface BillingResultCallback {
        void onResult(BillingResult billingResult);
    }

    /**
     * Owned subscriptions are queried first so an owned product is not bought again. Billing must
     * be started first, since billingClient is set only by connecting.
     */
    public void buySubscription(String activeListPriceId, String offerId, PurchasesCallback listener) {
        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build(),
                (billingResult, purchases) -> {
                    handleOwnedProducts(activeListPriceId, offerId, listener, billingResult, purchases);
                });
    }
}
