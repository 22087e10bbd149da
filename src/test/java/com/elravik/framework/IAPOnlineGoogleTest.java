/*
 * Tests IAPOnlineGoogle through GoogleWrapper and the PlayStoreBillingService set up by startHost.
 * Nothing answers the purchase screen by itself. Each purchase test therefore waits for the
 * screen, then plays the Play Store's reply with callOnActivityResult on request code 14386, which
 * the host forwards to GoogleWrapper.
 */
package com.elravik.framework;

import static com.elravik.example.PayExample.product;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import com.elravik.example.HostActivity;
import com.elravik.example.HostActivity.Result;
import com.elravik.example.PayExample;
import com.elravik.payserver.PayServer;

import java.util.Hashtable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class IAPOnlineGoogleTest {

    private PayServer server;
    private HostActivity host;

    @Before
    public void setUp() throws Exception {
        server = new PayServer(0);
        host = PayExample.startHost(server);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private IAPOnlineGoogle initedPlugin() throws Exception {
        IAPOnlineGoogle google = new IAPOnlineGoogle(host);
        // The bind completes when await idles the main looper; code 5 means the binder gave an
        // interface.
        assertEquals(new Result(google, 5, "init success"), host.awaitResult());
        return google;
    }

    private IntentForResult awaitPurchaseScreen() throws Exception {
        // getNextStartedActivityForResult gives null until the plugin starts an activity for
        // result, and takes that one off the list once returned.
        return host.await(() -> shadowOf(host).getNextStartedActivityForResult());
    }

    @Test
    public void initReportsSuccess() throws Exception {
        initedPlugin();
    }

    @Test
    public void paidPurchaseReportsSuccessWithServersOrderId() throws Exception {
        IAPOnlineGoogle google = initedPlugin();
        google.payForProduct(product("gold_100", "1.00"));
        assertEquals(14386, awaitPurchaseScreen().requestCode);
        // RESULT_OK with RESPONSE_CODE 0 is the only answer GoogleWrapper maps to 0 "pay success".
        shadowOf(host).callOnActivityResult(14386, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0));
        assertEquals(new Result(google, 0, "pay success"), host.awaitResult());
        assertEquals(server.getLastOrderId(), google.getOrderId());
    }

    @Test
    public void notifyUrlIsTheParamWhenSet() throws Exception {
        IAPOnlineGoogle google = new IAPOnlineGoogle(host);
        assertEquals(google.notifyUrl, google.getNotifyURL());
        // Put into the shared table after the plugin exists; the test expects the new value at
        // once.
        PluginHelper.getParamsInfo().put("IAPOnlineGoogle_notify_url", "http://127.0.0.1/google");
        assertEquals("http://127.0.0.1/google", google.getNotifyURL());
    }

    @Test
    public void payBeforeInitFailsAndABindWithoutBinderReportsInitFailure() throws Exception {
        // A null binder makes asInterface give null, so the connection reports 6 "init failed".
        // The pay result is expected first, since payForProduct runs before await lets the main
        // looper deliver the connection.
        shadowOf(host.getApplication()).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "InAppBillingService"), null);
        IAPOnlineGoogle google = new IAPOnlineGoogle(host);
        google.payForProduct(product("gold_100", "1.00"));
        assertEquals(new Result(google, 1, "inited failed!"), host.awaitResult());
        assertEquals(new Result(google, 6, "init failed"), host.awaitResult());
    }

    @Test
    public void purchaseFailuresReportTheirCodes() throws Exception {
        IAPOnlineGoogle google = initedPlugin();
        google.payForProduct(product("gold_100", "1.00"));
        awaitPurchaseScreen();
        // RESULT_CANCELED gives 2 even with null data.
        shadowOf(host).callOnActivityResult(14386, Activity.RESULT_CANCELED, null);
        assertEquals(new Result(google, 2, "pay cancel"), host.awaitResult());

        google.payForProduct(product("gold_900", "9.00"));
        // gold_900 is not among the skus the billing service was built with, so it answers
        // RESPONSE_CODE 4; the test expects 1 with this message.
        assertEquals(new Result(google, 1, "Requested product is not available for purchase"), host.awaitResult());

        Hashtable<String, String> noRole = product("gold_100", "1.00");
        noRole.remove("Role_Id");
        google.payForProduct(noRole);
        // Without Role_Id the test expects the plugin to stop at getOrderInfo, which returns null
        // for a null user id.
        assertEquals(new Result(google, 1, "getOrderInfo error"), host.awaitResult());
    }
}
