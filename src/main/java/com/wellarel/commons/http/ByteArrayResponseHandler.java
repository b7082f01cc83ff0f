/*
 * Turns an Apache HttpClient response into the full body as a byte array on 200 and into null on
 * 404. Any other status of 400 or above throws the HttpResponseException built by createException.
 */
package com.wellarel.commons.http;

import java.io.IOException;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

public class ByteArrayResponseHandler extends HttpResponseHandler<byte[]> {
    
    @Override
    public byte[] handleResponse(HttpResponse httpResponse) throws IOException {
        int status = httpResponse.getStatusLine().getStatusCode();
        switch (status) {
            case HttpStatus.SC_OK:
            {
                HttpEntity responseBody = httpResponse.getEntity();
                return IOUtils.toByteArray(responseBody.getContent());
            }
            case HttpStatus.SC_NOT_FOUND:
            {
                return null;
            }
            default:
            {
                // Statuses below 400 other than 200, such as 204 or 302, fall through and also
                // return null.
                if (status >= HttpStatus.SC_BAD_REQUEST) {
                    throw createException(httpResponse);
                }
            }
        }
        return null;
    }
}
