// Stand-in for Google Play Billing (com.android.billingclient), which no registry here serves.
// A product as the stand-in's catalogue (catalogue.json) describes it.
package com.android.billingclient.api;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ProductDetails {
    private final String productId;
    final String productType;
    private final String title;
    private final String description;
    private final List<SubscriptionOfferDetails> subscriptionOfferDetails;
    private final OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails;

    /**
     * Built from a catalogue entry, whereas Play Billing builds product details from the Play
     * service's response; a missing productId, type, title or description throws JSONException.
     */
    ProductDetails(JSONObject product) throws JSONException {
        productId = product.getString("productId");
        productType = product.getString("type");
        title = product.getString("title");
        description = product.getString("description");
        JSONArray offers = product.optJSONArray("subscriptionOffers");
        if (offers == null) {
            subscriptionOfferDetails = null;
        } else {
            subscriptionOfferDetails = new ArrayList<>();
            for (int i = 0; i < offers.length(); i++) {
                subscriptionOfferDetails.add(new SubscriptionOfferDetails(offers.getJSONObject(i)));
            }
        }
        JSONObject oneTimePrice = product.optJSONObject("oneTimePrice");
        oneTimePurchaseOfferDetails = oneTimePrice == null ? null : new OneTimePurchaseOfferDetails(oneTimePrice);
    }

    public String getProductId() {
        return productId;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    /** Null for a one-time product. */
    @Nullable
    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return subscriptionOfferDetails;
    }

    /** Null for a subscription. */
    @Nullable
    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return oneTimePurchaseOfferDetails;
    }

    public static final class SubscriptionOfferDetails {
        private final String offerToken;
        private final PricingPhases pricingPhases;

        SubscriptionOfferDetails(JSONObject offer) throws JSONException {
            offerToken = offer.getString("offerToken");
            pricingPhases = new PricingPhases(offer.getJSONArray("pricingPhases"));
        }

        public String getOfferToken() {
            return offerToken;
        }

        public PricingPhases getPricingPhases() {
            return pricingPhases;
        }
    }

    public static final class PricingPhases {
        private final List<PricingPhase> pricingPhaseList = new ArrayList<>();

        PricingPhases(JSONArray phases) throws JSONException {
            for (int i = 0; i < phases.length(); i++) {
                pricingPhaseList.add(new PricingPhase(phases.getJSONObject(i)));
            }
        }

        public List<PricingPhase> getPricingPhaseList() {
            return pricingPhaseList;
        }
    }

    /** A price as the catalogue gives it, shared by a pricing phase and a one-time offer. */
    static class Price {
        private final String formattedPrice;
        private final long priceAmountMicros;
        private final String priceCurrencyCode;

        Price(JSONObject price) throws JSONException {
            formattedPrice = price.getString("formattedPrice");
            priceAmountMicros = price.getLong("priceAmountMicros");
            priceCurrencyCode = price.getString("priceCurrencyCode");
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }

        public long getPriceAmountMicros() {
            return priceAmountMicros;
        }

        public String getPriceCurrencyCode() {
            return priceCurrencyCode;
        }
    }

    public static final class PricingPhase extends Price {
        private final String billingPeriod;
        private final int recurrenceMode;

        PricingPhase(JSONObject phase) throws JSONException {
            super(phase);
            billingPeriod = phase.getString("billingPeriod");
            recurrenceMode = phase.getInt("recurrenceMode");
        }

        public String getBillingPeriod() {
            return billingPeriod;
        }

        public int getRecurrenceMode() {
            return recurrenceMode;
        }
    }

    public static final class OneTimePurchaseOfferDetails extends Price {
        OneTimePurchaseOfferDetails(JSONObject price) throws JSONException {
            super(price);
        }
    }
}
