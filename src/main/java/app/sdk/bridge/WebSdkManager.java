/*
 * Links the host activity, its WebView and the payment and analytics singletons. It stores the
 * current activity and web view and adds a JsToNative object to page script under the name
 * JsToNative. init takes a JSON string with the Google Play verify key and product IDs, which
 * PaymentManager reads back through getters. Results go to the page as NativeToJs.consumeOrder and
 * NativeToJs.jpworkResult calls, always run on the UI thread. onActivityCreate must come before
 * setupWebView and any page call, because those use the stored activity.
 */
package app.sdk.bridge;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.quarolia.hfapp.R;
import com.quarolia.msheur.utils.DebugLog;
import com.quarolia.msheur.utils.DeviceInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class WebSdkManager {

    private static WebSdkManager instance;

    /**
     * Set only by onActivityCreate and replaced by each newer activity. The notify methods,
     * setupWebView and PaymentManager, through getActivity, all read it.
     */
    private Activity activity;
    private WebView webView;
    private Gson gson;

    private String verifyKey = "";
    /**
     * Starts empty and is replaced whole by init; PaymentManager reads it to choose which owned
     * purchases to send to the page.
     */
    private ArrayList<String> productIds;

    public static WebSdkManager getInstance(){
        if(null == instance){
            instance = new WebSdkManager();
        }
        return instance;
    }

    public WebSdkManager(){
        productIds = new ArrayList<String>();
        gson = new Gson();
    }

    protected void onActivityCreate(Activity activity, Bundle savedInstanceState){
        this.activity = activity;
        AnalyticsTracker.getInstance().initTracking(activity);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        PaymentManager.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    protected void initSdk(Application app){
        DeviceInfo.fetchAdvertisingId(app);
        AnalyticsTracker.getInstance().initAnalytics(app);
    }

    /**
     * The app cache goes to the stored activity's private "cache" directory and is capped at
     * 1024*1024*5 = 5,242,880 bytes, which is why onActivityCreate must have run first.
     */
    protected void setupWebView(WebView webView){
        this.webView = webView;
        webView.addJavascriptInterface(new JsToNative(), "JsToNative");

        WebSettings webSettings = webView.getSettings();
        webSettings.setDomStorageEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setAppCachePath(activity.getDir("cache", Context.MODE_PRIVATE).getPath());
        webSettings.setAppCacheMaxSize(1024*1024*5);
    }

    /**
     * Expects gpVerify and gpProduct, where gpProduct must give text that Gson reads as a list of
     * strings, such as ["p1","p2"]. verifyKey is stored first, so a missing gpProduct throws after
     * the key is set, leaves productIds unchanged and skips PaymentManager.getInstance. That call
     * creates the payment manager or retries its setup now that the key exists.
     */
    protected void init(String args){
        DebugLog.log("init is invoke " + args);
        try{
            JSONObject jsonObject = new JSONObject(args);
            verifyKey = jsonObject.optString("gpVerify");
            String productName = jsonObject.getString("gpProduct");
            productIds = gson.fromJson(productName, new TypeToken<List<String>>(){}.getType());
            PaymentManager.getInstance();

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    protected void trackEvent(String args){
        AnalyticsTracker.getInstance().trackGameEvent(activity, args);
    }

    protected void startPay(String args){
        PaymentManager.getInstance().startPay(activity, args);
    }

    /**
     * Places the JSON as-is inside a single-quoted JavaScript string passed to
     * NativeToJs.consumeOrder. Below KitKat it goes through loadUrl, because evaluateJavascript
     * starts at API 19. The value the script returns is ignored.
     */
    public void notifyConsumeOrder(final String consumeOrder){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DebugLog.log("NativeToJs.consumeOrder : " + consumeOrder);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
                {
                    webView.loadUrl("NativeToJs.consumeOrder(\'" + consumeOrder + "\')");
                }else
                {
                    webView.evaluateJavascript("NativeToJs.consumeOrder(\'" + consumeOrder + "\')", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                            handleResult(s);
                        }
                        public void handleResult(String s)
                        {
                        }
                    });
                }
            }
        });

    }

    /**
     * Passes the page's reply about a delivered order to PaymentManager, which consumes the
     * purchase only when code is 200.
     */
    public void postOfficialPay(String exInfo){
        DebugLog.log("JsToNative.postOfficialPay : " + exInfo);
        PaymentManager.getInstance().postOfficialPay(exInfo);
    }

    /**
     * Same delivery path as notifyConsumeOrder, but it carries outcome codes from
     * PaymentManager.notifyPayResult to NativeToJs.jpworkResult.
     */
    public void notifyConsumeResult(final String resultStr){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DebugLog.log("returnConsumeResult :" + resultStr);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
                {
                    webView.loadUrl("NativeToJs.jpworkResult(\'" + resultStr + "\')");
                }else
                {
                    webView.evaluateJavascript("NativeToJs.jpworkResult(\'" + resultStr + "\')", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                            handleResult(s);
                        }
                        public void handleResult(String s)
                        {
                        }
                    });
                }
            }
        });
    }

    /**
     * The exit dialog appears only once both activity and web view are set; otherwise a back press
     * does nothing here. Confirming finishes the activity and kills the process, while cancelling
     * only closes the dialog.
     */
    public void onBackPressed()
    {
        DebugLog.log("onBackPressed....");
        if (null != webView && null != activity)
        {
            AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(activity.getString(R.string.txt_warn))
            .setMessage(activity.getString(R.string.txt_exit_msg))
            .setPositiveButton(activity.getString(R.string.txt_confirm), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                   //finish并杀死进程
                    activity.finish();
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            })
            .setNegativeButton(activity.getString(R.string.txt_cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            }).create();
            dialog.show();
        }
    }

    /**
     * Finishes and kills the process like a confirmed exit, but without a dialog, on the UI
     * thread.
     */
    public void exitApp(){
        activity.runOnUiThread(new Runnable(){
            @Override
            public void run() {
                activity.finish();
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });
    }

    protected String getDeviceId(){
        return DeviceInfo.getDeviceInfoJson(activity);
    }

    /**
     * Empty until init reads gpVerify; PaymentManager.initGooglePlay skips setup while it is
     * empty.
     */
    public String getVerifyKey(){
        return verifyKey;
    }
    public ArrayList<String> getProductIds(){
        return productIds;
    }
    public Activity getActivity(){
        return activity;
    }
}
