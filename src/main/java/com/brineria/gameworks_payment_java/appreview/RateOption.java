package com.brineria.gameworks_payment_java.appreview;

/**
 * Options of an app review request.
 */
public class RateOption {
}
