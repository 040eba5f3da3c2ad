/*
 * Runs Google Play in-app purchases through an IabHelper for the web page and reports every
 * outcome back through WebSdkManager. Setup needs the verify key and activity already stored in
 * WebSdkManager; a successful setup sets gpReady and queries owned purchases. Each purchase,
 * whether new from startPay or found in inventory, is packed into JSON and sent to the page with
 * notifyConsumeOrder. The page answers through postOfficialPay, which consumes the purchase, and
 * consumeFinishedListener reports the final code. Every async IabHelper call first checks
 * isAsyncInProgress, and a busy helper leads to code 2002 or a delayed retry.
 */
package app.sdk.bridge;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import com.google.gson.Gson;
import com.quarolia.msheur.helper.iab.IabHelper;
import com.quarolia.msheur.helper.iab.IabResult;
import com.quarolia.msheur.helper.iab.Inventory;
import com.quarolia.msheur.helper.iab.Purchase;
import com.quarolia.msheur.utils.DebugLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class PaymentManager {

    private static PaymentManager instance;
    private IabHelper iabHelper;
    /**
     * Passed to launchPurchaseFlow, so the purchase screen's result returns to onActivityResult
     * carrying this code.
     */
    private int requestCode = 10001;
    /**
     * Becomes true only in the successful setup callback; until then startPay answers with code
     * 2110.
     */
    private boolean gpReady = false;
    private Gson gson;
    /**
     * Created on the thread that builds the singleton, which therefore needs a Looper;
     * postOfficialPay posts its retries through it.
     */
    private Handler handler = new Handler();

    /**
     * On later calls it retries initGooglePlay while iabHelper is still null, for example after a
     * failed setup or before a verify key arrived. WebSdkManager.init calls this after storing the
     * key so that setup can start.
     */
    public static PaymentManager getInstance(){
        if(instance == null){
            instance = new PaymentManager();
        } else if(null == instance.iabHelper) {
            instance.initGooglePlay();
        }
        return instance;
    }

    public PaymentManager()
    {
        gson = new Gson();
        initGooglePlay();
    }

    public void initGooglePlay()
    {
        try{
            // The key is the gpVerify value stored by WebSdkManager.init. With an empty key no
            // helper is created, and iabHelper stays null until a later getInstance call retries.
            String key = WebSdkManager.getInstance().getVerifyKey();
            DebugLog.log("google play key=======================" + key);
            if(key!=null && !key.equals(""))
            {
                // 1 初始化支付
                iabHelper = new IabHelper(WebSdkManager.getInstance().getActivity(), key); //添加公鑰
                // Setup finishes asynchronously. On failure iabHelper is nulled so that the next
                // getInstance retries. On success the inventory query looks for purchases the user
                // already owns.
                iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                    public void onIabSetupFinished(IabResult result) {
                        if (!result.isSuccess()) {
                            DebugLog.log("gp init fail : " + result.getMessage());
                            iabHelper = null;
                        } else {
                            gpReady = true;
                            if(!iabHelper.isAsyncInProgress()){
                                iabHelper.queryInventoryAsync(inventoryListener);
                            }

                        }
                    }
                });
            }

        }catch (Exception e){
            e.printStackTrace();
        }

    }


    /**
     * Runs when the Play purchase screen returns. Failure sends code 2003 with fields read from
     * the purchase's original JSON. Success sends the order fields plus the URI-encoded receipt,
     * signature and whole Purchase to the page, without consuming it here. If purchase is null,
     * getOriginalJson throws, the catch prints the exception and nothing is sent.
     */
    IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener(){
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            DebugLog.log(" OnIabPurchaseFinishedListener purchase " + purchase);
            DebugLog.log(" OnIabPurchaseFinishedListener result.isFailure()" + result.isFailure());
            try{
                JSONObject sdkDeveloperInfo = new JSONObject(purchase.getOriginalJson());
                if(result.isFailure()){
                    notifyPayResult(2003, "OnIabPurchaseFinishedListener result.isFailure",sdkDeveloperInfo.optString("transactionId"),sdkDeveloperInfo.optString("money"),sdkDeveloperInfo.optString("currency"),sdkDeveloperInfo.optString("channel"));
                }else{
                    Map<String,String> payDeveloperMap = new HashMap<String, String>();
                    payDeveloperMap.put("transactionId",sdkDeveloperInfo.optString("transactionId"));
                    payDeveloperMap.put("channel",sdkDeveloperInfo.optString("channel"));
                    payDeveloperMap.put("currency",sdkDeveloperInfo.optString("currency"));
                    payDeveloperMap.put("money",sdkDeveloperInfo.optString("money"));
                    payDeveloperMap.put("receipt", Uri.encode(purchase.getReceipt()));
                    payDeveloperMap.put("signature", Uri.encode(purchase.getSignature()));
                    // exInfo is what postOfficialPay later decodes back into a Purchase, so
                    // Purchase must round-trip through Gson.
                    payDeveloperMap.put("exInfo", Uri.encode(gson.toJson(purchase)));
                    // This serialize-and-parse of the same Purchase only feeds the two log lines
                    // below.
                    String payDeveloperInfoStr = gson.toJson(purchase);
                    Purchase jsonTest = gson.fromJson(payDeveloperInfoStr, Purchase.class);
                    DebugLog.log("testssss:"+payDeveloperInfoStr);
                    DebugLog.log("tesssss:"+jsonTest.getOriginalJson());
                    WebSdkManager.getInstance().notifyConsumeOrder(gson.toJson(payDeveloperMap));
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    };

    /**
     * Last step of every consume: the page gets 200 on success or 2005 on failure, with the result
     * message and the order fields from the purchase's original JSON.
     */
    IabHelper.OnConsumeFinishedListener consumeFinishedListener = new IabHelper.OnConsumeFinishedListener(){
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            DebugLog.log(" OnConsumeFinishedListener purchase" + purchase);
            DebugLog.log(" OnConsumeFinishedListener result.isSuccess()" + result.isSuccess());
            try{
                JSONObject sdkDeveloperInfo = new JSONObject(purchase.getOriginalJson());
                notifyPayResult(result.isFailure() ? 2005 : 200, result.getMessage(),sdkDeveloperInfo.optString("transactionId"),sdkDeveloperInfo.optString("money"),sdkDeveloperInfo.optString("currency"),sdkDeveloperInfo.optString("channel"));
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    };

    /**
     * Runs after a successful setup. A failed query sends 2001 with empty fields. Otherwise each
     * product ID from WebSdkManager.init that has an owned purchase is sent to the page exactly
     * like a fresh purchase, so the page can finish it through postOfficialPay.
     */
    IabHelper.OnQueryInventoryFinishedListener inventoryListener = new IabHelper.OnQueryInventoryFinishedListener(){

        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            DebugLog.log("Query inventory result.isFailure()" + result.isFailure());
            if(result.isFailure())
            {
                notifyPayResult(2001, "Query inventory result.isFailure","","","","");
            }
            else
            {
                DebugLog.log("Query inventory was successful. === " + inventory);
                List<String> productIdList = WebSdkManager.getInstance().getProductIds();
                // 2 获取订单
                if(productIdList == null || productIdList.size() == 0)
                {
                    // A missing or empty gpProduct list means no owned purchase is checked.
                    DebugLog.log("google init pruduct list is null");
                    return;
                }

                for(String productName : productIdList){
                    Purchase premiumPurchase = inventory.getPurchase(productName);
                    DebugLog.log("premiumPurchase end === " + premiumPurchase);
                    String transactionId = "";
                    String money = "";
                    String currency = "";
                    String channel = "";
                    if(premiumPurchase != null ){
                        try{
                            JSONObject sdkDeveloperInfo = new JSONObject(premiumPurchase.getOriginalJson());
                            transactionId = sdkDeveloperInfo.optString("transactionId");
                            money = sdkDeveloperInfo.optString("money");
                            currency = sdkDeveloperInfo.optString("currency");
                            channel = sdkDeveloperInfo.optString("channel");
                            Map<String,String> payDeveloperMap = new HashMap<String, String>();
                            payDeveloperMap.put("transactionId",transactionId);
                            payDeveloperMap.put("channel",channel);
                            payDeveloperMap.put("currency",currency);
                            payDeveloperMap.put("money",money);
                            payDeveloperMap.put("receipt", Uri.encode(premiumPurchase.getReceipt()));
                            payDeveloperMap.put("signature", Uri.encode(premiumPurchase.getSignature()));
                            payDeveloperMap.put("exInfo", Uri.encode(gson.toJson(premiumPurchase)));
                            WebSdkManager.getInstance().notifyConsumeOrder(gson.toJson(payDeveloperMap));
                        }catch (Exception e){
                            if(!iabHelper.isAsyncInProgress()){
                                iabHelper.consumeAsync(premiumPurchase, consumeFinishedListener);
                            }else{
                                notifyPayResult(2002, "iabHelper more thread operate",transactionId,money,currency,channel);
                            }
                            e.printStackTrace();
                        }
                    }
                }

            }
        }
    };

    /**
     * Expects JSON with transactionId, productName, money, currency and channel; a missing field
     * becomes "". Invalid JSON answers 2006, and a call before setup succeeds answers 2110.
     * Otherwise the order fields go into a JSON payload attached to the purchase flow. The result
     * arrives later through onActivityResult and purchaseFinishedListener.
     */
    public void startPay(final Activity activity, String jsonInfo){
        DebugLog.log("start pay : " + jsonInfo);
        JSONObject sdkDeveloperInfo = new JSONObject();
        String transactionId = "";
        String money = "";
        String currency = "";
        String channel = "";
        String productId;
        try{
            JSONObject jsonObject = new JSONObject(jsonInfo);
            transactionId = jsonObject.optString("transactionId");
            productId = jsonObject.optString("productName");
            money = jsonObject.optString("money");
            currency = jsonObject.optString("currency");
            channel = jsonObject.optString("channel");

            if(!gpReady){
                notifyPayResult(2110, "official pay is not init",transactionId,money,currency,channel);
                return;
            }else
            {
                sdkDeveloperInfo.put("transactionId",transactionId);
                sdkDeveloperInfo.put("channel",channel);
                sdkDeveloperInfo.put("currency",currency);
                sdkDeveloperInfo.put("money",money);
            }

        }catch (Exception e){
            e.printStackTrace();
            notifyPayResult(2006, "js json is invalid : " + jsonInfo,transactionId,money,currency,channel);
            return;
        }

        if(!iabHelper.isAsyncInProgress()){
            iabHelper.launchPurchaseFlow(activity, productId, requestCode, purchaseFinishedListener, sdkDeveloperInfo.toString());
        }else{
            notifyPayResult(2002, "iabHelper more thread operate",transactionId,money,currency,channel);
        }
    }

    /**
     * 转载订单信息
     * @param exInfo
     */
    public void postOfficialPay(final String exInfo){
        // Expects the page's reply, for example {"code":200,"exInfo":"..."}. Only code 200 with an
        // exInfo leads to consuming; any other reply is dropped. exInfo is URI-decoded and parsed
        // back into the Purchase that the purchase or inventory listener encoded. Nothing happens
        // while iabHelper is null.
        DebugLog.log("postOfficialPay : " + exInfo);
        if(iabHelper != null){
            try {
                JSONObject jsonExInfo = new JSONObject(exInfo);
                if(jsonExInfo.has("exInfo")){
                    int code = jsonExInfo.optInt("code");
                    if(code == 200){
                        String exInfoStr = jsonExInfo.optString("exInfo");
                        Purchase purchase = gson.fromJson(Uri.decode(exInfoStr), Purchase.class);
                        DebugLog.log("postOfficialPay 1111: ");
                        if(!iabHelper.isAsyncInProgress()){
                            DebugLog.log("postOfficialPay 22222: ");
                            iabHelper.consumeAsync(purchase, consumeFinishedListener);
                        }else{
                            DebugLog.log("postOfficialPay 33333: ");
                            // While another async operation is running, the same reply is retried
                            // every 800 ms until the helper is free, with no retry limit.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    postOfficialPay(exInfo);
                                }
                            },800);
                        }
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Every outcome reaches the page as one JSON object with code, error_msg, transactionId,
     * money, currency and channel, delivered on the UI thread.
     */
    private void notifyPayResult(int code, String errorMsg, String transactionId, String money,String currency,String channel){
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("code", code);
        result.put("error_msg", errorMsg);
        result.put("transactionId", transactionId);
        result.put("money", money);
        result.put("currency", currency);
        result.put("channel", channel);
        WebSdkManager.getInstance().notifyConsumeResult(gson.toJson(result));
    }

    /**
     * Forwarded from the host activity through SdkFacade and WebSdkManager; ignored while
     * iabHelper is null.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent){
        if(null != iabHelper){
            iabHelper.handleActivityResult(requestCode, resultCode, intent);
        }
    }
}
