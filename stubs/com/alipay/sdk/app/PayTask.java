/*
 * Stand-in for Alipay's SDK PayTask, a billing service that is not rebuilt here. It takes no payment:
 * every pay() answers unpaid, "6001" (the user backed out), unless a test's own call has set
 * another status.
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

    private static volatile String sResultStatus = "6001";

    /** For tests only. */
    public static void setResultStatus(String resultStatus) {
        sResultStatus = resultStatus;
    }

    public PayTask(Activity activity) {
    }

    /**
     * Alipay's pay() blocks while its screen is shown. This returns at once.
     */
    public String pay(String orderInfo, boolean showLoading) {
        return "resultStatus={" + sResultStatus + "};memo={};result={" + orderInfo + "}";
    }
}
