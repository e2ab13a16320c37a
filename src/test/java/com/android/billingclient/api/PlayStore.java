package com.android.billingclient.api;

import org.json.JSONException;

/** Test code alone fills the Play Billing stand-in's store: what it offers and what the user owns. */
public class PlayStore {
    public static void clear() {
        synchronized (BillingClient.storeProducts) {
            BillingClient.storeProducts.clear();
        }
        synchronized (BillingClient.ownedPurchases) {
            BillingClient.ownedPurchases.clear();
        }
    }

    public static void offer(String productJson) throws JSONException {
        synchronized (BillingClient.storeProducts) {
            BillingClient.storeProducts.add(new ProductDetails(productJson));
        }
    }

    public static void own(Purchase purchase) {
        synchronized (BillingClient.ownedPurchases) {
            BillingClient.ownedPurchases.add(purchase);
        }
    }
}
