package com.wellarel.commons.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.JProgressBar;

/**
 * Moves a progress bar to the number of bytes read, each time another updateInterval bytes have
 * been read and at the end of the stream, and throws CancelledException once the cancel flag is
 * set.
 */
public class ProgressBarInputStream extends FilterInputStream {

    public ProgressBarInputStream(InputStream in, int updateInterval, JProgressBar progressBar, MutableBoolean cancelled) {
        super(in);
        this.updateInterval = updateInterval;
        this.progressBar = progressBar;
        this.cancelled = cancelled;
    }

    @Override
    public int read() throws IOException {
        // Checked before each read, so a cancel takes effect at the next read and not during a
        // blocking one.
        checkCancelled();
        int b = super.read();
        // End of stream is passed on as -1 so that the bar shows the final count.
        advance(b == -1 ? -1 : 1);
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        checkCancelled();
        int n = super.read(b, off, len);
        advance(n);
        return n;
    }

    private void checkCancelled() throws CancelledException {
        // A null flag means the stream cannot be cancelled.
        if (cancelled != null && cancelled.isTrue()) {
            throw new CancelledException();
        }
    }

    private void advance(int n) {
        // Zero and -1 add nothing to the count.
        if (n > 0) {
            count += n;
        }
        // With an interval of 4096, the bar moves at 4096, 8192 and so on, and once more at end of
        // stream.
        if (n == -1 || count - shown >= updateInterval) {
            shown = count;
            progressBar.setValue(count);
        }
    }

    private final int updateInterval;
    private final JProgressBar progressBar;
    private final MutableBoolean cancelled;
    private int count;
    private int shown;
}
