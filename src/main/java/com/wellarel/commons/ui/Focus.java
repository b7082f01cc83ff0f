package com.wellarel.commons.ui;

import java.awt.Component;

import javax.swing.SwingUtilities;

/**
 * Focus helper.
 */
public class Focus {

    /**
     * Moves the focus to the component once the events now queued (such as the closing of a
     * message box) are done, so the request is not lost to the window that is going away.
     */
    public static void request(final Component c) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // The result is ignored; if the request is refused, focus stays where it was.
                c.requestFocusInWindow();
            }
        });
    }
}
