/*
 * Stand-in for the vendor's reply to a seat activation or refresh (the licence server is not
 * available). The stand-in only ever refuses, so a reply carries an error message and no licence.
 */
package com.wellarel.api.license.activation.xml;

public class SeatActivationResponse {

    private final Object license = null;

    private final String errorMsg;

    public SeatActivationResponse(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public Object getLicense() {
        return license;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

}
