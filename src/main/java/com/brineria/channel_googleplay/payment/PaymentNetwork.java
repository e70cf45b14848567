/*
 * Reports a completed store purchase to the payment server and hands the HTTP outcome back on the
 * main thread. SendRespToServer builds a JSON body from the product's price fields plus the
 * purchase's original JSON and signature. It posts that body from a new background thread, then
 * posts the result to the main looper, where the callback's OnSuccess or OnFail runs. The
 * controller is used only to reach its activity for the server URL string resource.
 */
package com.brineria.channel_googleplay.payment;

import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.Purchase;
import com.brineria.channel_googleplay.R;
import com.brineria.gameworks_payment_java.payment.GProductPrice;
import com.brineria.gameworks_payment_java.payment.INetworkEventCallback;
import com.brineria.gameworks_payment_java.utility.GLog;
import com.brineria.gameworks_payment_java.utility.Utility;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * 向支付服务器上报已支付的订单. The server's URL is the string resource payment_server_url.
 */
public class PaymentNetwork {
    public static final String DEBUG_TAG = "PaymentNetwork";

    /**
     * Supplies the activity whose resources hold the server URL, so getActivity() must return an
     * activity whenever SendRespToServer is called.
     */
    private final PaymentController mController;

    public PaymentNetwork(PaymentController controller) {
        mController = controller;
    }

    /**
     * POSTs the price values with the purchase's JSON and signature off the main thread; the
     * callback runs on the main thread, OnSuccess for an HTTP 2xx answer and OnFail otherwise.
     */
    public void SendRespToServer(GProductPrice productPrice, Purchase purchase, final INetworkEventCallback callback) {
        final String url = mController.getActivity().getString(R.string.payment_server_url);
        Map<String, String> body = new HashMap<>();
        body.put("ProductID", productPrice.ProductID);
        body.put("Price", productPrice.Price);
        body.put("CurrencyType", productPrice.CurrencyType);
        body.put("LocalizedPrice", productPrice.LocalizedPrice);
        body.put("json", purchase.getOriginalJson());
        body.put("signature", purchase.getSignature());
        // Serialized on the calling thread before the worker starts, so the worker only reads the
        // final byte array and URL; with prettyPrint false the body is compact JSON.
        final byte[] data = Utility.JsonSerialize(body, false).getBytes(StandardCharsets.UTF_8);

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Stays -1 when opening, writing or reading the response throws, so a network
                // failure reaches OnFail with code "-1".
                int code = -1;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(data);
                    }
                    code = connection.getResponseCode();
                    connection.disconnect();
                } catch (Exception e) {
                    GLog.LogError("[IAP]SendRespToServer fail: " + e);
                }
                final Map<String, String> result = new HashMap<>();
                result.put("code", String.valueOf(code));
                // Only 200 through 299 count as success: 204 succeeds, while 302, 400 or the -1
                // left by an exception go to OnFail with that code in the map.
                final boolean success = code >= 200 && code < 300;
                // Moves the callback onto the main thread; the result map and flag are fixed
                // before posting and are not touched by the worker afterwards.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (success) {
                            callback.OnSuccess(result);
                        } else {
                            callback.OnFail(result);
                        }
                    }
                });
            }
        }).start();
    }
}
