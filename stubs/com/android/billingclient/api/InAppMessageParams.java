// Stand-in for Google Play Billing's InAppMessageParams; the stand-in store ignores the categories.
package com.android.billingclient.api;

public class InAppMessageParams {

    public interface InAppMessageCategoryId {
        int TRANSACTIONAL = 2;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        public Builder addInAppMessageCategoryToShow(int categoryId) {
            return this;
        }

        public InAppMessageParams build() {
            return new InAppMessageParams();
        }
    }
}
