/*
 * Runs Play in-app billing as a series of asynchronous steps that share one bound service.
 * startSetup binds to the Play Store's billing service and checks that inapp billing is supported.
 * After that, queryInventoryAsync, launchPurchaseFlow with handleActivityResult, and consumeAsync
 * all use that service. Query and consume binder calls run on new threads, and every listener is
 * posted to the main thread. Each operation sets asyncInProgress when it starts, and endAsync
 * clears it on the main thread just before the listener is called. The operations read service
 * without checking it, so setup must have connected first.
 */
package com.quarolia.msheur.helper.iab;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * Talks to Google Play's in-app billing service, version 3, for one-time ("inapp") products.
 * Purchase data is checked against the app's Base64 X.509 public key (SHA1withRSA).
 * Listeners are called on the main thread.
 */
public class IabHelper {
    /**
     * These are the billing service codes this helper compares against; any other service code
     * passes unchanged into IabResult.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    /**
     * Negative codes are made here for local failures, so they never clash with the service's own
     * codes. All of them count as failures, since only 0 is success.
     */
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_MISSING_TOKEN = -1007;

    public static final String ITEM_TYPE_INAPP = "inapp";
    /**
     * Keys of the bundles and intent extras in the billing service's replies; they must match the
     * service's names exactly, or lookups return null or 0.
     */
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    public static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

    /**
     * This version is passed to every service call, including the support check during setup.
     */
    private static final int API_VERSION = 3;

    private final Context context;
    private final String signatureBase64;
    /**
     * Bound to the main looper, so posted listeners run on the main thread no matter which thread
     * finished the work.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set when the service connects and cleared when it disconnects; worker threads read it
     * directly.
     */
    private IInAppBillingService service;
    /**
     * volatile because it is set on the caller's or the main thread and read from any thread. It
     * is set when an operation starts and cleared only by endAsync.
     */
    private volatile boolean asyncInProgress = false;

