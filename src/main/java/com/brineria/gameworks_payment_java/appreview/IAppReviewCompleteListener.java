/*
 * Receives the outcome of an app review request as a single success flag.
 */
package com.brineria.gameworks_payment_java.appreview;

public interface IAppReviewCompleteListener {
    void onComplete(boolean success);
}
