/*
 * Demo and shared test setup: a local PayServer, the host Activity, a Play billing binder and the
 * params, then an init and two purchases with each plugin under Robolectric. startHost and product
 * are reused by the plugin tests. Each step waits for its result before the next, so printed
 * results line up with their product.
 */
package com.elravik.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.PlayStoreBillingService;
import com.elravik.framework.IAPOnlineAlipay;
import com.elravik.framework.IAPOnlineGoogle;
import com.elravik.framework.InterfaceIAP;
import com.elravik.framework.PluginHelper;
import com.elravik.payserver.PayServer;

import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: mvn -q test -Dtest=PayExample. Buys two products with each plugin and prints every result.
 */
@RunWith(RobolectricTestRunner.class)
public class PayExample {

    /** The host Activity, with the Play stand-in selling gold_100 and gold_500 and the params set for the server. */
    public static HostActivity startHost(PayServer server) {
        HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        // Robolectric hands this binder to bindService, so GoogleWrapper connects to a
        // PlayStoreBillingService that sells only gold_100 and gold_500.
        shadowOf(host.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "InAppBillingService"),
                new PlayStoreBillingService(host, "gold_100", "gold_500"));
        Hashtable<String, String> params = new Hashtable<String, String>();
        params.put("order_url", server.getOrderUrl());
        // No IAPOnlineGoogle_notify_url is set, so replaceNotifyURL returns the URL it is given
        // for that class.
        params.put("IAPOnlineAlipay_notify_url", "http://127.0.0.1/notify");
        // Set before any plugin exists, as PluginHelper asks, and needed by getPayOrderId, which
        // reads order_url on each request.
        PluginHelper.setParamsInfo(params);
        return host;
    }

    /**
     * No Product_Count, so getOrderInfo fills in 1; the tests remove Role_Id to make a plugin stop
     * before ordering.
     */
    public static Hashtable<String, String> product(String id, String price) {
        Hashtable<String, String> info = new Hashtable<String, String>();
        info.put("Role_Id", "role_1");
        info.put("Product_Id", id);
        info.put("Product_Name", id);
        info.put("Product_Price", price);
        return info;
    }

    @Test
    public void run() throws Exception {
        // Port 0 lets the system pick a free port, and getOrderUrl reports it.
        PayServer server = new PayServer(0);
        HostActivity host = startHost(server);
        IAPOnlineAlipay alipay = new IAPOnlineAlipay(host);
        print(host.awaitResult(), "init");
        IAPOnlineGoogle google = new IAPOnlineGoogle(host);
        print(host.awaitResult(), "init");
        for (InterfaceIAP plugin : new InterfaceIAP[] {alipay, google}) {
            for (String[] product : new String[][] {{"gold_100", "1.00"}, {"gold_500", "4.50"}}) {
                plugin.payForProduct(product(product[0], product[1]));
                if (plugin instanceof IAPOnlineGoogle) {
                    // The purchase screen, answered as the Play Store does when the user backs out.
                    host.await(() -> shadowOf(host).getNextStartedActivityForResult());
                    // GoogleWrapper maps this to 2 "pay cancel"; Alipay's PayTask answers 6001
                    // unless a test sets another status, and the tests expect 2 for that too.
                    shadowOf(host).callOnActivityResult(14386, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
                }
                print(host.awaitResult(), product[0]);
            }
        }
        server.stop();
    }

    private static void print(HostActivity.Result result, String product) {
        System.out.println(result.plugin().getClass().getSimpleName() + " " + product + ": " + result.code() + " "
                + result.msg() + ", order id " + result.plugin().getOrderId());
    }
}
