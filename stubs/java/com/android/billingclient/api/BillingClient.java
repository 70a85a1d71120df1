// Stand-in for Google Play Billing's BillingClient (not served here): connects OK, answers product details from a
// catalogue a run or a test fills (addCatalogueProduct), and answers a billing flow unpaid (USER_CANCELED) unless a
// test's own call has set the next purchase paid (setNextPurchase). Answers come on the main looper.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {

    public interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_NOT_OWNED = 8;
    }

    public interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    // The store's products, and the purchases it holds for the user until they are consumed.
    private static final Map<String, ProductDetails> catalogue = new HashMap<>();
    private static final List<Purchase> purchases = new ArrayList<>();
    private static boolean nextPurchasePaid;

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public static void addCatalogueProduct(String productId, String productType, long priceAmountMicros,
                                           String priceCurrencyCode, String formattedPrice) {
        catalogue.put(productId, new ProductDetails(productId, productType, priceAmountMicros, priceCurrencyCode, formattedPrice));
    }

    /**
     * The next billing flow (only that one) is paid. Not public: a run cannot reach it, a test calls it itself.
     */
    static void setNextPurchase() {
        nextPurchasePaid = true;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;
        private boolean pendingPurchasesEnabled;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            pendingPurchasesEnabled = true;
            return this;
        }

        public BillingClient build() {
            if (listener == null || !pendingPurchasesEnabled) {
                throw new IllegalArgumentException("a purchases listener and pending purchases are required");
            }
            return new BillingClient(context, listener);
        }
    }

    /**
     * This connection always finishes with OK on the main looper and reaches no Play service. Play
     * Billing connects to the Play Store and can report other response codes.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        mainHandler.post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            ProductDetails details = catalogue.get(product.productId);
            if (details != null && details.getProductType().equals(product.productType)) {
                found.add(details);
            }
        }
        mainHandler.post(() -> responseListener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), found));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        List<Purchase> owned = new ArrayList<>();
        for (Purchase purchase : purchases) {
            // Acknowledged purchases are left out here, whereas Play Billing still lists them as
            // owned until they are consumed.
            if (purchase.productType.equals(params.productType) && !purchase.isAcknowledged()) {
                owned.add(purchase);
            }
        }
        mainHandler.post(() -> responseListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), owned));
    }

    /**
     * No purchase screen is shown, unlike in Play Billing. Each call uses up the paid flag.
     * Without that flag the listener gets USER_CANCELED with a null list. With it, a purchase of
     * every listed product is made under the first product's type and is held until it is
     * consumed.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        boolean paid = nextPurchasePaid;
        nextPurchasePaid = false;
        List<String> products = new ArrayList<>();
        for (BillingFlowParams.ProductDetailsParams productParams : params.productDetailsParamsList) {
            products.add(productParams.productDetails.getProductId());
        }
        System.out.println("BillingClient launchBillingFlow " + products + " " + (paid ? "paid" : "unpaid"));
        if (!paid) {
            mainHandler.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null));
        } else {
            Purchase purchase = new Purchase(context.getPackageName(), products,
                    params.productDetailsParamsList.get(0).productDetails.getProductType(), params.obfuscatedAccountId);
            purchases.add(purchase);
            mainHandler.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), Collections.singletonList(purchase)));
        }
        return new BillingResult(BillingResponseCode.OK);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        Purchase purchase = findPurchase(params.purchaseToken);
        purchases.remove(purchase);
        int code = purchase != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        mainHandler.post(() -> responseListener.onConsumeResponse(new BillingResult(code), params.purchaseToken));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        Purchase purchase = findPurchase(params.purchaseToken);
        if (purchase != null) {
            purchase.acknowledged = true;
        }
        int code = purchase != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        mainHandler.post(() -> responseListener.onAcknowledgePurchaseResponse(new BillingResult(code)));
    }

    private static Purchase findPurchase(String purchaseToken) {
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseToken().equals(purchaseToken)) {
                return purchase;
            }
        }
        return null;
    }
}
