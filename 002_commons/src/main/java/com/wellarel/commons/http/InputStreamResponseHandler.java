package com.wellarel.commons.http;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

public class InputStreamResponseHandler extends HttpResponseHandler<InputStream> {
    
    /**
     * Same status rules as ByteArrayResponseHandler, but on 200 the open entity stream is
     * returned, and the caller must read and close it.
     */
    @Override
    public InputStream handleResponse(HttpResponse httpResponse) throws IOException {
        int status = httpResponse.getStatusLine().getStatusCode();
        switch (status) {
            case HttpStatus.SC_OK:
            {
                HttpEntity responseBody = httpResponse.getEntity();
                return responseBody.getContent();
            }
            case HttpStatus.SC_NOT_FOUND:
            {
                return null;
            }
            default:
            {
                if (status >= HttpStatus.SC_BAD_REQUEST) {
                    throw createException(httpResponse);
                }
            }
        }
        return null;
    }
}
