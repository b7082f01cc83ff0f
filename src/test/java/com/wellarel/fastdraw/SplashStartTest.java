/*
 * Writes an appConfig.xml in the Java properties XML format that names football and a licence
 * server. It checks that initialization puts both into the shared settings, then paints the splash
 * screen into an image and counts white pixels where the start details are drawn.
 */
package com.wellarel.fastdraw;

import static org.junit.jupiter.api.Assertions.*;

import com.wellarel.commons.Commons;
import com.wellarel.commons.dictionary.Sport;
import com.wellarel.commons.license.LicenseManager;
import com.wellarel.commons.updater.AppConfig;
import com.wellarel.fastdraw.util.SplashScreen;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The start's settings from appConfig.xml, shown on the splash screen (needs a display). */
class SplashStartTest {

    @Test
    void splashShowsTheConfiguredSportLicenceAndServer(@TempDir Path dir) throws Exception {
        Path config = dir.resolve("appConfig.xml");
        Files.writeString(config, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\">\n<properties>"
                + "<entry key=\"sport\">Football</entry><entry key=\"licenseServer\">http://127.0.0.1:9/</entry></properties>");
        // initialize returns the sport it picked, which must also be the one Commons hands out.
        assertEquals(Sport.FOOTBALL, FastDrawGUI.initialize(new AppConfig(config.toString())));
        assertEquals(Sport.FOOTBALL, Commons.getInstance(Sport.class));
        assertEquals("http://127.0.0.1:9/", LicenseManager.getInstance().getServerName());

        SplashScreen splash = new SplashScreen();
        // A new TYPE_INT_RGB image starts all black, so any white pixel must come from the splash
        // drawing.
        BufferedImage image = new BufferedImage(splash.getWidth(), splash.getHeight(), BufferedImage.TYPE_INT_RGB);
        splash.paint(image.getGraphics());
        // Disposed once painted, because only the image is checked.
        splash.dispose();
        // the details are drawn in white on the blank image, from x=116 below y=231
        int white = 0;
        // The scan covers x 116 to 399 and y 240 to 399, and more than 100 pure white pixels
        // counts as text drawn. Masking with 0xFFFFFF drops the top byte before comparing.
        for (int x = 116; x < 400; x++) {
            for (int y = 240; y < 400; y++) {
                white += (image.getRGB(x, y) & 0xFFFFFF) == 0xFFFFFF ? 1 : 0;
            }
        }
        assertTrue(white > 100, "no licence and build details drawn");
    }
}
