/*
 * Gives response handlers a shared way to build HTTP errors and to write error text marked with
 * ERROR_TAG.
 */
package com.wellarel.commons.http;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;

public abstract class HttpResponseHandler<T> implements ResponseHandler<T> {
    
    public static final String ERROR_TAG = "ERROR";
    
    protected HttpResponseException createException(HttpResponse httpResponse) {
        int status = httpResponse.getStatusLine().getStatusCode();
        String errorMsg = httpResponse.getStatusLine().getReasonPhrase();
        // The server's reason phrase is kept only when it starts with "ERROR". Otherwise a status
        // of 500 gives "Received status code 500".
        if (errorMsg == null || ! errorMsg.startsWith(ERROR_TAG)) {
            errorMsg = String.format("Received status code %d", status);
        }
        return new HttpResponseException(status, errorMsg);
    }
    
    protected String formatErrorMsg(String error) {
        return String.format("%s: %s", ERROR_TAG, error);
    }
}
