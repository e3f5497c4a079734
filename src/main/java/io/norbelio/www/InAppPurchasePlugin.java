/*
 * Connects Google Play Billing to a Capacitor web layer. load creates one BillingClient and
 * connects it. queryProductDetails returns prices for a list of product ids, buySubscription and
 * buyConsumable open the Play purchase sheet, and manageSubscriptions opens the Play subscription
 * page. A successful purchase is not answered by the buy methods: Play reports it to
 * onPurchasesUpdated, which settles the PluginCall saved in currentCall, so each buy stores its
 * call before it launches a flow. Completed purchases then pass through handlePurchase, which
 * consumes those that getProductType classes as INAPP.
 */
package io.norbelio.www;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingFlowParams.ProductDetailsParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The web side reaches these methods by the name given here, and the class is also the client's
 * purchase listener, set in initializeBillingClient.
 */
@CapacitorPlugin(name = "InAppPurchase")
public class InAppPurchasePlugin extends Plugin implements PurchasesUpdatedListener {

    /**
     * Set once by initializeBillingClient; every query, launch and consume in this class goes
     * through this one client.
     */
    private BillingClient billingClient;
    /**
     * Holds the purchase call that is waiting for a result from onPurchasesUpdated. Each buy
     * method overwrites it, so only the latest buy is settled there, and it is set back to null
     * once settled.
     */
    private PluginCall currentCall;

    @Override
    public void load() {
        super.load();
        // Building the client here means it exists before the web side calls any plugin method.
        initializeBillingClient();
    }