    /**
     * State of the single pending purchase flow. Each launchPurchaseFlow overwrites it, so a
     * second flow started before the first ends takes over the request code and listener.
     */
    private int requestCode;
    private String purchasingSku;
    private String purchasePayload;
    private OnIabPurchaseFinishedListener purchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnQueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public IabHelper(Context ctx, String base64PublicKey) {
        // Keeping the application context means the service binding does not hold on to the
        // activity that created the helper.
        context = ctx.getApplicationContext();
        signatureBase64 = base64PublicKey;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // ServiceConnection callbacks arrive on the main thread, so the binder call below
                // also runs there, and finishSetup posts the listener after it.
                service = IInAppBillingService.Stub.asInterface(binder);
                if (service == null) {
                    finishSetup(listener, new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "No billing service came"));
                    return;
                }
                try {
                    // The service's answer becomes the result code, so any non-zero answer fails
                    // setup and carries that code.
                    int response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
                    finishSetup(listener, new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                            ? "Setup successful." : "Billing v3 is not supported"));
                } catch (RemoteException e) {
                    finishSetup(listener, new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing"));
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // service stays null until the service reconnects. A reconnect runs
                // onServiceConnected again, which calls the setup listener a second time.
                service = null;
            }
        };
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Naming the package makes the intent explicit, which bindService requires from Android
        // 5.0 on.
        intent.setPackage("com.android.vending");
        // false means nothing matched the intent. The listener is still told, through the main
        // thread, and no connection callback will follow.
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            finishSetup(listener, new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device"));
        }
    }

    private void finishSetup(final OnIabSetupFinishedListener listener, final IabResult result) {
        // Posted even when already on the main thread, so the listener never runs inside the call
        // that started setup.
        onMainThread(new Runnable() {
            public void run() {
                listener.onIabSetupFinished(result);
            }
        });
    }

    public boolean isAsyncInProgress() {
        return asyncInProgress;
    }

    public void queryInventoryAsync(final OnQueryInventoryFinishedListener listener) {
        // Set before the thread starts, so a check made right after this call already sees the
        // operation as under way.
        asyncInProgress = true;
        new Thread(new Runnable() {
            public void run() {
                // The inventory goes to the listener even on failure, holding any purchases added
                // before the failing page or item.
                final Inventory inventory = new Inventory();
                IabResult result;
                try {
                    int response = queryPurchases(inventory);
                    result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                            ? "Inventory refresh successful." : "Error refreshing inventory");
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory");
                }
                final IabResult finalResult = result;
                endAsync(new Runnable() {
                    public void run() {
                        listener.onQueryInventoryFinished(finalResult, inventory);
                    }
                });
            }
        }).start();
    }

    /**
     * Pages through getPurchases. The first call passes a null token, and each reply's
     * continuation token asks for the next page. For example, a first page with two purchases and
     * token t, then a second page with one purchase and no token, leaves three purchases and
     * returns 0. It stops at the first non-OK code, malformed bundle or failed signature and
     * returns that code, keeping the purchases already added.
     */
    private int queryPurchases(Inventory inventory) throws RemoteException, JSONException {
        String continuationToken = null;
        do {
            Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, continuationToken);
            int response = owned.getInt(RESPONSE_CODE);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return response;
            }
            ArrayList<String> dataList = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatureList = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
            // The item list is only checked for presence; data and signatures are paired by index.
            if (!owned.containsKey(RESPONSE_INAPP_ITEM_LIST) || dataList == null || signatureList == null) {
                return IABHELPER_BAD_RESPONSE;
            }
            for (int i = 0; i < dataList.size(); i++) {
                // The signature is checked before adding, so a purchase with a bad signature never
                // enters the inventory.
                if (!verifyPurchase(dataList.get(i), signatureList.get(i))) {
                    return IABHELPER_VERIFICATION_FAILED;
                }
                // A parse failure throws JSONException out of the loop, which queryInventoryAsync
                // reports as a bad response.
                inventory.addPurchase(toPurchase(dataList.get(i), signatureList.get(i)));
            }
            // getString gives null when the key is absent, and TextUtils.isEmpty treats null as
            // empty, which ends the loop.
            continuationToken = owned.getString(INAPP_CONTINUATION_TOKEN);
        } while (!TextUtils.isEmpty(continuationToken));
        return BILLING_RESPONSE_RESULT_OK;
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        // The flow's state is stored before the service call, so finishPurchase can name the sku
        // and payload even when getBuyIntent fails. extraData is sent as the developer payload and
        // comes back in the purchase data's developerPayload field.
        asyncInProgress = true;
        this.requestCode = requestCode;
        purchasingSku = sku;
        purchasePayload = extraData;
        purchaseListener = listener;
        try {
            Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = buyIntentBundle.getInt(RESPONSE_CODE);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                // A refused buy request ends the flow at once with the service's code, and no
                // screen is started.
                finishPurchase(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
            // The purchase screen's result arrives in act's onActivityResult, which must pass it
            // to handleActivityResult with the same request code.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            finishPurchase(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent"), null);
        } catch (RemoteException e) {
            finishPurchase(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
        }
    }

    /**
     * Ends the purchase flow with the purchase screen's result; false when the request code is
     * not the flow's.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // purchaseListener is cleared when a flow ends, so a second result for the same code, or a
        // result with no flow pending, is refused.
        if (requestCode != this.requestCode || purchaseListener == null) {
            return false;
        }
        // This is checked before the result code, so a cancel delivered with null data ends as
        // IABHELPER_BAD_RESPONSE, not as USER_CANCELED.
        if (data == null) {
            finishPurchase(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }
        // A missing RESPONSE_CODE extra is read as OK, leaving resultCode to decide.
        int response = data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        String signature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
        // The checks run in this order, and the first match decides: cancel, then any other result
        // or a non-zero code, then missing data, then the signature, then parsing. For example,
        // RESULT_OK with RESPONSE_CODE 1 gives IABHELPER_UNKNOWN_PURCHASE_RESPONSE, not
        // USER_CANCELED.
        if (resultCode == Activity.RESULT_CANCELED) {
            finishPurchase(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled"), null);
        } else if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK) {
            finishPurchase(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Problem purchasing item"), null);
        } else if (purchaseData == null || signature == null) {
            finishPurchase(new IabResult(IABHELPER_BAD_RESPONSE, "IAB returned null purchase data"), null);
        } else if (!verifyPurchase(purchaseData, signature)) {
            finishPurchase(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + purchasingSku), null);
        } else {
            try {
                finishPurchase(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), toPurchase(purchaseData, signature));
            } catch (JSONException e) {
                finishPurchase(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data"), null);
            }
        }
        return true;
    }

    /**
     * A failed purchase still hands the listener the order it was started with, as its original JSON.
     */
    private void finishPurchase(final IabResult result, Purchase purchase) {
        // The listener is taken and cleared before posting. handleActivityResult then refuses
        // later results for this flow, and the post still calls this flow's listener even if a new
        // flow has started since.
        final OnIabPurchaseFinishedListener listener = purchaseListener;
        // When no purchase was made, one is built from the flow's sku and payload with empty
        // token, receipt and signature, so the listener is never given null.
        final Purchase info = purchase != null ? purchase : new Purchase(purchasingSku, "", purchasePayload, "", "");
        purchaseListener = null;
        endAsync(new Runnable() {
            public void run() {
                listener.onIabPurchaseFinished(result, info);
            }
        });
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        // Same pattern as queryInventoryAsync: the flag is set now, the service call runs on a new
        // thread, and the listener is posted through endAsync.
        asyncInProgress = true;
        new Thread(new Runnable() {
            public void run() {
                IabResult result;
                try {
                    // An empty token, as in the purchase finishPurchase builds for a failed flow,
                    // never reaches the service.
                    if (TextUtils.isEmpty(purchase.token)) {
                        result = new IabResult(IABHELPER_MISSING_TOKEN, "No token for sku " + purchase.sku);
                    } else {
                        // On success the service stops listing the purchase as owned, so the same
                        // product can be bought again.
                        int response = service.consumePurchase(API_VERSION, context.getPackageName(), purchase.token);
                        result = new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK
                                ? "Successful consume of sku " : "Error consuming sku ") + purchase.sku);
                    }
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming sku " + purchase.sku);
                }
                final IabResult finalResult = result;
                endAsync(new Runnable() {
                    public void run() {
                        listener.onConsumeFinished(purchase, finalResult);
                    }
                });
            }
        }).start();
    }

    private Purchase toPurchase(String purchaseData, String signature) throws JSONException {
        // optString returns an empty string for missing keys, so absent fields become empty rather
        // than null; only purchase data that is not a JSON object throws.
        JSONObject json = new JSONObject(purchaseData);
        return new Purchase(json.optString("productId"), json.optString("purchaseToken"),
                json.optString("developerPayload"), purchaseData, signature);
    }

    private boolean verifyPurchase(String signedData, String signature) {
        try {
            // The key is decoded again on every check.
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(signatureBase64, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // The signature covers the purchase data exactly as received, so it is verified on the
            // raw string before any parsing.
            verifier.update(signedData.getBytes());
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            return false;
        }
    }

    private void onMainThread(Runnable runnable) {
        // post always queues, even from the main thread, so the runnable runs after the current
        // message.
        mainHandler.post(runnable);
    }

    /** The operation under way ends on the main thread, as its listener is called. */
    private void endAsync(final Runnable callListener) {
        onMainThread(new Runnable() {
            public void run() {
                // The flag is cleared just before the listener runs, in the same message, so the
                // listener can start the next operation.
                asyncInProgress = false;
                callListener.run();
            }
        });
    }
}
