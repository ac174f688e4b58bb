// Stand-in for Play Billing 4's BillingClient. No store and no payer here: the client connects at
// once, owns no purchase and every purchase flow ends USER_CANCELED. Only a test's own call to
// setTestPurchases gives it purchases. Listeners are called on the main thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";

        private SkuType() {
        }
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * build() here accepts a null listener and skips the pending-purchases check. The
         * library's build throws IllegalArgumentException when either is missing.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /** Purchases owned by the user; filled only by setTestPurchases. */
    private static final List<Purchase> owned = new ArrayList<>();

    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /** Test hook: the purchases the user owns from now on (none given: no purchase). */
    public static void setTestPurchases(Purchase... purchases) {
        synchronized (owned) {
            owned.clear();
            for (Purchase p : purchases) {
                owned.add(p);
            }
        }
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        // Here the client is ready at once, the result is always OK and
        // onBillingServiceDisconnected is never called. The library connects asynchronously and
        // can fail or drop.
        ready = true;
        main.post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    public void endConnection() {
        ready = false;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener l) {
        final List<SkuDetails> details = new ArrayList<>();
        if (ready) {
            for (String sku : params.getSkusList()) {
                // Here any requested id gets a SkuDetails, with no price or title. The library
                // returns only products set up in the store.
                details.add(new SkuDetails(sku));
            }
        }
        final BillingResult result = new BillingResult(ready ? BillingResponseCode.OK
                : BillingResponseCode.SERVICE_DISCONNECTED);
        main.post(() -> l.onSkuDetailsResponse(result, details));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED);
        }
        // Here an already owned SKU comes back OK with that purchase. The library answers
        // ITEM_ALREADY_OWNED for it.
        final Purchase bought = find(null, params.getSkuDetails().getSku());
        main.post(() -> {
            if (listener == null) {
                return;
            }
            if (bought != null) {
                final List<Purchase> list = new ArrayList<>();
                list.add(bought);
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), list);
            } else {
                // Nobody pays: the purchase sheet is closed without buying.
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
            }
        });
        return new BillingResult(BillingResponseCode.OK);
    }

    public void queryPurchasesAsync(String skuType, final PurchasesResponseListener l) {
        final List<Purchase> list = new ArrayList<>();
        // skuType is ignored: every owned purchase is returned, where the library returns only
        // those of the type asked for.
        if (ready) {
            synchronized (owned) {
                list.addAll(owned);
            }
        }
        final BillingResult result = new BillingResult(ready ? BillingResponseCode.OK
                : BillingResponseCode.SERVICE_DISCONNECTED);
        main.post(() -> l.onQueryPurchasesResponse(result, list));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params,
                                    final AcknowledgePurchaseResponseListener l) {
        final Purchase p = find(params.getPurchaseToken(), null);
        if (p != null) {
            p.setAcknowledged();
        }
        final BillingResult result = new BillingResult(p != null ? BillingResponseCode.OK
                : BillingResponseCode.ITEM_NOT_OWNED);
        main.post(() -> l.onAcknowledgePurchaseResponse(result));
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener l) {
        final Purchase p = find(params.getPurchaseToken(), null);
        if (p != null) {
            synchronized (owned) {
                owned.remove(p);
            }
        }
        final BillingResult result = new BillingResult(p != null ? BillingResponseCode.OK
                : BillingResponseCode.ITEM_NOT_OWNED);
        main.post(() -> l.onConsumeResponse(result, params.getPurchaseToken()));
    }

    /** The owned purchase with this token, or carrying this SKU. */
    private static Purchase find(String token, String sku) {
        synchronized (owned) {
            for (Purchase p : owned) {
                if ((token != null && token.equals(p.getPurchaseToken()))
                        || (sku != null && p.getSkus().contains(sku))) {
                    return p;
                }
            }
        }
        return null;
    }
}
