/*
 * Runs an in-app purchase through Google Play billing behind the InterfaceIAP plugin contract,
 * with GoogleWrapper holding the SDK state and the billing service. The constructor posts initSDK
 * to the main thread, and its callback reports through payResult. payForProduct checks on the main
 * thread that GoogleWrapper is inited and the network is reachable, requests an order from the
 * server through IAPWrapper, stores order_id and channel_product_id, then asks the billing service
 * for a buy intent and launches it. The purchase outcome returns to the Activity under
 * GoogleWrapper.PURCHASE_REQUEST_CODE; only setup and launch failures are reported from here.
 */
package com.elravik.framework;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;

import com.elravik.Util.SdkHttpListener;

import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class IAPOnlineGoogle implements InterfaceIAP{

	private static final String LOG_TAG = "IAPOnlineGoogle"; 
	private Activity mActivity = null;
	private InterfaceIAP mIAPOnline = null;
    private String mOrderId = "";
    /**
     * Used only by getNotifyURL; it is not put into the order request here.
     */
    public String notifyUrl = "http://pay.example/v5/GoogleplayPayNotice/payNotice/";
    /**
     * Empty until the first server response with status ok; sent to Play billing as the product
     * id.
     */
    private String mChannelProductId = "";
	
	public IAPOnlineGoogle(Context context) {
		// The context must be an Activity; it is needed to launch the purchase screen.
		mActivity = (Activity)context;
		mIAPOnline = this;
		
		configDeveloperInfo(PluginHelper.getParamsInfo());
	}
	
	private void configDeveloperInfo(Hashtable<String, String> cpInfo) {
		PluginWrapper.runOnMainThread(new Runnable() {
			public void run() {
				// Both callback paths forward whatever code and message GoogleWrapper supplies.
				ILoginCallback initCallback = new ILoginCallback()
				{
				  public void onFailed(int ret, String msg)
				  {
					  payResult(ret, msg);
				  }
				  public void onSuccessed(int ret, String msg)
				  {
					  payResult(ret, msg);
				  }
				};
				
				// A true return leaves reporting to the callback; only a false return reports code
				// 6 here.
				if(GoogleWrapper.getInstance().initSDK(mActivity, cpInfo, initCallback, mIAPOnline)) {
					return;
				} else {
					payResult(6, "initSDK return false!");
				}
				return;
			}
		});
    }
	
	
	public void payForProduct(Hashtable<String, String> cpInfo) {
		LogD("payForProduct: " + cpInfo.toString());
		
		PluginWrapper.runOnMainThread(new Runnable() {
			public void run() {
				// Readiness comes from GoogleWrapper, not from a flag in this class.
				if(!GoogleWrapper.getInstance().isInited()) {
					payResult(1, "inited failed!");
				} else if(!PluginHelper.networkReachable(mActivity)) {
					payResult(3, "Network not available!");
				} else {
					addPayment(cpInfo);
				}
				return;
			}
		});
	}

	private void addPayment(Hashtable<String, String> info) {
    	String userID = info.get("Role_Id");
    	// A null order table ends the flow with code 1 and sends no request.
    	final Hashtable<String, String> orderInfo = IAPWrapper.getOrderInfo(info, userID);
    	if(orderInfo == null) {
    		payResult(1, "getOrderInfo error");
    		return;
    	}
    	// Only plugin_id is added to what IAPWrapper built.
    	orderInfo.put("plugin_id", getPluginId());

    	LogD("orderInfo:" + orderInfo.toString());
    	IAPWrapper.getPayOrderId(mActivity, orderInfo, new SdkHttpListener(){

    		public void onResponse(String response) {

    			LogD(response);
    			try {
    				JSONObject jsonObject = new JSONObject(response);
    				String status = jsonObject.getString("status");
    				if(null != status && status.equals("ok")) {
    					JSONObject dataJsonObj = jsonObject.getJSONObject("data");
    					// Both fields are written before payInSDK posts its runnable, which reads
    					// them instead of the table it is passed.
    					mOrderId = dataJsonObj.getString("order_id");
    					mChannelProductId = dataJsonObj.getString("channel_product_id");
    					payInSDK(info);
        	        } else
        	        {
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
	
	private void payInSDK(Hashtable<String, String> productInfo) {

        try {
			
			LogD("pay params:" + mChannelProductId);
            PluginWrapper.runOnMainThread(new Runnable() {
                public void run() {
				try {
					// Play billing getBuyIntent takes API version 3, package, product id, type
					// "inapp" and a developer payload; the order id travels as that payload.
					Bundle buyIntentBundle = GoogleWrapper.getInstance().GP_Service.getBuyIntent(3, mActivity.getPackageName(),
							mChannelProductId, "inapp", mOrderId);
					
					LogD("buyIntentBundle: " + buyIntentBundle.toString());
					
					// Code 0 launches the purchase; codes 1 to 7 each map to payResult code 1 with
					// a fixed message, and any other value gives an empty message.
					int response = buyIntentBundle.getInt("RESPONSE_CODE");
					LogD("response: " + response);
	                switch (response) {
	                    case 0:
	                        PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
	                        
	                        LogD("pendingIntent.getIntentSender() = " + pendingIntent.getIntentSender());
	                        
	                        // A fresh Intent and zero flags are used; the result arrives in the
	                        // Activity's onActivityResult with PURCHASE_REQUEST_CODE.
	                        mActivity.startIntentSenderForResult(pendingIntent.getIntentSender(), GoogleWrapper.PURCHASE_REQUEST_CODE, new Intent(), 0, 0, 0);
	                        break;
	                    case 1:
	                    	payResult(1, "User pressed back or canceled a dialog");
	                        break;
	                    case 2:
	                    	payResult(1,  "Network connection is down");
	                        break;
	                    case 3:
	                    	payResult(1,  "Billing API version is not supported for the type requested");
	                        break;
	                    case 4:
	                    	payResult(1,  "Requested product is not available for purchase");
	                        break;
	                    case 5:
	                    	payResult(1,  "Invalid arguments provided to the API. This error can also indicate that the application was not correctly signed or properly set up for In-app Billing in Google Play, or does not have the necessary permissions in its manifest");
	                        break;
	                    case 6:
	                    	payResult(1,  "Fatal error during the API action");
	                        break;
	                    case 7:
	                    	payResult(1, "Failure to purchase since item is already owned");
	                        break;
	                    default:
	                    	payResult(1, "");
	                        break;
	                }
				} catch(RemoteException e) {
					LogE("RemoteException", e);
					payResult(1, "pay failed");
				}
				catch(Exception e) {
					LogE("Exception", e);
					payResult(1, "call GooglePlay_Service error");
				}
                }
            });
        } catch (Exception e) {
        	// This outer catch covers only posting the runnable to the main thread.
        	LogE("payInSDK error", e);
            payResult(1, "payInSDK error");
        }
    
	}
	
	public void setDebugMode(boolean debug){
		LogD("setDebugMode(" + debug + ") invoked! it is not used.");
	}
	
	/**
	 * Version and id come from GoogleWrapper rather than constants in this class.
	 */
	public String getSDKVersion() {
		return GoogleWrapper.getInstance().getSDKVersion();
	}
	
	public String getPluginVersion() {
		return GoogleWrapper.getInstance().getPluginVersion();
	}
	
	public String getPluginId() {
		return GoogleWrapper.getInstance().getPluginId();
	}
	
	public String getOrderId(){
		return mOrderId;
	}
	
	public String getNotifyURL(){
		// Replacement is keyed by this class, as with the order table's plugin id.
		return IAPWrapper.replaceNotifyURL(mIAPOnline.getClass(),notifyUrl);
	}

	protected void payResult(int ret, String msg)
	{
		LogD("payResult: " + ret + " msg : " + msg);
		IAPWrapper.onPayResult(mIAPOnline, ret, msg);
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
    		LogE("LogD error", e);
    	}
    	
    }	
}
