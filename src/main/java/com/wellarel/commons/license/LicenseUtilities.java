/*
 * Reads the operating system name and version from system properties, and the screen size and dots
 * per inch from the default AWT toolkit. Each screen method checks for a headless environment
 * first, because those toolkit calls throw HeadlessException there.
 */
package com.wellarel.commons.license;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;

/**
 * Facts about this computer sent along with activation requests. Without a display the screen
 * values are 0.
 */
public class LicenseUtilities {

    public static String getOSName() {
        return System.getProperty("os.name");
    }

    public static String getOSVersion() {
        return System.getProperty("os.version");
    }

    public static int getScreenResolutionX() {
        return GraphicsEnvironment.isHeadless() ? 0 : Toolkit.getDefaultToolkit().getScreenSize().width;
    }

    public static int getScreenResolutionY() {
        return GraphicsEnvironment.isHeadless() ? 0 : Toolkit.getDefaultToolkit().getScreenSize().height;
    }

    public static int getScreenDpi() {
        return GraphicsEnvironment.isHeadless() ? 0 : Toolkit.getDefaultToolkit().getScreenResolution();
    }

}
