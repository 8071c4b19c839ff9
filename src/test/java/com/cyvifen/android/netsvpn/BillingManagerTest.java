package com.cyvifen.android.netsvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {

    private Activity activity;
    private final List<BillingResult> updates = new ArrayList<>();

    @Before
    public void setUp() {
        BillingManager.destroy();
        BillingClient.clearPurchasesForTest();
        JsObject.purchases = new JSONArray();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        BillingManager.destroy();
        BillingClient.clearPurchasesForTest();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private BillingManager connected() {
        BillingManager.startBilling(activity, null);
        idle();
        return BillingManager.getInstance();
    }

    @Test
    public void pageBuyRequestLaunchesFlowThatEndsUnpaidAndGateStays() throws Exception {
        CyviFenApplication.setBuySubsNeeded(true, false);
        new JsObject(activity).buySubscription("sub.month", "offer1");
        idle();

        BillingManager manager = BillingManager.getInstance();
        assertTrue(manager.isReady());
        // The listener is stored just before the flow launches; the stand-in's flow ends unpaid.
        assertTrue(manager.listener != null);
        assertEquals("[]", new JsObject(activity).getPurchases());
        assertTrue(CyviFenApplication.isBuySubsNeeded());
    }

    @Test
    public void ownedRequestedProductStopsSecondPurchase() throws Exception {
        BillingClient.grantPurchaseForTest(new Purchase("{\"productId\":\"sub.month\"}", ""));
        connected().buySubscription("sub.month", "offer1", (r, p) -> updates.add(r));
        idle();

        assertNull(BillingManager.getInstance().listener);
        assertTrue(updates.isEmpty());
        assertEquals(0, JsObject.purchases.length());
    }

    @Test
    public void otherOwnedProductIsRecordedWithoutTokenAndFlowLaunches() throws Exception {
        BillingClient.grantPurchaseForTest(new Purchase("{\"productId\":\"old.year\",\"skuDetailsToken\":\"t\"}", ""));
        connected().buySubscription("sub.month", "offer1", (r, p) -> updates.add(r));
        idle();

        assertEquals(1, JsObject.purchases.length());
        JSONObject recorded = JsObject.purchases.getJSONObject(0);
        assertEquals("old.year", recorded.getString("productId"));
        assertFalse(recorded.has("skuDetailsToken"));
        assertEquals(1, updates.size());
        assertEquals(BillingClient.BillingResponseCode.USER_CANCELED, updates.get(0).getResponseCode());
    }

    @Test
    public void failedQueryLaunchesNothing() {
        BillingManager manager = connected();
        BillingManager.destroy();
        manager.buySubscription("sub.month", "offer1", (r, p) -> updates.add(r));
        idle();

        assertNull(manager.listener);
        assertTrue(updates.isEmpty());
    }
}
