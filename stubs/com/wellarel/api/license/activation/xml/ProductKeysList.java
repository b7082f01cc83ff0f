/*
 * Stand-in for the vendor's listing of a user's product keys (the licence server is not
 * available). Only the members the project uses are declared.
 */
package com.wellarel.api.license.activation.xml;

import java.util.List;

public class ProductKeysList {

    private final String userId;

    private final List<ProductKey> keys;

    private final String errMessage;

    private final boolean trialEligibility;

    public ProductKeysList(String userId, List<ProductKey> keys, String errMessage, boolean trialEligibility) {
        this.userId = userId;
        this.keys = keys;
        this.errMessage = errMessage;
        this.trialEligibility = trialEligibility;
    }

    public String getUserId() {
        return userId;
    }

    public List<ProductKey> getKeys() {
        return keys;
    }

    public String getErrMessage() {
        return errMessage;
    }

    public boolean isTrialEligibility() {
        return trialEligibility;
    }

}
