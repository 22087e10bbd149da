/*
 * Keeps one shared connection to Google Play's billing service and turns purchase-screen answers
 * into pay results. initSDK records the plugin to report for and binds the service. Once Android
 * connects, it reports 5 "init success" or 6 "init failed" through the callback, while a
 * disconnect only clears the inited flag. onActivityResult maps the screen's answer to
 * IAPWrapper.onPayResult codes for the recorded plugin, so initSDK has to run first or results go
 * out with a null plugin.
 */
package com.elravik.framework;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

import java.util.Hashtable;

/**
 * IAPOnlineGoogle's connection to Google Play's billing service.
 */
public class GoogleWrapper {

    private static final String SDK_VERSION = "3";
    private static final String PLUGIN_VERSION = "2.0.1_" + SDK_VERSION;
    private static final String PLUGIN_ID = "389";
    /**
     * The purchase screen must be started with this request code; onActivityResult ignores every
     * other code, and the tests answer with this same 14386.
     */
    static final int PURCHASE_REQUEST_CODE = 14386;

    private static GoogleWrapper sInstance = null;

    public IInAppBillingService GP_Service = null;
    private boolean isInited = false;
    private InterfaceIAP mIAP = null;

    public static synchronized GoogleWrapper getInstance() {
        if (sInstance == null) {
            sInstance = new GoogleWrapper();
        }
        return sInstance;
    }

    public boolean isInited() {
        return isInited;
    }

    public String getSDKVersion() {
        return SDK_VERSION;
    }

    public String getPluginVersion() {
        return PLUGIN_VERSION;
    }

    public String getPluginId() {
        return PLUGIN_ID;
    }

    /**
     * Binds the billing service; the outcome goes to the callback once it connects. Returns false
     * when the bind is refused.
     */
    public boolean initSDK(Activity activity, Hashtable<String, String> cpInfo, final ILoginCallback callback, InterfaceIAP iap) {
        mIAP = iap;
        // Cleared before binding, so a repeated init reads as not inited until the new connection
        // arrives.
        isInited = false;
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        // When bindService returns false the connection is never called, so the callback gets no
        // answer and the caller has only this return value.
        return activity.bindService(intent, new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder service) {
                GP_Service = IInAppBillingService.Stub.asInterface(service);
                if (GP_Service == null) {
                    callback.onFailed(6, "init failed");
                } else {
                    isInited = true;
                    callback.onSuccessed(5, "init success");
                }
            }

            public void onServiceDisconnected(ComponentName name) {
                isInited = false;
            }
        }, Context.BIND_AUTO_CREATE);
    }

    /**
     * To be called from the host Activity's onActivityResult.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != PURCHASE_REQUEST_CODE) {
            return;
        }
        // getIntExtra falls back to -1, so RESULT_OK without extras, or with RESPONSE_CODE 1,
        // gives 1 "pay fail"; RESULT_CANCELED gives 2 whatever data holds.
        if (resultCode == Activity.RESULT_OK && data != null && data.getIntExtra("RESPONSE_CODE", -1) == 0) {
            IAPWrapper.onPayResult(mIAP, 0, "pay success");
        } else if (resultCode == Activity.RESULT_CANCELED) {
            IAPWrapper.onPayResult(mIAP, 2, "pay cancel");
        } else {
            IAPWrapper.onPayResult(mIAP, 1, "pay fail");
        }
    }
}
