/*
 * Exercises the InAppPurchase plugin through Page against BillingClient, whose catalogue, owned
 * purchases and static paid flag decide each answer. Unpaid tests check each rejection by its
 * exact error message through assertRejected. Paid tests set the flag and then check what
 * BillingClient holds afterwards: a replaced subscription is gone, and a consumable can be bought
 * again. The @After method sets the flag back to false so that a paid test never turns a later
 * unpaid check into a success.
 */
package io.norbelio.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InAppPurchasePluginTest {
    /**
     * JUnit makes a new instance for each test method, so every test starts its own MainActivity
     * and bridge.
     */
    private final Page page = new Page();

    @After
    public void unpaidAgain() {
        // The paid flag is static and outlives the test, so without this reset any test that runs
        // after a paid one would see purchases go through.
        BillingClient.setPurchasesPaidForTesting(false);
    }

    private JSONObject call(String methodName, JSONObject options) throws Exception {
        return page.call("InAppPurchase", methodName, options);
    }

    /**
     * Checks both that the call failed and that error.message matches exactly; the full answer
     * becomes the failure text.
     */
    private static void assertRejected(String message, JSONObject answer) throws Exception {
        assertFalse(answer.toString(), answer.getBoolean("success"));
        assertEquals(message, answer.getJSONObject("error").getString("message"));
    }

    @Test
    public void queryProductDetailsAnswersTheCataloguedProductsOfTheAskedType() throws Exception {
        // One catalogued id and one unknown id are asked for as SUBS; only premium comes back, so
        // an unknown id is dropped rather than rejected.
        JSONObject subs = call("queryProductDetails", new JSONObject()
                .put("productIds", new JSONArray().put("premium").put("unknown")).put("productType", "SUBS"));
        JSONArray products = subs.getJSONObject("data").getJSONArray("products");
        assertEquals(1, products.length());
        JSONObject premium = products.getJSONObject(0);
        assertEquals("premium", premium.getString("productId"));
        assertEquals("Premium", premium.getString("title"));
        JSONArray offers = premium.getJSONArray("subscriptionOffers");
        assertEquals(2, offers.length());
        // The first phase of the first offer is the monthly one: 4990000 micros is 4.99 in the
        // currency's units, since a micro is a millionth.
        JSONObject monthly = offers.getJSONObject(0).getJSONArray("pricingPhases").getJSONObject(0);
        assertEquals("P1M", monthly.getString("billingPeriod"));
        assertEquals(4990000, monthly.getLong("priceAmountMicros"));

        // Asked as INAPP, premium is left out by its type, so only coins_100 comes back.
        JSONObject inapp = call("queryProductDetails", new JSONObject()
                .put("productIds", new JSONArray().put("coins_100").put("premium")).put("productType", "INAPP"));
        products = inapp.getJSONObject("data").getJSONArray("products");
        assertEquals(1, products.length());
        // A one-time product's price is still answered under subscriptionOffers, with its
        // formatted price under price.
        JSONObject price = products.getJSONObject(0).getJSONArray("subscriptionOffers").getJSONObject(0);
        assertEquals("$0.99", price.getString("price"));
    }

    @Test
    public void queryProductDetailsRejectsMissingArgumentsAndOtherTypes() throws Exception {
        assertRejected("Product IDs are required.",
                call("queryProductDetails", new JSONObject().put("productType", "SUBS")));
        assertRejected("Product type are required.",
                call("queryProductDetails", new JSONObject().put("productIds", new JSONArray().put("premium"))));
        // An unknown type such as OTHER is not rejected as a missing argument; it ends in the
        // fetch error instead.
        assertRejected("Error fetching product details.", call("queryProductDetails", new JSONObject()
                .put("productIds", new JSONArray().put("premium")).put("productType", "OTHER")));
    }

    @Test
    public void purchasesRejectMissingArgumentsAndAPeriodWithoutOffer() throws Exception {
        // The checks run productId, then period, then accountId: each call adds one more field and
        // gets the next message.
        assertRejected("Product ID is required.", call("buySubscription", new JSONObject()));
        assertRejected("Period is required.", call("buySubscription", new JSONObject().put("productId", "premium")));
        assertRejected("AccountId is required.",
                call("buySubscription", new JSONObject().put("productId", "premium").put("period", "monthly")));
        // premium has two offers, and monthly and yearly are the periods that reach BillingClient
        // below, so weekly finds no offer.
        assertRejected("No subscription offer found for the specified period.", call("buySubscription",
                new JSONObject().put("productId", "premium").put("period", "weekly").put("accountId", "a1")));
        assertRejected("Product ID is required.", call("buyConsumable", new JSONObject()));
        // buyConsumable takes no period, but it still rejects a call without accountId.
        assertRejected("AccountId is required.", call("buyConsumable", new JSONObject().put("productId", "coins_100")));
    }

    @Test
    public void unpaidPurchasesAreCanceled() throws Exception {
        // With the paid flag false, BillingClient ends every launched flow as USER_CANCELED, and
        // the plugin answers that with this message.
        assertRejected("Purchase canceled by user.", call("buySubscription",
                new JSONObject().put("productId", "premium").put("period", "yearly").put("accountId", "a1")));
        assertRejected("Purchase canceled by user.",
                call("buyConsumable", new JSONObject().put("productId", "coins_100").put("accountId", "a1")));
    }

    @Test
    public void aPaidSubscriptionReplacesTheOwnedOne() throws Exception {
        BillingClient.setPurchasesPaidForTesting(true);
        JSONObject options = new JSONObject().put("productId", "premium").put("period", "monthly").put("accountId", "a1");

        JSONObject first = call("buySubscription", options).getJSONObject("data");
        assertEquals("OK", first.getString("status"));
        assertTrue(first.getString("orderId").startsWith("GPA."));
        // put changes options in place and returns it, so the second call buys the yearly offer
        // with the same productId and accountId.
        JSONObject second = call("buySubscription", options.put("period", "yearly")).getJSONObject("data");
        // Each purchase gets a random token, so different tokens show that a second purchase was
        // made.
        assertNotEquals(first.getString("purchaseToken"), second.getString("purchaseToken"));

        // Only the second token must remain owned. BillingClient drops the first purchase only
        // when it is given that purchase's token as the old token, so this checks that the plugin
        // passed it.
        List<String> owned = new ArrayList<>();
        // build throws unless enablePendingPurchases was called; a query works without a purchases
        // listener.
        BillingClient.newBuilder(page.activity).enablePendingPurchases().build().queryPurchasesAsync(
                BillingClient.SkuType.SUBS, (result, purchases) -> {
                    for (Purchase purchase : purchases) {
                        owned.add(purchase.getPurchaseToken());
                    }
                });
        // The query answer is posted to the main looper, so owned stays empty until idle runs it.
        Page.idle();
        assertEquals(List.of(second.getString("purchaseToken")), owned);
    }

    @Test
    public void aPaidConsumableIsConsumedSoItCanBeBoughtAgain() throws Exception {
        BillingClient.setPurchasesPaidForTesting(true);
        JSONObject options = new JSONObject().put("productId", "coins_100").put("accountId", "a1");

        // BillingClient answers ITEM_ALREADY_OWNED for a one-time product that is still owned, so
        // the second success shows the first purchase had been consumed.
        assertEquals("OK", call("buyConsumable", options).getJSONObject("data").getString("status"));
        JSONObject again = call("buyConsumable", options);
        assertTrue(again.toString(), again.getBoolean("success"));
    }

    @Test
    public void manageSubscriptionsOpensPlaysSubscriptionsPage() throws Exception {
        // With a subscriptionId, the URL carries sku before package; the call below without one
        // sends only package.
        JSONObject answer = call("manageSubscriptions", new JSONObject().put("subscriptionId", "premium"));
        assertEquals("Subscription management opened", answer.getJSONObject("data").getString("status"));
        // Robolectric records started intents instead of opening them, and getNextStartedActivity
        // takes the next one off that record.
        Intent opened = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://play.google.com/store/account/subscriptions?sku=premium&package=io.norbelio.www",
                opened.getDataString());

        // Only the intent is checked for this call, not its answer.
        call("manageSubscriptions", new JSONObject());
        assertEquals("https://play.google.com/store/account/subscriptions?package=io.norbelio.www",
                shadowOf(page.activity).getNextStartedActivity().getDataString());
    }
}
