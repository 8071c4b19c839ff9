package com.cyvifen.android.netsvpn;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.cyvifen.android.custom_rom.activate_owner.OwnerLoginScreen;

import java.util.List;

import logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The in-app website's JavaScript bridge. The page asks here to buy a subscription or to begin
 * a device-owner activation; the owned
 * purchases BillingManager finds on the way, and those a finished flow returns, are kept in
 * purchases for the page to read.
 */
public class JsObject {

    public static JSONArray purchases = new JSONArray();

    private final Activity activity;

    public JsObject(Activity activity) {
        this.activity = activity;
    }

    /**
     * Connects billing if needed (checkAlways, so a ready manager answers at once) and then asks
     * BillingManager to buy. Runs on the UI thread, since page calls arrive on a WebView thread.
     */
    @JavascriptInterface
    public void buySubscription(String productId, String offerId) {
        activity.runOnUiThread(() -> BillingManager.startBillingChecked(activity, billingResult -> {
            if (!BillingManager.isResultOk(billingResult)) {
                Logger.log("JsObject", "buySubscription - billing not ready: " + BillingManager.describeResult(billingResult));
                return;
            }
            BillingManager.getInstance().buySubscription(productId, offerId, this::onPurchases);
        }, true));
    }

    /** Opens the owner activation's pre page, whose Continue begins an activation. */
    @JavascriptInterface
    public void startOwnerActivation() {
        activity.runOnUiThread(() -> OwnerLoginScreen.startLoginScreen(activity));
    }

    @JavascriptInterface
    public String getPurchases() {
        return purchases.toString();
    }

    private void onPurchases(BillingResult billingResult, List<Purchase> list) {
        Logger.log("JsObject", "onPurchases - " + BillingManager.describeResult(billingResult) + ", list: " + list);
        if (!BillingManager.isResultOk(billingResult) || list == null) {
            return;
        }
        for (Purchase purchase : list) {
            try {
                purchases.put(new JSONObject(purchase.getOriginalJson()));
            } catch (JSONException e) {
                // not react
            }
        }
    }
}
