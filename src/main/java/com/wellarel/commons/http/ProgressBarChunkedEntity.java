/*
 * Sends an in-memory byte array as a chunked octet-stream request body in 1024-byte pieces. Before
 * each piece it checks a shared cancel flag and moves a Swing progress bar. The content is only
 * available through writeTo, and getContent throws.
 */
package com.wellarel.commons.http;

import com.wellarel.commons.util.CancelledException;
import com.wellarel.commons.util.MutableBoolean;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.swing.JProgressBar;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.message.BasicHeader;

public class ProgressBarChunkedEntity implements HttpEntity {

    public ProgressBarChunkedEntity(byte[] data, JProgressBar progressBar, MutableBoolean cancelled) {
        this.data = data;
        this.progressBar = progressBar;
        this.cancelled = cancelled;
    }

    @Override
    public void consumeContent() throws IOException {

    }
    
    /**
     * The entity is repeatable because the bytes stay in the array and writeTo can run again from
     * the start.
     */
    @Override
    public boolean isRepeatable() {
        return true;
    }

    @Override
    public boolean isChunked() {
        return true;
    }

    @Override
    public long getContentLength() {
        return data.length;
    }

    @Override
    public Header getContentType() {
        return new BasicHeader("Content-Type", "application/octet-stream");
    }

    @Override
    public Header getContentEncoding() {
        return null;
    }

    @Override
    public InputStream getContent() throws IOException, IllegalStateException {
        throw new UnsupportedOperationException("Must use writeTo");
    }

    @Override
    public void writeTo(OutputStream outputStream) throws IOException {
        // Example: 2500 bytes are written as 1024, 1024 and 452 bytes, with the bar set to 0, 1024
        // and 2048 before each write and then to its maximum. Cancelling throws CancelledException
        // after part of the data is already written.
        for (int i = 0; i < data.length; i+=CHUNKLENGTH) {            
            if (cancelled.isTrue()) {
                throw new CancelledException();
            }
            progressBar.setValue(i);
            progressBar.repaint();
            outputStream.write(data, i, Math.min(CHUNKLENGTH, data.length-i));
        }
        progressBar.setValue(progressBar.getMaximum());
    }

    @Override
    public boolean isStreaming() {
        return false;
    }

    private static final int CHUNKLENGTH = 1024;

    private byte[] data;
    private JProgressBar progressBar;
    private MutableBoolean cancelled;
}
