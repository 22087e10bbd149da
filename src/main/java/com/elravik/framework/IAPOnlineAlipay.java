/*
 * Runs an in-app purchase through the Alipay SDK behind the InterfaceIAP plugin contract. The
 * constructor posts an init step to the main thread that sets isInited and reports code 5.
 * payForProduct then checks that flag and network reachability on the main thread, asks the server
 * for an order through IAPWrapper.getPayOrderId, and hands the returned prepay string to PayTask
 * on a new worker thread. Every outcome, including failures at any stage, leaves through payResult
 * to IAPWrapper.onPayResult with this instance as the source, and the server callback stores the
 * order ids that getOrderId later returns.
 */
package com.elravik.framework;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;
import com.elravik.Util.SdkHttpListener;

import java.lang.reflect.Method;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class IAPOnlineAlipay implements InterfaceIAP {

	private static final String LOG_TAG = "IAPOnlineAlipay";
    /**
     * Returned by getPluginId and written into each order request as plugin_id.
     */
    private static final String PLUGIN_ID = "388";
    private static final String PLUGIN_VERSION = "2.0.1_15.1.3";
    private static final int PAYRESULT_EXIT = 30001;
    private static final String SDK_VERSION = "15.1.3";

    /**
     * Passed through IAPWrapper.replaceNotifyURL with this class before it goes into the order
     * request as notify_url.
     */
    private String notifyUrl = "NOTIFY_URL_VALUE";

    private Context mContext = null;
    /**
     * Always this instance; used as the source in result callbacks and as the class key for notify
     * URL replacement.
     */
    private InterfaceIAP mAdapter = null;

    private boolean mDebug = false;
    /**
     * Set only inside the main-thread runnable posted by the constructor, so payForProduct reports
     * code 1 until that runnable has run.
     */
    private boolean isInited = false;
    /**
     * Null until the first server response with status ok, then overwritten by each later one.
     */
    private String mOrderId = null;
    private String mChannelProductId = null;

    public IAPOnlineAlipay(Context context) {
    	
        mContext = context;
        mAdapter = this;
        mDebug = PluginHelper.getDebugModeStatus();
        configDeveloperInfo(PluginHelper.getParamsInfo());
    }

    /*
     * 在主线程标记初始化完成，并回调初始化成功。
     */
    private void configDeveloperInfo(Hashtable<String, String> cpInfo) {

        LogD("configDeveloperInfo("+cpInfo.toString()+")invoked!");

        // Init success goes out on the same payResult channel as payment results, distinguished by
        // code 5.
        PluginWrapper.runOnMainThread(new Runnable() {
			public void run() {


		        isInited = true;
		    	payResult(5, "init success");
		    }
        });
    }


    /*
     * 进行支付
     */
  
    public void payForProduct(final Hashtable<String, String> info) {
    	LogD("payForProduct("+info.toString()+")invoked!");
        // The caller's table is used as is, not copied, so later changes by the caller are seen.
        PluginWrapper.runOnMainThread(new Runnable() {
			public void run() {
                // Checks run in order, so an uninitialised plugin reports code 1 even when the
                // network is also down.
                if (!isInited) {
                	payResult(1, "init fail");
                } else if (!PluginHelper.networkReachable(mContext)) {
                	payResult(3, "Network not available!");
                } else {
                	getPayOrderId(info);
                }
			}
        });
    }

    public String getOrderId(){
    	LogD("getPluginVersion() invoked!");
    	return mOrderId;
    }

    /**
     * 判断当前插件是否支持某个功能接口
     *
     * @param funcName 功能接口名称
     * @return 接口是否存在。false表示不存在，true表示存在。
     */

    public boolean isFunctionSupported(String funcName){
    	LogD("isFunctionSupported("+funcName+") invoked!");
    	 // getMethods lists public methods, inherited ones included, and only names are compared,
    	 // so any overload or inherited public name also yields true.
    	 Method[] methods = IAPOnlineAlipay.class.getMethods();
         for (int i = 0; i < methods.length; i++) {
             if (methods[i].getName().equals(funcName)) {
                 return true;
             }
         }
		 return false;
    }

    public void setDebugMode(boolean debug) {
    	LogD("setDebugMode("+debug+") invoked! it is not used.");
    }

    public String getPluginId()
    {
    	LogD("getPluginVersion() invoked!");
        return PLUGIN_ID;
    }

    public String getPluginVersion()
    {
    	LogD("getPluginVersion() invoked!");
        return PLUGIN_VERSION;
    }

    public String getSDKVersion() {
    	LogD("getSDKVersion() invoked!");
        return SDK_VERSION;
    }

    /**
     *	网游向应用商申请订单号
     */
    private void getPayOrderId(final Hashtable<String, String> productInfo) {

    	String userID = productInfo.get("Role_Id");
    	// A null order table ends the flow with code 4 and sends no request; a missing Role_Id is
    	// passed on as null.
    	final Hashtable<String, String> orderInfo = IAPWrapper.getOrderInfo(productInfo, userID);
    	if(orderInfo == null) {
            payResult(4, "something is null");
    		return;
    	}
    	
    	orderInfo.put("plugin_id", getPluginId());
    	orderInfo.put("notify_url", IAPWrapper.replaceNotifyURL(mAdapter.getClass(), notifyUrl));
    	// Product_Desc wins when present; for a product with only Product_Name "Gems",
    	// product_desc becomes "Gems".
    	orderInfo.put("product_desc", productInfo.get("Product_Desc") == null ? productInfo.get("Product_Name"): productInfo.get("Product_Desc"));

    	LogD("orderInfo:" + orderInfo.toString());
    	IAPWrapper.getPayOrderId(mContext, orderInfo, new SdkHttpListener(){

    		public void onResponse(String response) {

    			LogD(response);
    			try {
    				JSONObject jsonObject = new JSONObject(response);
    				String status = jsonObject.getString("status");
    				// Expects status "ok" with data holding order_id, channel_product_id and
    				// order_expand; any missing key throws JSONException and ends with code 1.
    				if(null != status && status.equals("ok")) {
    					JSONObject dataJsonObj = jsonObject.getJSONObject("data");
    					// The order ids are stored before order_expand is checked, so they remain
    					// set even when prepay then fails.
    					mOrderId = dataJsonObj.getString("order_id");
    					mChannelProductId = dataJsonObj.getString("channel_product_id");

    					JSONObject expandJson = dataJsonObj.getJSONObject("order_expand");
    					if ("ok".equals(expandJson.get("status"))) {
    		            	payInSDK(expandJson.getString("result"));
    					} else {
    			            payResult(1, "prepay fail");
    					}
        	        } else
        	        {
        	            // The raw response body becomes the failure message.
        	            payResult(1, response);
        	        }
    				
    			} catch (JSONException e) {
    				LogE("getPayOrderId response error", e);
        			payResult(1, "getPayOrderId onResponse error");
    			}
    			

    		}

    		public void onError() {
    			payResult(3, "onError");
    		}
    	});
    }

    /**
     * 支付操作
     * @param order
     */
    private void payInSDK(final String order){
        try {
            // This catch covers only posting the runnable; exceptions thrown later inside
            // payWithAlipay are not caught here.
            PluginWrapper.runOnMainThread(new Runnable() {
                public void run() {
                	LogD("###order:" + order);
                	payWithAlipay(order);
                }
            });
        } catch (Exception e) {
        	LogE("payInSDK error", e);
            payResult(1, "payInSDK error");
        }
    }
    
    private void payWithAlipay(final String orderInfo)
    {
        Runnable payRunnable = new Runnable() {

    		public void run() {
    			// 构造PayTask 对象
    			PayTask alipay = new PayTask((Activity)mContext);
    			// 调用支付接口，获取支付结果
    			String result = alipay.pay(orderInfo, true);
    			LogD(result);
    			PayResult payResult = new PayResult(result);
    			String resultInfo = payResult.getResult();
    			String resultStatus = payResult.getResultStatus();
    			// 判断resultStatus 为“9000”则代表支付成功
    			if (TextUtils.equals(resultStatus, "9000")) {
    				LogD("支付宝支付成功");
    				LogD("resultInfo:" + resultInfo);
    				// Result callbacks from this runnable run on the worker thread, not the main
    				// thread.
    				payResult(0, "pay success");
    			} else {
    				// "6001" 代表支付取消，"8000" 代表支付结果确认中，其余代表支付失败
    				if (TextUtils.equals(resultStatus, "6001")) {
    					LogD("支付宝支付取消");  
    					payResult(2, "pay cancel");
    				}else if (TextUtils.equals(resultStatus, "8000")) {
    					LogD("支付宝支付结果确认中");
    					// Pending confirmation shares code 0 with success and differs only by its
    					// message.
    					payResult(0, "need confirm");
    				} else {
    					LogD("支付宝支付失败");  
    					payResult(1, "pay fail");
    				}
    			}
    		}
    	};
    	// 异步调用
    	Thread payThread = new Thread(payRunnable);
    	payThread.start();
    }

    /**
     * Single exit for every result and for the init notice; IAPWrapper decides where it is
     * delivered.
     */
    public void payResult(int ret, String msg){
    	LogD("payResult( " + ret + ", " + msg + ") invoked!");
    	IAPWrapper.onPayResult(mAdapter, ret, msg);
    }

    protected void LogE(String msg, Exception e) {
        if (e == null) {
            PluginHelper.LogE(LOG_TAG, msg);
        } else {
            PluginHelper.LogE(LOG_TAG, msg, e);
        }
    }

    protected void LogD(String msg) {
    	try
    	{
    		PluginHelper.LogD(LOG_TAG, msg);
    	}catch(Exception e)
    	{
    		// A failure while logging is routed to the error log instead of propagating.
    		LogE("LogD error",e);
    	}
    	
    }
}
