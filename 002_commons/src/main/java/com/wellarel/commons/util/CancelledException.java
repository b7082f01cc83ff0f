package com.wellarel.commons.util;

import java.io.IOException;

/**
 * Thrown when the user cancels a long operation: an upload part way through, or a print layout.
 */
public class CancelledException extends IOException {

    private static final long serialVersionUID = 1L;

    public CancelledException() {
        super("Cancelled");
    }

}