    /**
     * 初始化 BillingClient
     */
    private void initializeBillingClient() {
        // setListener(this) sends the result of every flow launched on this client to
        // onPurchasesUpdated. enablePendingPurchases lets unpaid purchases arrive there too:
        // handlePurchase skips them until their state is PURCHASED, but onPurchasesUpdated still
        // answers the call with status OK.
        billingClient = BillingClient.newBuilder(getContext())
                .setListener(this)
                .enablePendingPurchases()
                .build();

        // startConnection returns at once and the setup result comes later to this listener, which
        // only logs it; the plugin methods neither wait for nor check that result.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.d("--- IAP BillingClient", "--- IAP Billing client is ready.");
                } else {
                    String errorMsg = "--- IAP Error occurred while setting up billing client. Error code: " + billingResult.getResponseCode();
                    Log.e("--- IAP BillingClient", errorMsg);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                String errorMsg = "--- IAP Billing service disconnected.";
                Log.e("--- IAP BillingClient", errorMsg);
            }
        });
    }

    @PluginMethod
    public void buySubscription(PluginCall call) {
        // Stored first because proceedWithPurchase reads productId, period and accountId back from
        // this field instead of taking them as arguments, and onPurchasesUpdated settles it later.
        this.currentCall = call;

        Log.d("--- IAP BillingClient", "--- IAP call buy 0");
        String productId = call.getString("productId");
        Log.d("--- IAP BillingClient", "productId: " + productId);
        // productId, period and accountId must all be present; a missing one rejects the call and
        // nothing is sent to Play.
        if (productId == null) {
            call.reject("Product ID is required.");
            return;
        }

        String period = call.getString("period");
        Log.d("--- IAP BillingClient", "period: " + period);
        if (period == null) {
            call.reject("Period is required.");
            return;
        }

        // 获取 accountId
        String accountId = call.getString("accountId");
        Log.d("--- IAP BillingClient", "accountId: " + accountId);
        if (accountId == null) {
            call.reject("AccountId is required.");
            return;
        }

        Log.d("--- IAP BillingClient", "--- IAP call buy 2");

        // Owned subscriptions are queried first so that an existing auto-renewing one can be named
        // as the plan being replaced.
        billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> purchases) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // 获取所有有效的自动续订订阅
                    List<String> allSubscriptions = new ArrayList<>();
                    for (Purchase purchase : purchases) {
                        // Only auto-renewing purchases are collected; an owned subscription whose
                        // renewal is turned off is not a replacement target.
                        if (purchase.isAutoRenewing()) {
                            allSubscriptions.add(purchase.getPurchaseToken());
                        }
                    }
                    // Runs inside the query callback, so the product query starts only after the
                    // owned list is known; an empty list leads to a plain new purchase.
                    proceedWithPurchase(allSubscriptions);
                } else {
                    // Rejects through the local call, not the field, so this failure always
                    // reaches the buySubscription call that started the query.
                    call.reject("Failed to query existing subscriptions: " + billingResult.getDebugMessage());
                }
            }
        });
    }

    /**
     * Reads its inputs from currentCall and settles whatever call is stored when it runs. It
     * queries one SUBS product, picks the first offer that matches the period and launches the
     * purchase sheet for it.
     */
    private void proceedWithPurchase(List<String> allSubscriptions) {
        String productId = currentCall.getString("productId");
        String period = currentCall.getString("period");
        String accountId = currentCall.getString("accountId");


        // Only the requested id is queried; if Play returns no product, the loop in the callback
        // never runs and no flow is launched.
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        products.add(
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productId)
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build()
        );

        Log.d("--- IAP BillingClient", "--- IAP call buy 3");

        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                .setProductList(products)
                .build();

        Log.d("--- IAP BillingClient", "--- IAP call buy 4");

        // 查询产品详情
        billingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(@NonNull BillingResult billingResult, @Nullable List<ProductDetails> productDetailsList) {

                Log.d("--- IAP BillingClient", "--- IAP call buy 5");

                // Both an OK code and a non-null list are needed to go on; any other response
                // rejects the stored call.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && productDetailsList != null) {
                    Log.d("--- IAP BillingClient", "--- IAP call buy 6");
                    for (ProductDetails productDetails : productDetailsList) {
                        Log.d("--- IAP BillingClient", "--- IAP call buy 7");
                        Log.d("--- IAP BillingClient", "--- IAP Product details: " + productDetails.toString());
                        // 获取订阅优惠详情
                        List<ProductDetails.SubscriptionOfferDetails> offerDetailsList = productDetails.getSubscriptionOfferDetails();
                        if (offerDetailsList != null && !offerDetailsList.isEmpty()) {
                            ProductDetails.SubscriptionOfferDetails selectedOfferDetails = null;

                            // 查找符合所选期间的优惠
                            for (ProductDetails.SubscriptionOfferDetails offerDetails : offerDetailsList) {
                                ProductDetails.PricingPhases pricingPhases = offerDetails.getPricingPhases();
                                List<ProductDetails.PricingPhase> pricingPhaseList = pricingPhases.getPricingPhaseList();
                                for (ProductDetails.PricingPhase pricingPhase : pricingPhaseList) {
                                    Log.i("--- IAP PricingPhase", "Billing Period: " + pricingPhase.getBillingPeriod());
                                    Log.i("--- IAP PricingPhase", "Formatted Price: " + pricingPhase.getFormattedPrice());
                                    Log.i("--- IAP PricingPhase", "Price Currency Code: " + pricingPhase.getPriceCurrencyCode());
                                    Log.i("--- IAP PricingPhase", "Price Amount Micros: " + pricingPhase.getPriceAmountMicros());
                                    Log.i("--- IAP PricingPhase", "Recurrence Mode: " + pricingPhase.getRecurrenceMode());
                                    // Billing periods are ISO 8601 durations. Only an exact P1M or
                                    // P1Y matches, so a period other than "monthly" or "yearly"
                                    // never selects an offer.
                                    String billingPeriod = pricingPhase.getBillingPeriod();

                                    if ((period.equals("monthly") && billingPeriod.equals("P1M")) ||
                                            (period.equals("yearly") && billingPeriod.equals("P1Y"))) {
                                        selectedOfferDetails = offerDetails;
                                        break;
                                    }
                                }

                                if (selectedOfferDetails != null) {
                                    break;
                                }
                            }

                            // With no matching offer the call is rejected and the callback returns
                            // without launching anything.
                            if (selectedOfferDetails == null) {
                                currentCall.reject("No subscription offer found for the specified period.");
                                return;
                            }

                            Log.d("--- IAP BillingClient", "--- IAP Selected offer details: " + selectedOfferDetails.toString());

                            // 获取选定的优惠令牌
                            String offerToken = selectedOfferDetails.getOfferToken();
                            List<ProductDetailsParams> productDetailsParamsList = List.of(
                                    ProductDetailsParams.newBuilder()
                                            .setProductDetails(productDetails)
                                            .setOfferToken(offerToken)
                                            .build()
                            );

                            BillingFlowParams.Builder billingFlowParamsBuilder = BillingFlowParams.newBuilder()
                                    .setProductDetailsParamsList(productDetailsParamsList)
                                    .setObfuscatedAccountId(accountId);

                            // 如果存在现有的订阅，添加替换参数
                            if (!allSubscriptions.isEmpty()) {
                                BillingFlowParams.SubscriptionUpdateParams subscriptionUpdateParams =
                                        BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                                                .setOldPurchaseToken(allSubscriptions.get(0))  // 使用第一个有效的订阅令牌
                                                .build();

                                billingFlowParamsBuilder.setSubscriptionUpdateParams(subscriptionUpdateParams);
                            }


                            BillingFlowParams billingFlowParams = billingFlowParamsBuilder.build();


                            Log.d("--- IAP BillingClient", "--- IAP call buy 9");

                            // 启动计费流程
                            BillingResult result = billingClient.launchBillingFlow(getActivity(), billingFlowParams);

                            Log.d("--- IAP BillingClient", "--- IAP call buy 10, launchBillingFlow response code: " + result.getResponseCode());

                            // A launch that fails rejects the stored call with the library's debug
                            // message.
                            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                currentCall.reject("Error launching billing flow: " + result.getDebugMessage());
                            }
                        } else {
                            // A product that comes back with no subscription offers rejects the
                            // call, and the callback returns.
                            currentCall.reject("No subscription offer details found for the product.");
                            return;
                        }
                    }

                    Log.d("--- IAP BillingClient", "--- IAP call buy 11");

                } else {
                    Log.d("--- IAP BillingClient", "--- IAP call buy 12");
                    currentCall.reject("Error fetching product details.");
                }
            }
        });
    }

    // 购买consumable商品的入口
    @PluginMethod
    public void buyConsumable(PluginCall call) {
        // Stored so that onPurchasesUpdated can settle this call when Play reports the result.
        this.currentCall = call;

        Log.d("--- IAP BillingClient", "--- IAP call buy 0");
        String productId = call.getString("productId");
        Log.d("--- IAP BillingClient", "productId: " + productId);
        // productId and accountId are required; no period is read for one-time products.
        if (productId == null) {
            call.reject("Product ID is required.");
            return;
        }

        // 获取accountId
        String accountId = call.getString("accountId");
        Log.d("--- IAP BillingClient", "accountId: " + accountId);
        if (accountId == null) {
            call.reject("AccountId is required.");
            return;
        }

        Log.d("--- IAP BillingClient", "--- IAP call buy 2");

        // Queried as an INAPP product, so the flow below sells the one-time offer and sets no
        // offer token.
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        products.add(
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productId)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build()
        );

        Log.d("--- IAP BillingClient", "--- IAP call buy 3");

        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                .setProductList(products)
                .build();

        Log.d("--- IAP BillingClient", "--- IAP call buy 4");

        // 查询产品详情
        billingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(@NonNull BillingResult billingResult, @Nullable List<ProductDetails> productDetailsList) {

                Log.d("--- IAP BillingClient", "--- IAP call buy 5");

                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && productDetailsList != null) {
                    Log.d("--- IAP BillingClient", "--- IAP call buy 6");
                    // One flow is launched for each returned product; since only one id is
                    // queried, that is at most one flow.
                    for (ProductDetails productDetails : productDetailsList) {
                        Log.d("--- IAP BillingClient", "--- IAP call buy 7");

                        Log.d("--- IAP BillingClient", "--- IAP Product details: " + productDetails.toString());

                        List<ProductDetailsParams> productDetailsParamsList = List.of(
                                ProductDetailsParams.newBuilder()
                                        .setProductDetails(productDetails)
                                        .build()
                        );

                        // No replacement parameters are set, so each consumable buy is a new
                        // purchase that carries the account id.
                        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                .setProductDetailsParamsList(productDetailsParamsList)
                                .setObfuscatedAccountId(accountId)
                                .build();

                        Log.d("--- IAP BillingClient", "--- IAP call buy 9");

                        // On success the sheet is shown. The result comes to onPurchasesUpdated,
                        // where handlePurchase consumes the item so the same product can be bought
                        // again.
                        BillingResult result = billingClient.launchBillingFlow(getActivity(), billingFlowParams);
                        Log.d("--- IAP BillingClient", "--- IAP call buy 10, launchBillingFlow response code: " + result.getResponseCode());

                        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            currentCall.reject("Error launching billing flow: " + result.getDebugMessage());
                        }
                    }
                    Log.d("--- IAP BillingClient", "--- IAP call buy 11");

                } else {
                    Log.d("--- IAP BillingClient", "--- IAP call buy 12");
                    currentCall.reject("Error fetching product details.");
                }
            }
        });
    }

    @PluginMethod
    public void queryProductDetails(PluginCall call) {

        Log.d("--- IAP BillingClient", "--- IAP call query 0");

        // productIds must be given as an array; when it is absent the call is rejected before any
        // query.
        JSArray productIdsArray = call.getArray("productIds", null);

        if (productIdsArray == null) {

            Log.d("--- IAP BillingClient", "--- IAP call query 1");

            call.reject("Product IDs are required.");
            return;
        }

        // productType decides the query type and must be exactly "SUBS" or "INAPP"; any other
        // value adds no products to the query list.
        String productType = call.getString("productType");

        if (productType == null) {

            Log.d("--- IAP BillingClient", "--- IAP call query 1.1");

            call.reject("Product type are required.");
            return;
        }

        Log.d("--- IAP BillingClient", "--- IAP call query 2");

        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        try {

            Log.d("--- IAP BillingClient", "--- IAP call query 3");

            // For productIds ["a","b"] and productType "INAPP", two INAPP entries are built, in
            // the same order as the array.
            for (int i = 0; i < productIdsArray.length(); i++) {
                if(productType.equals("SUBS")) {
                    products.add(
                            QueryProductDetailsParams.Product.newBuilder()
                                    .setProductId(productIdsArray.getString(i))
                                    .setProductType(BillingClient.ProductType.SUBS)
                                    .build()
                    );
                }else if(productType.equals("INAPP")) {
                    products.add(
                            QueryProductDetailsParams.Product.newBuilder()
                                    .setProductId(productIdsArray.getString(i))
                                    .setProductType(BillingClient.ProductType.INAPP)
                                    .build()
                    );
                }
            }

            Log.d("--- IAP BillingClient", "--- IAP call query 4");

        } catch (JSONException e) {

            // Any JSONException while reading the ids rejects the whole call before a query is
            // sent.
            Log.d("--- IAP BillingClient", "--- IAP call query 5");

            call.reject("Error parsing product IDs.");
            return;
        }

        Log.d("--- IAP BillingClient", "--- IAP call query 6");

        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                .setProductList(products)
                .build();

        Log.d("--- IAP BillingClient", "--- IAP call query 7");

        // 查询商品详情
        billingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {

            @Override
            public void onProductDetailsResponse(@NonNull BillingResult billingResult, @Nullable List<ProductDetails> productDetailsList) {
                Log.d("--- IAP BillingClient", "--- IAP call query 8");
                Log.d("--- IAP BillingClient aaa", "--- IAP call query aaa response code:" + billingResult.getResponseCode());
                // A response is built only when the code is OK and a list came back; otherwise the
                // call is rejected.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && productDetailsList != null) {

                    Log.d("--- IAP BillingClient", "--- IAP call query 9");

                    JSArray productsArray = new JSArray();
                    // The array follows the order in which the library returns products, not the
                    // order of productIds, so each entry carries its productId.
                    for (ProductDetails productDetails : productDetailsList) {
                        try {

                            Log.d("--- IAP BillingClient", "--- IAP call query 10");

                            JSONObject productObj = new JSONObject();
                            productObj.put("productId", productDetails.getProductId());

                            productObj.put("title", productDetails.getTitle());
                            productObj.put("description", productDetails.getDescription());

                            // The key is named subscriptionOffers for both types. For "SUBS" it
                            // lists every offer with its pricing phases; for any other type it
                            // holds at most one one-time price. The choice uses the productType
                            // read from the request.
                            productObj.put("subscriptionOffers", productType.equals("SUBS") ? getAllSubscriptionInfo(productDetails) : getAllConsumableInfo(productDetails));

                            productsArray.put(productObj);

                        } catch (JSONException e) {

                            Log.d("--- IAP BillingClient", "--- IAP call query 11");
                            String errorMsg = "--- IAP Error creating product details response.";
                            Log.e("--- IAP BillingClient", errorMsg);
                            // A JSON error on any product rejects the whole call, and the products
                            // already built are dropped.
                            call.reject("Error creating product details response.");
                            return;
                        }
                    }
                    Log.d("--- IAP BillingClient", "--- IAP call query 12");

                    JSObject response = new JSObject();
                    response.put("products", productsArray);
                    // For one subscription the result looks like {products:[{productId, title,
                    // description, subscriptionOffers:[{pricingPhases:[{price, priceAmountMicros,
                    // priceCurrencyCode, billingPeriod, recurrenceMode}]}]}]}.
                    call.resolve(response);
                    Log.d("--- IAP BillingClient", "--- IAP call query 13");

                } else {

                    Log.d("--- IAP BillingClient", "--- IAP call query 14");

                    String errorMsg = "--- IAP Error fetching product details.";
                    Log.e("--- IAP BillingClient", errorMsg);
                    call.reject("Error fetching product details.");
                }
            }
        });
    }

    /**
     * Turns each subscription offer into an object holding its pricing phases in library order. An
     * offer whose phases are null or empty is still added as an empty object, so the array has one
     * entry per offer. Offer tokens and offer ids are not included.
     */
    private JSONArray getAllSubscriptionInfo(ProductDetails productDetails) {
        JSONArray subscriptionOffers = new JSONArray();

        List<ProductDetails.SubscriptionOfferDetails> subscriptionOfferDetailsList = productDetails.getSubscriptionOfferDetails();
        if (subscriptionOfferDetailsList != null && !subscriptionOfferDetailsList.isEmpty()) {
            for (ProductDetails.SubscriptionOfferDetails offerDetails : subscriptionOfferDetailsList) {
                JSONObject subscriptionOffer = new JSONObject();
                ProductDetails.PricingPhases pricingPhases = offerDetails.getPricingPhases();
                if (pricingPhases != null) {
                    List<ProductDetails.PricingPhase> pricingPhaseList = pricingPhases.getPricingPhaseList();
                    if (!pricingPhaseList.isEmpty()) {
                        JSONArray pricingPhasesArray = new JSONArray();
                        for (ProductDetails.PricingPhase pricingPhase : pricingPhaseList) {
                            JSONObject pricingPhaseObj = new JSONObject();
                            try {
                                pricingPhaseObj.put("price", pricingPhase.getFormattedPrice());
                                // Price in micros: 4990000 means 4.99 in priceCurrencyCode. The
                                // formatted string sent beside it is for display.
                                pricingPhaseObj.put("priceAmountMicros", pricingPhase.getPriceAmountMicros());
                                pricingPhaseObj.put("priceCurrencyCode", pricingPhase.getPriceCurrencyCode());
                                pricingPhaseObj.put("billingPeriod", pricingPhase.getBillingPeriod());
                                // recurrenceMode is the library's integer code, passed through
                                // unchanged.
                                pricingPhaseObj.put("recurrenceMode", pricingPhase.getRecurrenceMode());
                            } catch (Exception e) {
                                // A failure here is only printed, and the phase object is still
                                // added with whatever keys were set before the failure.
                                e.printStackTrace();
                            }
                            pricingPhasesArray.put(pricingPhaseObj);
                        }
                        try {
                            subscriptionOffer.put("pricingPhases", pricingPhasesArray);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                subscriptionOffers.put(subscriptionOffer);
            }
        }

        return subscriptionOffers;
    }

    /**
     * Returns an array holding one price object when the product has a one-time offer, and an
     * empty array otherwise. The object has the same keys as a pricing phase except billingPeriod
     * and recurrenceMode.
     */
    private JSONArray getAllConsumableInfo(ProductDetails productDetails) {
        JSONArray consumableOffers = new JSONArray();
        ProductDetails.OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails = productDetails.getOneTimePurchaseOfferDetails();
        if (oneTimePurchaseOfferDetails != null) {
            JSONObject productOffer = new JSONObject();
            try {
                productOffer.put("price", oneTimePurchaseOfferDetails.getFormattedPrice());
                productOffer.put("priceAmountMicros", oneTimePurchaseOfferDetails.getPriceAmountMicros());
                productOffer.put("priceCurrencyCode", oneTimePurchaseOfferDetails.getPriceCurrencyCode());
            } catch (Exception e) {
                e.printStackTrace();
            }
            consumableOffers.put(productOffer);
        }
        return consumableOffers;
    }

    /**
     * 监听 PurchasesUpdatedListener 事件
     */
    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
        Log.d("--- IAP PurchasesUpdated", "onPurchasesUpdated called with responseCode: " + billingResult.getResponseCode());

        // Play calls this for every flow launched on the client. An OK code with a list carries
        // the new purchases, pending ones included.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            Log.d("--- IAP PurchasesUpdated", "Purchase successful. Number of purchases: " + purchases.size());
            for (Purchase purchase : purchases) {
                Log.d("--- IAP PurchasesUpdated", "Handling purchase: " + purchase.getOrderId());
                // handlePurchase runs before the web side is answered, so consumption of an INAPP
                // item starts first, and its result arrives later.
                handlePurchase(purchase);

                // Only the first purchase in an update resolves the stored call, because the field
                // is cleared right after; later purchases are still handled but not reported.
                if (currentCall != null) {
                    JSObject response = new JSObject();
                    response.put("status", "OK");
                    response.put("orderId", purchase.getOrderId());
                    response.put("purchaseToken", purchase.getPurchaseToken());

                    Log.d("--- IAP PurchasesUpdated", "purchaseToken: " + purchase.getPurchaseToken());

                    // Resolves with status OK, the order id and the purchase token. The purchase
                    // state is not checked here, so a pending purchase gets the same response.
                    currentCall.resolve(response);
                    currentCall = null;
                }
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            Log.d("--- IAP PurchasesUpdated", "Purchase canceled by user.");
            if (currentCall != null) {
                currentCall.reject("Purchase canceled by user.");
                currentCall = null;
            }
        } else {
            Log.d("--- IAP PurchasesUpdated", "Purchase failed with responseCode: " + billingResult.getResponseCode());
            if (currentCall != null) {
                currentCall.reject("Purchase failed with responseCode: " + billingResult.getResponseCode());
                currentCall = null;
            }
        }
    }

    /**
     * 处理已完成的购买
     */
    private void handlePurchase(Purchase purchase) {
        // Only PURCHASED purchases are acted on; a pending one returns here with no step taken.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            // 根据商品类型决定是否消耗
            String productType = getProductType(purchase);
            // INAPP purchases are consumed, which lets the same item be bought again; SUBS
            // purchases are only logged.
            if (BillingClient.ProductType.INAPP.equals(productType)) {
                // 异步消耗商品
                ConsumeParams consumeParams = ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();

                // consumeAsync reports later. On failure it rejects currentCall only if a call is
                // still stored at that moment.
                billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String purchaseToken) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            Log.d("--- IAP BillingClient", "Item successfully consumed.");
                        } else {
                            String errorMsg = "Error consuming purchase: " + billingResult.getDebugMessage();
                            if (currentCall != null) {
                                currentCall.reject(errorMsg);
                            }
                        }
                    }
                });
            } else if (BillingClient.ProductType.SUBS.equals(productType)) {
                // 处理订阅类商品
                Log.d("--- IAP BillingClient", "Subscription purchased.");
            } else {
                String errorMsg = "Unknown product type.";
                if (currentCall != null) {
                    currentCall.reject(errorMsg);
                }
            }
        }
    }

    /**
     * 获取商品类型
     */
    private String getProductType(Purchase purchase) {
        // A purchase counts as SUBS only when its product ids contain this exact string; every
        // other purchase is returned as INAPP, and handlePurchase consumes it.
        if (purchase.getSkus().contains("your_subscription_sku")) { // 替换为实际的订阅 SKU
            return BillingClient.ProductType.SUBS;
        }
        return BillingClient.ProductType.INAPP;
    }

    @PluginMethod
    public void manageSubscriptions(PluginCall call) {
        // The app's own package name limits the Play page to this app's subscriptions.
        String packageName = getContext().getPackageName();
        String subscriptionId = call.getString("subscriptionId");

        Uri subscriptionUri;
        // A non-empty subscriptionId is added as the sku parameter so the page opens that one
        // subscription; a null or empty id opens the app's subscription list.
        if (subscriptionId != null && !subscriptionId.isEmpty()) {
            // 直接跳转到特定订阅
            subscriptionUri = Uri.parse("https://play.google.com/store/account/subscriptions?sku=" + subscriptionId + "&package=" + packageName);
        } else {
            // 跳转到订阅列表
            subscriptionUri = Uri.parse("https://play.google.com/store/account/subscriptions?package=" + packageName);
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, subscriptionUri);
        // FLAG_ACTIVITY_NEW_TASK lets the activity start from a Context that may not be an
        // Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);

        JSObject response = new JSObject();
        response.put("status", "Subscription management opened");
        // Resolves as soon as the intent is started; it does not report what the user then does on
        // the page.
        call.resolve(response);
    }
}
