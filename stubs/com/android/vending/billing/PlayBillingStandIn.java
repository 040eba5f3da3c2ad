// Stand-in for Google Play's in-app billing service (a billing service): it keeps owned purchases
// in memory and signs the purchase data it issues with its private key. It answers unpaid (user
// cancelled) until a test's own call to setPaying(true).
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class PlayBillingStandIn extends IInAppBillingService.Stub {
    private static final String TAG = "PlayBilling";
    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_ERROR = 6;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    private final Context context;
    private final PrivateKey privateKey;
    private final Map<String, String[]> owned = new LinkedHashMap<>();
    private boolean paying = false;
    private int orders = 0;

    public PlayBillingStandIn(Context context, PrivateKey privateKey) {
        this.context = context;
        this.privateKey = privateKey;
    }

    public void setPaying(boolean paying) {
        this.paying = paying;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Only inapp is reported as supported; the Play service also answers OK for subs where
        // subscriptions are available.
        return apiVersion >= 3 && "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle bundle = new Bundle();
        if (!paying) {
            Log.i(TAG, "getBuyIntent " + sku + ": not paid");
            bundle.putInt("RESPONSE_CODE", RESULT_USER_CANCELED);
            return bundle;
        }
        try {
            String token = UUID.randomUUID().toString();
            String data = new JSONObject()
                    .put("orderId", "GPA.0000-" + (++orders))
                    .put("packageName", packageName)
                    .put("productId", sku)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0)
                    .put("developerPayload", developerPayload)
                    .put("purchaseToken", token)
                    .toString();
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(privateKey);
            signer.update(data.getBytes());
            String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
            // The purchase is owned as soon as the buy intent is made, before any purchase screen;
            // the Play service records it only after the user completes the flow.
            owned.put(token, new String[]{sku, data, signature});
            Log.i(TAG, "getBuyIntent " + sku + ": paid " + data);

            // The PendingIntent carries the result extras directly instead of opening Play's
            // purchase screen.
            Intent result = new Intent("com.android.vending.billing.PURCHASE");
            result.putExtra("RESPONSE_CODE", RESULT_OK);
            result.putExtra("INAPP_PURCHASE_DATA", data);
            result.putExtra("INAPP_DATA_SIGNATURE", signature);
            bundle.putInt("RESPONSE_CODE", RESULT_OK);
            bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, orders, result, PendingIntent.FLAG_IMMUTABLE));
        } catch (JSONException | GeneralSecurityException e) {
            bundle.putInt("RESPONSE_CODE", RESULT_ERROR);
        }
        return bundle;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (String[] purchase : owned.values()) {
            skus.add(purchase[0]);
            data.add(purchase[1]);
            signatures.add(purchase[2]);
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", RESULT_OK);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        String[] purchase = owned.remove(purchaseToken);
        Log.i(TAG, "consumePurchase " + purchaseToken + (purchase == null ? ": not owned" : ": consumed " + purchase[0]));
        return purchase == null ? RESULT_ITEM_NOT_OWNED : RESULT_OK;
    }
}
