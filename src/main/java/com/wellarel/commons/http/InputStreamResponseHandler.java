package com.wellarel.commons.http;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.BufferedHttpEntity;

public class InputStreamResponseHandler extends HttpResponseHandler<InputStream> {
    
    /**
     * Same status rules as ByteArrayResponseHandler, but on 200 a stream over the body is
     * returned, buffered so that it can still be read after the client releases the response; the
     * caller must read and close it.
     */
    @Override
    public InputStream handleResponse(HttpResponse httpResponse) throws IOException {
        int status = httpResponse.getStatusLine().getStatusCode();
        switch (status) {
            case HttpStatus.SC_OK:
            {
                HttpEntity responseBody = httpResponse.getEntity();
                return new BufferedHttpEntity(responseBody).getContent();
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
