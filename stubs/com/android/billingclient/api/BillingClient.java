// Stand-in for Google Play Billing's BillingClient (8.x API). There is no Play Store here: the
// client connects, the store offers no products and the user owns nothing, and a purchase flow
// ends without payment (USER_CANCELED). Queries are answered on the client's own thread, off the
// caller's; the end of a purchase flow, a screen the user leaves, comes on the main thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class BillingClient {

    public @interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public @interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int DEVELOPER_ERROR = 5;
        int ITEM_NOT_OWNED = 8;
    }

    /** What the store offers and what the user owns; both empty unless a test fills them. */
    static final List<ProductDetails> storeProducts = new ArrayList<>();
    static final List<Purchase> ownedPurchases = new ArrayList<>();

    /**
     * The context is ignored here, while the library's client binds to the Play service through
     * it.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public abstract void startConnection(BillingClientStateListener listener);

    public abstract void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener);

    public abstract BillingResult launchBillingFlow(Activity activity, BillingFlowParams params);

    public abstract void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener);

    public abstract void consumeAsync(ConsumeParams params, ConsumeResponseListener listener);

    public static class Builder {
        private PurchasesUpdatedListener listener;
        private boolean pendingPurchases;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            pendingPurchases = params.oneTimeProducts;
            return this;
        }

        /**
         * Does nothing here, where the connection never drops, while the library then reconnects
         * on its own.
         */
        public Builder enableAutoServiceReconnection() {
            return this;
        }

        public BillingClient build() {
            if (listener == null || !pendingPurchases) {
                throw new IllegalArgumentException("A purchases listener and pending one-time purchases are required");
            }
            return new StoreClient(listener);
        }
    }

    private static class StoreClient extends BillingClient {
        private final ExecutorService thread = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "billing-client");
            t.setDaemon(true);
            return t;
        });
        private final PurchasesUpdatedListener purchasesListener;
        private volatile boolean connected;

        StoreClient(PurchasesUpdatedListener listener) {
            this.purchasesListener = listener;
        }

        private static BillingResult result(int code, String message) {
            return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
        }

        @Override
        public void startConnection(BillingClientStateListener listener) {
            // Always succeeds and never reports a disconnect, while the library can fail setup or
            // lose the service.
            thread.execute(() -> {
                connected = true;
                listener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
            });
        }

        @Override
        public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
            // Answers whether or not startConnection ran, while the library reports a disconnected
            // service and calls back on the main thread.
            thread.execute(() -> {
                List<ProductDetails> found = new ArrayList<>();
                synchronized (storeProducts) {
                    for (QueryProductDetailsParams.Product wanted : params.productList) {
                        for (ProductDetails pd : storeProducts) {
                            if (pd.getProductId().equals(wanted.productId) && pd.getProductType().equals(wanted.productType)) {
                                found.add(pd);
                            }
                        }
                    }
                }
                listener.onProductDetailsResponse(result(BillingResponseCode.OK, ""), new QueryProductDetailsResult(found));
            });
        }

        @Override
        public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
            if (!connected) {
                return result(2, "Service is not connected");
            }
            if (params.productDetailsParamsList.isEmpty()) {
                return result(BillingResponseCode.DEVELOPER_ERROR, "No product given");
            }
            // No payment can be made here: the flow ends as if the user left it.
            new Handler(Looper.getMainLooper()).post(() -> purchasesListener.onPurchasesUpdated(
                    result(BillingResponseCode.USER_CANCELED, "The purchase was not paid"), null));
            return result(BillingResponseCode.OK, "");
        }

        @Override
        public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
            thread.execute(() -> {
                List<Purchase> found = new ArrayList<>();
                synchronized (ownedPurchases) {
                    for (Purchase p : ownedPurchases) {
                        if (params.productType.equals(p.getProductType())) {
                            found.add(p);
                        }
                    }
                }
                listener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), found);
            });
        }

        @Override
        public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
            thread.execute(() -> {
                boolean owned;
                synchronized (ownedPurchases) {
                    owned = ownedPurchases.removeIf(p -> p.getPurchaseToken().equals(params.purchaseToken));
                }
                listener.onConsumeResponse(owned ? result(BillingResponseCode.OK, "")
                        : result(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned"), params.purchaseToken);
            });
        }
    }
}
