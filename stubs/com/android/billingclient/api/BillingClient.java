// Stand-in for Google Play Billing (com.android.billingclient), which no registry here serves.
// It plays the Play billing service from its own catalogue (catalogue.json beside it) and the
// purchases made through it, kept for the process as Play keeps them for the user. It is unpaid:
// a launched flow ends as USER_CANCELED unless a test has called setPurchasesPaidForTesting(true).
// Every answer arrives later on the main looper, as Play's do.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {}
    }

    public static final class ProductType {
        public static final String SUBS = "subs";
        public static final String INAPP = "inapp";

        private ProductType() {}
    }

    public static final class SkuType {
        public static final String SUBS = ProductType.SUBS;

        private SkuType() {}
    }

    /**
     * Read once, when the class loads, from catalogue.json beside it, unlike Play Billing, which
     * gets product details from the Play service; a missing or malformed file fails class
     * initialization.
     */
    private static final List<ProductDetails> catalogue = readCatalogue();
    /**
     * Static, so every client in the process shares these purchases, whereas Play keeps purchases
     * per user account.
     */
    private static final List<Purchase> ownedPurchases = new ArrayList<>();
    private static volatile boolean purchasesPaid = false;

    private final PurchasesUpdatedListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /** Only a test calls this: it makes every later flow end paid (true) or canceled (false). */
    public static void setPurchasesPaidForTesting(boolean paid) {
        // Play Billing has no such method; there the outcome of a purchase depends on the user.
        purchasesPaid = paid;
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;
        private boolean pendingPurchasesEnabled;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            pendingPurchasesEnabled = true;
            return this;
        }

        public BillingClient build() {
            if (!pendingPurchasesEnabled) {
                throw new IllegalArgumentException("Pending purchases for one-time products must be supported.");
            }
            return new BillingClient(listener);
        }
    }

    public void startConnection(BillingClientStateListener stateListener) {
        // Always reports OK, unlike Play Billing, which binds to the Play service and can report a
        // failure or a disconnection.
        mainHandler.post(() -> stateListener.onBillingSetupFinished(ok()));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        if (params.productList.isEmpty()) {
            BillingResult error = new BillingResult(BillingResponseCode.DEVELOPER_ERROR, "Product list must not be empty.");
            mainHandler.post(() -> responseListener.onProductDetailsResponse(error, new ArrayList<>()));
            return;
        }
        List<ProductDetails> found = new ArrayList<>();
        for (ProductDetails details : catalogue) {
            for (QueryProductDetailsParams.Product asked : params.productList) {
                if (details.getProductId().equals(asked.productId) && details.productType.equals(asked.productType)) {
                    found.add(details);
                    break;
                }
            }
        }
        mainHandler.post(() -> responseListener.onProductDetailsResponse(ok(), found));
    }

    public void queryPurchasesAsync(String productType, PurchasesResponseListener responseListener) {
        List<Purchase> owned = new ArrayList<>();
        synchronized (ownedPurchases) {
            for (Purchase purchase : ownedPurchases) {
                if (purchase.productType.equals(productType)) {
                    owned.add(purchase);
                }
            }
        }
        mainHandler.post(() -> responseListener.onQueryPurchasesResponse(ok(), owned));
    }

    /**
     * Shows no purchase screen and decides the outcome from the paid flag alone, whereas Play
     * Billing opens its purchase UI for the user to complete or cancel.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingFlowParams.ProductDetailsParams item = params.productDetailsParamsList.get(0);
        ProductDetails details = item.productDetails;
        if (ProductType.SUBS.equals(details.productType) && item.offerToken == null) {
            return new BillingResult(BillingResponseCode.DEVELOPER_ERROR, "An offer token is required to buy a subscription.");
        }
        mainHandler.post(() -> finishBillingFlow(details, params.subscriptionUpdateParams));
        return ok();
    }

    private void finishBillingFlow(ProductDetails details, BillingFlowParams.SubscriptionUpdateParams update) {
        if (ProductType.INAPP.equals(details.productType) && ownsProduct(details.getProductId())) {
            listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned."), null);
            return;
        }
        if (!purchasesPaid) {
            listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "User canceled the purchase."), null);
            return;
        }
        Purchase purchase = new Purchase("GPA." + UUID.randomUUID(), UUID.randomUUID().toString(),
                details.getProductId(), details.productType);
        synchronized (ownedPurchases) {
            if (update != null) {
                ownedPurchases.removeIf(owned -> owned.getPurchaseToken().equals(update.oldPurchaseToken));
            }
            ownedPurchases.add(purchase);
        }
        listener.onPurchasesUpdated(ok(), Collections.singletonList(purchase));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        String token = params.getPurchaseToken();
        boolean consumed;
        synchronized (ownedPurchases) {
            consumed = ownedPurchases.removeIf(owned ->
                    owned.getPurchaseToken().equals(token) && ProductType.INAPP.equals(owned.productType));
        }
        BillingResult result = consumed ? ok()
                : new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "No owned one-time purchase has this token.");
        mainHandler.post(() -> responseListener.onConsumeResponse(result, token));
    }

    private static boolean ownsProduct(String productId) {
        synchronized (ownedPurchases) {
            for (Purchase purchase : ownedPurchases) {
                if (purchase.getSkus().contains(productId)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static BillingResult ok() {
        return new BillingResult(BillingResponseCode.OK, "");
    }

    private static List<ProductDetails> readCatalogue() {
        try (InputStream in = BillingClient.class.getResourceAsStream("catalogue.json")) {
            JSONArray products = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            List<ProductDetails> read = new ArrayList<>();
            for (int i = 0; i < products.length(); i++) {
                read.add(new ProductDetails(products.getJSONObject(i)));
            }
            return read;
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("The billing stand-in's catalogue cannot be read.", e);
        }
    }
}
