package com.brineria.android.billinghelper;

/**
 * Called once the billing client is connected or failed to connect; state is a BillingResponseCode.
 */
public interface IConnectListener {
    void onResponse(int state);
}
