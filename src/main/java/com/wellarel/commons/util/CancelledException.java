package com.wellarel.commons.util;

import java.io.InterruptedIOException;

/**
 * Thrown when the user cancels a long operation: an upload part way through, or a print layout.
 * An InterruptedIOException, which HttpClient does not retry, so a cancelled upload is not resent.
 */
public class CancelledException extends InterruptedIOException {

    private static final long serialVersionUID = 1L;

    public CancelledException() {
        // The message is always the same, because a cancel carries no further detail.
        super("Cancelled");
    }

}
