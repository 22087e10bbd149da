/*
 * Tests IAPOnlineAlipay against a fresh local PayServer and the PayTask class, whose status is set
 * per test. Each test first takes the init result off the host's queue, so later awaits see pay
 * results. The expected results pin the codes: 0 paid or to confirm, 1 failed, 2 cancelled, 3 no
 * network or server, 4 missing input and 5 inited.
 */
package com.elravik.framework;

import static com.elravik.example.PayExample.product;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.alipay.sdk.app.PayTask;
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

@RunWith(RobolectricTestRunner.class)
public class IAPOnlineAlipayTest {

    private PayServer server;
    private HostActivity host;
    private IAPOnlineAlipay alipay;

    @Before
    public void setUp() throws Exception {
        server = new PayServer(0);
        host = PayExample.startHost(server);
        alipay = new IAPOnlineAlipay(host);
    }

    @After
    public void tearDown() {
        server.stop();
        // The status is static and outlives the test, so it goes back to 6001 before the next one.
        PayTask.setResultStatus("6001");
    }

    @Test
    public void initReportsSuccess() throws Exception {
        assertEquals(new Result(alipay, 5, "init success"), host.awaitResult());
    }

    @Test
    public void paidPurchaseReportsSuccessWithServersOrderId() throws Exception {
        host.awaitResult();
        PayTask.setResultStatus("9000");
        alipay.payForProduct(product("gold_100", "1.00"));
        assertEquals(new Result(alipay, 0, "pay success"), host.awaitResult());
        // The plugin's order id must equal the UUID the server made last.
        assertEquals(server.getLastOrderId(), alipay.getOrderId());
    }

    @Test
    public void isFunctionSupportedAnswersByMethodName() {
        assertTrue(alipay.isFunctionSupported("payForProduct"));
        assertFalse(alipay.isFunctionSupported("refund"));
    }

    @Test
    public void payTaskStatusesMapToCodes() throws Exception {
        host.awaitResult();
        // Each row holds the PayTask status, the expected code and the expected message.
        String[][] cases = {{"6001", "2", "pay cancel"}, {"8000", "0", "need confirm"}, {"4000", "1", "pay fail"}};
        for (String[] c : cases) {
            PayTask.setResultStatus(c[0]);
            alipay.payForProduct(product("gold_100", "1.00"));
            assertEquals(new Result(alipay, Integer.parseInt(c[1]), c[2]), host.awaitResult());
        }
    }

    @Test
    public void purchaseStopsBeforeTheServerWithoutRoleIdOrNetwork() throws Exception {
        host.awaitResult();
        Hashtable<String, String> noRole = product("gold_100", "1.00");
        noRole.remove("Role_Id");
        alipay.payForProduct(noRole);
        assertEquals(new Result(alipay, 4, "something is null"), host.awaitResult());

        // With no active network, networkReachable gives false.
        shadowOf((ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        alipay.payForProduct(product("gold_100", "1.00"));
        assertEquals(new Result(alipay, 3, "Network not available!"), host.awaitResult());
        // Neither stop reached the server, so it never made an order id.
        assertEquals(null, server.getLastOrderId());
    }

    @Test
    public void serverRefusalsAndFailuresReportTheirCodes() throws Exception {
        host.awaitResult();
        // The server parses "abc" as zero, which is not positive, and answers status fail; the
        // test expects code 1 with that raw body as the message.
        alipay.payForProduct(product("gold_100", "abc"));
        Result refused = host.awaitResult();
        assertEquals(1, refused.code());
        assertTrue(refused.msg(), refused.msg().contains("\"status\":\"fail\""));

        // The params table is shared, so this removal lasts for the rest of the test, and the next
        // setUp builds a new one. PayServer marks order_expand fail when notify_url is absent or
        // not http(s), and the test expects that as 1 "prepay fail".
        PluginHelper.getParamsInfo().remove("IAPOnlineAlipay_notify_url");
        alipay.payForProduct(product("gold_100", "1.00"));
        assertEquals(new Result(alipay, 1, "prepay fail"), host.awaitResult());

        // A stopped server refuses the connection, so getPayOrderId ends in onError, expected as 3
        // "onError".
        server.stop();
        alipay.payForProduct(product("gold_100", "1.00"));
        assertEquals(new Result(alipay, 3, "onError"), host.awaitResult());
    }
}
