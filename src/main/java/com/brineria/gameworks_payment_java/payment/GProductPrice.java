package com.brineria.gameworks_payment_java.payment;

/**
 * One product's entry in the price table sent to the game as JSON. The subscription fields stay
 * null, and so are left out of the JSON, unless setSubscriptions is called.
 */
public class GProductPrice {
    public String ProductID;
    public String LocalizedPrice;
    public String Price;
    public String CurrencyType;

    public String Title;
    public String FormattedPrice;
    public Integer BillingCycleCount;
    public String BillingPeriod;
    public Integer PhaseIndex;
    public Boolean IsSubscription;

    /**
     * Keeps one pricing phase of a subscription offer.
     */
    public void setSubscriptions(String title, String formattedPrice, int billingCycleCount,
                                 String billingPeriod, int phaseIndex, boolean isSubscription) {
        Title = title;
        FormattedPrice = formattedPrice;
        BillingCycleCount = billingCycleCount;
        BillingPeriod = billingPeriod;
        PhaseIndex = phaseIndex;
        IsSubscription = isSubscription;
    }
}
