/*
 * Receives a response code and a list of subscription details.
 */
package com.brineria.gameworks_payment_java.payment;

import java.util.List;

public interface ISubscriptionCallback {
    void onResp(int code, List<SubscriptionDetail> details);
}
