package com.wellarel.commons.util;

import java.awt.Image;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;

/**
 * Loads resources from the classpath.
 */
public class Resources {

    /**
     * Reads an image fully, so its size is known at once.
     *
     * @param path classpath path, e.g. "images/fastdrawsplash.png"
     * @return the image, or null (reported on stderr) if it is missing or unreadable
     */
    public static Image createImage(String path) {
        // The path is resolved by the class loader, so it is relative to the classpath root and
        // takes no leading slash.
        URL url = Resources.class.getClassLoader().getResource(path);
        if (url == null) {
            System.err.println("Missing resource: " + path);
            return null;
        }
        try {
            // ImageIO.read also returns null, with no message, when no reader handles the image
            // format.
            return ImageIO.read(url);
        } catch (IOException e) {
            System.err.println("Unreadable image " + path + ": " + e.getMessage());
            return null;
        }
    }
}
