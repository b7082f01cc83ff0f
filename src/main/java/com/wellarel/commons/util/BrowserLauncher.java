package com.wellarel.commons.util;

import com.wellarel.commons.Commons;

import java.awt.Desktop;
import java.awt.GraphicsEnvironment;
import java.net.URI;

import javax.swing.JOptionPane;

/**
 * Opens web pages in the system browser. Where no browser can be started, the user is told the
 * address to open instead (on the error stream when there is no display).
 */
public class BrowserLauncher {

    public static void openURL(String url) {
        try {
            // Desktop can be supported without the BROWSE action, so both are checked; a failed
            // browse() also ends at the message below.
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(new URI(url));
                return;
            }
        } catch (Exception e) {
            // fall through to the message
        }
        String message = "No web browser could be started. Please open this address in your browser:\n" + url;
        // Without a display a dialog cannot be shown, so the address goes to the error stream
        // instead.
        if (GraphicsEnvironment.isHeadless())
            System.err.println(message);
        else
            JOptionPane.showMessageDialog(null, message, Commons.getAppName(), JOptionPane.INFORMATION_MESSAGE);
    }

}
