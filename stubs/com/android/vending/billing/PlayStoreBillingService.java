/*
 * Stand-in for the Play Store's side of the billing service: it sells the skus it is built with
 * and hands out the purchase screen. It never reports a purchase; the screen's activity result
 * comes from Android.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.Arrays;
import java.util.List;

public class PlayStoreBillingService extends IInAppBillingService.Stub {

    private final Context mContext;
    private final List<String> mSkus;

    public PlayStoreBillingService(Context context, String... skus) {
        mContext = context;
        mSkus = Arrays.asList(skus);
    }

    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle bundle = new Bundle();
        if (apiVersion != 3 || !"inapp".equals(type)) {
            bundle.putInt("RESPONSE_CODE", 3);
        } else if (!mSkus.contains(sku)) {
            bundle.putInt("RESPONSE_CODE", 4);
        } else {
            Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending");
            bundle.putInt("RESPONSE_CODE", 0);
            bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, screen, PendingIntent.FLAG_IMMUTABLE));
        }
        return bundle;
    }
}
