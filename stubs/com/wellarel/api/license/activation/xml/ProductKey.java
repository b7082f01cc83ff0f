/*
 * Stand-in for one product key of the vendor's key listing (the licence server is not available;
 * the stand-in client lists no keys). Only the member the project reads is declared.
 */
package com.wellarel.api.license.activation.xml;

public class ProductKey {

    private String sportName;

    public String getSportName() {
        return sportName;
    }

}
