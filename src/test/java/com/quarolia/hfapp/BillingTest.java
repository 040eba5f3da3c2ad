/*
 * Drives the Play billing path end to end through the page's interface: init, startPay and
 * postOfficialPay. A billing service is bound under the vending package's BIND intent and signs
 * purchase data with a chosen RSA key. Answers come back as NativeToJs scripts evaluated in the
 * WebView, and answer waits for and parses them. When the helper is given a different public key
 * from the signer's, verification fails, and the page sees a failed order.
 */
package com.quarolia.hfapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;

import app.sdk.bridge.PaymentManager;
import com.android.vending.billing.PlayBillingStandIn;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quarolia.msheur.helper.iab.IabHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BillingTest extends AppTestBase {
    /**
     * The order the page sends to startPay; its transactionId, money and currency must come back
     * in every answer about it.
     */
    private static final String ORDER = "{\"transactionId\":\"T-1001\",\"productName\":\"gem_60\",\"money\":\"0.99\",\"currency\":\"USD\",\"channel\":\"gp\"}";

    /**
     * A fresh key pair per test instance; its public half goes to the page's init as gpVerify.
     */
    private final KeyPair keys = newKeyPair();
    private PlayBillingStandIn play;

    private static KeyPair newKeyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Launches the game with the billing stand-in bound, signing with the given key pair. */
    private void launchWithPlay(KeyPair signer) {
        launch();
        play = new PlayBillingStandIn(RuntimeEnvironment.getApplication(), signer.getPrivate());
        // The intent must match the one IabHelper binds, in both action and package, or
        // bindService finds no service and setup fails.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName("com.android.vending", "InAppBillingService"), play);
    }

    /** The page's init: billing is set up once the helper's first inventory query is over. */
    private void initBilling() {
        page().init(initJson());
        // Ready means gpReady is set and the helper's first inventory query has also ended;
        // checking only gpReady would let a test race that query.
        waitFor(() -> (Boolean) paymentField("gpReady") && !((IabHelper) paymentField("iabHelper")).isAsyncInProgress());
    }

    private String initJson() {
        // NO_WRAP keeps newlines out of the key so it stays valid inside the JSON string.
        // gpProduct is itself a JSON array written as a string.
        String key = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
        return "{\"gpVerify\":\"" + key + "\",\"gpProduct\":\"[\\\"gem_60\\\",\\\"gem_300\\\"]\"}";
    }

    /**
     * Reads a private field of the current PaymentManager singleton by reflection, so the names
     * must match the field names exactly.
     */
    private static Object paymentField(String name) {
        try {
            Field instance = PaymentManager.class.getDeclaredField("instance");
            instance.setAccessible(true);
            Field field = PaymentManager.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(instance.get(null));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** What the page is answered, through NativeToJs's function, to its call. */
    private JsonObject answer(String function, Runnable call) throws Exception {
        // Evaluating an empty script first resets lastScript, so the wait below cannot match an
        // answer left over from an earlier call.
        webView().evaluateJavascript("", null);
        call.run();
        waitFor(() -> lastScript().startsWith("NativeToJs." + function + "('"));
        String script = lastScript();
        // Strips the function call around the argument. For NativeToJs.consumeOrder('{"a":1}') it
        // cuts from after (' to before the final ') and parses {"a":1}.
        return JsonParser.parseString(script.substring(script.indexOf("('") + 2, script.length() - 2)).getAsJsonObject();
    }

    private List<String> ownedProducts() {
        // Asks the billing service directly which skus are still owned, so consumption can be
        // checked without going through the helper.
        return play.getPurchases(3, "com.quarolia.hfapp", "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
    }

    /** The page's startPay; gives the purchase screen that it opened. */
    private ShadowActivity.IntentForResult startPay() {
        page().startPay(ORDER);
        // Gives null when no screen was started, as when the buy request fails before one opens.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test
    public void initHandsStillOwnedPurchasesToThePage() throws Exception {
        launchWithPlay(keys);
        play.setPaying(true);
        // A direct getBuyIntent while paying leaves gem_300 owned before init, so init's inventory
        // query finds it and the page is handed that order.
        play.getBuyIntent(3, "com.quarolia.hfapp", "gem_300", "inapp", ORDER);
        JsonObject order = answer("consumeOrder", () -> initBilling());
        assertEquals("T-1001", order.get("transactionId").getAsString());
        assertEquals("gp", order.get("channel").getAsString());
        assertEquals("USD", order.get("currency").getAsString());
        assertEquals("0.99", order.get("money").getAsString());
        Bundle owned = play.getPurchases(3, "com.quarolia.hfapp", "inapp", null);
        // The page gets the receipt and signature URI-encoded, so they are decoded before
        // comparing them with what the service listed.
        assertEquals(owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST").get(0), Uri.decode(order.get("receipt").getAsString()));
        assertEquals(owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST").get(0), Uri.decode(order.get("signature").getAsString()));
        assertTrue(Uri.decode(order.get("exInfo").getAsString()).contains("gem_300"));
    }

    @Test
    public void startPayHandsThePaidOrderToThePage() throws Exception {
        launchWithPlay(keys);
        initBilling();
        play.setPaying(true);
        ShadowActivity.IntentForResult screen = startPay();
        // The purchase screen starts with request code 10001; the result below carries the same
        // code, so handleActivityResult accepts it.
        assertEquals(10001, screen.requestCode);
        // The screen's own intent is passed back as the result data, so it carries the purchase
        // data and signature that the service signed.
        JsonObject order = answer("consumeOrder", () -> shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK, screen.intent));
        assertEquals("T-1001", order.get("transactionId").getAsString());
        assertEquals("0.99", order.get("money").getAsString());
        assertEquals(screen.intent.getStringExtra("INAPP_PURCHASE_DATA"), Uri.decode(order.get("receipt").getAsString()));
        assertEquals(screen.intent.getStringExtra("INAPP_DATA_SIGNATURE"), Uri.decode(order.get("signature").getAsString()));
    }

    @Test
    public void failedPurchasesAnswer2003AndABusyHelper2002() throws Exception {
        // The service signs with a new key pair while init hands over the public key from keys, so
        // every signature check fails.
        launchWithPlay(newKeyPair());
        initBilling();
        // Paying is not yet enabled, so the request fails without any screen result being
        // delivered, and the page gets 2003 with the order's transactionId.
        JsonObject result = answer("jpworkResult", () -> startPay());
        assertEquals(2003, result.get("code").getAsInt());
        assertEquals("T-1001", result.get("transactionId").getAsString());

        play.setPaying(true);
        // This screen stays open and the helper stays busy, so the next startPay is answered 2002.
        ShadowActivity.IntentForResult cancelled = startPay();
        assertEquals(2002, answer("jpworkResult", () -> startPay()).get("code").getAsInt());
        // This is a cancel with null data. IabHelper checks data before the result code, so it
        // ends as a bad response, still answered 2003.
        result = answer("jpworkResult", () -> shadowOf(activity).receiveResult(cancelled.intent, Activity.RESULT_CANCELED, null));
        assertEquals(2003, result.get("code").getAsInt());

        ShadowActivity.IntentForResult badlySigned = startPay();
        // Paying succeeds, but the signature comes from the other key, so verification fails. The
        // answer still names the order, taken from the payload kept for the flow.
        result = answer("jpworkResult", () -> shadowOf(activity).receiveResult(badlySigned.intent, Activity.RESULT_OK, badlySigned.intent));
        assertEquals(2003, result.get("code").getAsInt());
        assertEquals("T-1001", result.get("transactionId").getAsString());
    }

    @Test
    public void startPayAnswers2110WithoutBillingAnd2006ForBadJson() throws Exception {
        // No billing service is bound here, so setup fails; idling the main looper runs the setup
        // listener before startPay.
        launch();
        page().init(initJson());
        shadowOf(Looper.getMainLooper()).idle();
        JsonObject result = answer("jpworkResult", () -> page().startPay(ORDER));
        assertEquals(2110, result.get("code").getAsInt());
        assertEquals("T-1001", result.get("transactionId").getAsString());
        // A startPay argument that is not JSON is answered 2006.
        assertEquals(2006, answer("jpworkResult", () -> page().startPay("gem_60")).get("code").getAsInt());
    }

    @Test
    public void postOfficialPayConsumesThePurchaseOnCode200() throws Exception {
        launchWithPlay(keys);
        play.setPaying(true);
        play.getBuyIntent(3, "com.quarolia.hfapp", "gem_60", "inapp", ORDER);
        // exInfo is taken from the order handed over at init and sent back unchanged, still
        // encoded, in postOfficialPay.
        String exInfo = answer("consumeOrder", () -> initBilling()).get("exInfo").getAsString();

        // With code 500 nothing is consumed. The sleep leaves time for any consume thread before
        // checking that the product is still owned.
        page().postOfficialPay("{\"code\":500,\"exInfo\":\"" + exInfo + "\"}");
        Thread.sleep(100);
        assertEquals(1, ownedProducts().size());

        String post = "{\"code\":200,\"exInfo\":\"" + exInfo + "\"}";
        // Code 200 consumes the purchase, after which the service no longer lists it, and the page
        // gets 200 with the order's transactionId.
        JsonObject result = answer("jpworkResult", () -> page().postOfficialPay(post));
        assertEquals(200, result.get("code").getAsInt());
        assertEquals("T-1001", result.get("transactionId").getAsString());
        assertTrue(ownedProducts().isEmpty());

        // Posting the same exInfo again after it is consumed is answered 2005.
        assertEquals(2005, answer("jpworkResult", () -> page().postOfficialPay(post)).get("code").getAsInt());
    }
}
