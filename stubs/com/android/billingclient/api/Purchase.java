// Stand-in for Google Play Billing's Purchase: parsed from the JSON the stand-in store writes
// (token, products, state, time, acknowledged, autoRenewing); the signature is not a real one.
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lacks Play Billing's order ID, package name, quantity and account identifier getters.
 */
public class Purchase {

    public interface PurchaseState {
        int UNSPECIFIED_STATE = 0;
        int PURCHASED = 1;
        int PENDING = 2;
    }

    private final String originalJson;
    private final String signature;
    private final String purchaseToken;
    private final List<String> products = new ArrayList<>();
    private final int purchaseState;
    private final long purchaseTime;
    private final boolean acknowledged;
    private final boolean autoRenewing;

    /**
     * Every key must be present or a JSONException is thrown, while Play Billing's Purchase reads
     * its fields leniently with defaults.
     */
    public Purchase(String json, String signature) throws JSONException {
        JSONObject o = new JSONObject(json);
        this.originalJson = json;
        this.signature = signature;
        purchaseToken = o.getString("purchaseToken");
        JSONArray ids = o.getJSONArray("products");
        for (int i = 0; i < ids.length(); i++) {
            products.add(ids.getString(i));
        }
        purchaseState = o.getInt("purchaseState");
        purchaseTime = o.getLong("purchaseTime");
        acknowledged = o.getBoolean("acknowledged");
        autoRenewing = o.getBoolean("autoRenewing");
    }

    /** A PURCHASED purchase of one product, written as the stand-in store's JSON. */
    static Purchase create(String token, String productId, long time, boolean acknowledged, boolean autoRenewing) {
        Map<String, Object> m = new HashMap<>();
        m.put("purchaseToken", token);
        m.put("products", Collections.singletonList(productId));
        m.put("purchaseState", PurchaseState.PURCHASED);
        m.put("purchaseTime", time);
        m.put("acknowledged", acknowledged);
        m.put("autoRenewing", autoRenewing);
        try {
            return new Purchase(new JSONObject(m).toString(), "unsigned:" + token);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public List<String> getProducts() {
        return products;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public boolean isAutoRenewing() {
        return autoRenewing;
    }

    @Override
    public String toString() {
        return "Purchase. Json: " + originalJson;
    }
}
