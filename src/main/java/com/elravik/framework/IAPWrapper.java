/*
 * Static helpers the payment plugins share: one listener slot for pay results, the order form
 * built from product info, the notify URL taken from the params, and the order request to the pay
 * server. Product info goes through getOrderInfo into getPayOrderId, whose answer reaches the
 * SdkHttpListener on a worker thread. Plugins report outcomes through onPayResult, which forwards
 * them to the listener set last.
 */
package com.elravik.framework;

import android.content.Context;

import com.elravik.Util.SdkHttpListener;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Map;

public class IAPWrapper {

    public interface PayResultListener {
        void onPayResult(InterfaceIAP plugin, int code, String msg);
    }

    /**
     * A single slot: each set replaces the last, and while it is null onPayResult drops results.
     */
    private static PayResultListener sListener = null;

    public static void setPayResultListener(PayResultListener listener) {
        sListener = listener;
    }

    public static void onPayResult(InterfaceIAP plugin, int code, String msg) {
        if (sListener != null) {
            sListener.onPayResult(plugin, code, msg);
        }
    }

    public static Hashtable<String, String> getOrderInfo(Hashtable<String, String> productInfo, String userID) {
        String productId = productInfo.get("Product_Id");
        String productName = productInfo.get("Product_Name");
        String productPrice = productInfo.get("Product_Price");
        // Hashtable refuses null values, so a missing user id, product id, name or price returns
        // null here instead of throwing at put.
        if (userID == null || productId == null || productName == null || productPrice == null) {
            return null;
        }
        String productCount = productInfo.get("Product_Count");
        Hashtable<String, String> orderInfo = new Hashtable<String, String>();
        orderInfo.put("user_id", userID);
        orderInfo.put("product_id", productId);
        orderInfo.put("product_name", productName);
        orderInfo.put("product_price", productPrice);
        // Example: Product_Id gold_100, Product_Name gold_100, Product_Price 1.00 and user role_1
        // give user_id role_1, product_id gold_100, product_name gold_100, product_price 1.00 and
        // product_count 1.
        orderInfo.put("product_count", productCount == null ? "1" : productCount);
        return orderInfo;
    }

    public static String replaceNotifyURL(Class<?> cls, String url) {
        // The key is the caller's simple class name plus "_notify_url", so IAPOnlineAlipay reads
        // IAPOnlineAlipay_notify_url; without that param the given url is kept.
        String paramUrl = PluginHelper.getParamsInfo().get(cls.getSimpleName() + "_notify_url");
        return paramUrl == null ? url : paramUrl;
    }

    /**
     * POSTs the order info to the "order_url" param on a new thread; HTTP 200 hands the body to
     * onResponse, anything else calls onError.
     */
    public static void getPayOrderId(Context context, final Hashtable<String, String> orderInfo, final SdkHttpListener listener) {
        new Thread(new Runnable() {
            public void run() {
                String response = null;
                try {
                    StringBuilder form = new StringBuilder();
                    // Hashtable order is unspecified, so fields come in no fixed order; URLEncoder
                    // turns spaces into '+' and escapes '&' and '=' inside values.
                    for (Map.Entry<String, String> entry : orderInfo.entrySet()) {
                        form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                                .append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                    }
                    // An unset order_url gives new URL(null), which throws MalformedURLException;
                    // like a refused connection, it lands in the catch and ends in onError.
                    HttpURLConnection conn = (HttpURLConnection) new URL(PluginHelper.getParamsInfo().get("order_url")).openConnection();
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    OutputStream out = conn.getOutputStream();
                    out.write(form.toString().getBytes("UTF-8"));
                    out.close();
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStream in = conn.getInputStream();
                        response = new String(in.readAllBytes(), "UTF-8");
                        in.close();
                    }
                } catch (Exception e) {
                    PluginHelper.LogE("IAPWrapper", "getPayOrderId error", e);
                }
                // Exactly one of onError and onResponse runs per call; a non-200 status also
                // leaves response null.
                if (response == null) {
                    listener.onError();
                } else {
                    listener.onResponse(response);
                }
            }
        }).start();
    }
}
