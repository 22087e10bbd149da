/*
 * Stand-in for the pay server: its order endpoint alone, on 127.0.0.1. It checks the order form and
 * answers a new order id with the prepared order string that PayTask is handed.
 */
package com.elravik.payserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class PayServer {

    private final HttpServer mServer;
    private volatile String mLastOrderId = null;

    /** Port 0 takes a free one. */
    public PayServer(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/order", this::handle);
        mServer.start();
    }

    public String getOrderUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/order";
    }

    public String getLastOrderId() {
        return mLastOrderId;
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), "UTF-8").split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        byte[] body;
        try {
            body = order(form).toString().getBytes("UTF-8");
        } catch (JSONException e) {
            throw new IOException(e);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private JSONObject order(Map<String, String> form) throws JSONException {
        for (String key : new String[] {"user_id", "product_id", "product_name", "product_price"}) {
            if (form.get(key) == null) {
                return new JSONObject().put("status", "fail").put("msg", key + " is missing");
            }
        }
        BigDecimal price;
        try {
            price = new BigDecimal(form.get("product_price"));
        } catch (NumberFormatException e) {
            price = BigDecimal.ZERO;
        }
        if (price.signum() <= 0) {
            return new JSONObject().put("status", "fail").put("msg", "product_price is not a positive number");
        }
        String count = form.get("product_count") == null ? "1" : form.get("product_count");
        String desc = form.get("product_desc") == null ? form.get("product_name") : form.get("product_desc");
        String notifyUrl = form.get("notify_url");
        String orderId = UUID.randomUUID().toString();
        String result = "out_trade_no=" + orderId + "&subject=" + form.get("product_name") + "&body=" + desc
                + "&total_fee=" + price.multiply(new BigDecimal(count)).setScale(2, RoundingMode.HALF_UP).toPlainString()
                + "&notify_url=" + notifyUrl;
        JSONObject expand = new JSONObject()
                .put("status", notifyUrl != null && notifyUrl.matches("https?://.+") ? "ok" : "fail")
                .put("result", result);
        mLastOrderId = orderId;
        return new JSONObject().put("status", "ok").put("data", new JSONObject().put("order_id", orderId)
                .put("channel_product_id", form.get("product_id")).put("order_expand", expand));
    }
}
