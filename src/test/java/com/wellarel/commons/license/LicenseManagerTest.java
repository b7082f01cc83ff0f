/*
 * Tests the LicenseManager singleton against SERVER, a local address where the tests expect
 * requests to be refused. Each test first calls initialize with that server, the product and a
 * secret. One test builds a private, never-initialized instance to check that every operation
 * reports the not-configured message. shown captures what a call shows the user, either from
 * message dialogs it closes or from standard error, so browser launches and clock warnings can be
 * asserted as text.
 */
package com.wellarel.commons.license;

import static org.junit.jupiter.api.Assertions.*;

import com.wellarel.commons.dictionary.Product;
import com.wellarel.commons.dictionary.Sport;
import com.wellarel.commons.license.xml.LicenseWrapper;

import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Properties;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.http.client.HttpResponseException;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/** LicenseManager against the licence server stand-in, which refuses everything. */
class LicenseManagerTest {

    static final String SERVER = "http://127.0.0.1:9/";
    static final Sport BB = Sport.BASKETBALL;
    LicenseManager lm = LicenseManager.getInstance();

    @BeforeEach
    void init() throws Exception {
        lm.initialize(SERVER, Product.FASTDRAW, "secret");
    }

    /** Text shown to the user by r: a message dialog (closed here) or, without a display, the error stream. */
    static String shown(Runnable r) throws Exception {
        // Saved so the finally block can restore the real error stream even when r throws.
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StringBuffer seen = new StringBuffer();
        // Polls all windows every 50 ms from a background thread. It records the message of each
        // showing dialog's option pane and disposes the dialog on the event thread, so a modal
        // dialog opened by r cannot block the test. seen is a StringBuffer because this thread
        // appends to it.
        Thread closer = new Thread(() -> {
            while (!Thread.interrupted()) {
                for (Window w : Window.getWindows())
                    if (w instanceof JDialog && w.isShowing()) {
                        seen.append(((JOptionPane) ((JDialog) w).getContentPane().getComponent(0)).getMessage());
                        SwingUtilities.invokeLater(w::dispose);
                    }
                try { Thread.sleep(50); } catch (InterruptedException e) { return; }
            }
        });
        closer.start();
        System.setErr(new PrintStream(out, true));
        // Interrupting ends the polling loop. join waits for the thread, so every appended message
        // is visible before seen is read.
        try { r.run(); } finally { System.setErr(err); closer.interrupt(); closer.join(); }
        return seen + out.toString();
    }

    @Test
    void everyOperationNeedsInitialize() throws Exception {
        // Reflection reaches the private no-argument constructor, so this instance skips
        // initialize entirely.
        Constructor<LicenseManager> c = LicenseManager.class.getDeclaredConstructor();
        c.setAccessible(true);
        LicenseManager fresh = c.newInstance();
        String notConfigured = LicenseStrings.getString("licensemanager.not.configured");
        for (Executable op : List.<Executable>of(
                () -> fresh.activateSeat("K", "u", "p", "4.0.10", BB, "pc", "id", "s"),
                () -> fresh.checkKey("K", BB),
                () -> fresh.listUserProductKeys("a@b.c", "p", BB),
                () -> fresh.deactivateSeat("A1", BB, "id", "s"),
                () -> fresh.getUpgradeKey("K", "s", BB),
                () -> fresh.refreshActivation("A1", BB, "pc", "id", "s", "4.0.10")))
            assertEquals(notConfigured, assertThrows(LicenseException.class, op).getMessage());
        assertEquals(notConfigured, fresh.testConnection());
        // Without configuration, checkLocalTime shows nothing at all: no dialog and no error
        // output.
        assertEquals("", shown(() -> fresh.checkLocalTime(null, "FastDraw")));
    }

    @Test
    void serverComesFromArgumentPropertyOrCurrent() throws Exception {
        assertEquals(SERVER, lm.getServerName());
        System.setProperty(LicenseManager.LICENSE_SERVER_URL_PROPERTY, "http://127.0.0.1:8/");
        try {
            // With a null server argument the system property is used. The second null call, made
            // after the property is cleared, keeps the current server.
            lm.initialize(null, Product.FASTDRAW, "secret");
        } finally {
            System.clearProperty(LicenseManager.LICENSE_SERVER_URL_PROPERTY);
        }
        lm.initialize(null, Product.FASTDRAW, "secret");
        assertEquals("http://127.0.0.1:8/", lm.getServerName());
        // The text from testConnection names the server it tried, and that text follows
        // setServerName too.
        assertTrue(lm.testConnection().contains("127.0.0.1:8/"));
        lm.setServerName("http://127.0.0.1:7/");
        assertTrue(lm.testConnection().contains("127.0.0.1:7/"));
    }

    @Test
    void everyRequestIsRefused() throws Exception {
        // Each operation fails its own way. Activation returns a result with no licence, checkKey
        // throws the HTTP error, getUpgradeKey wraps an IOException, and listing keys returns an
        // empty list plus an error message.
        assertNull(lm.activateSeat("K", "u", "p", "4.0.10", BB, "pc", "id", "s").getLicense());
        assertThrows(HttpResponseException.class, () -> lm.checkKey("K", BB));
        assertTrue(assertThrows(LicenseException.class, () -> lm.getUpgradeKey("K", "s", BB)).getCause() instanceof IOException);
        assertNotNull(lm.testConnection());
        var keys = lm.listUserProductKeys("a@b.c", "p", BB);
        assertTrue(keys.getKeys().isEmpty());
        assertNotNull(keys.getErrMessage());
    }

    @Test
    void deactivationRefusedWith400SucceedsOnlyForAKnownActivation() throws Exception {
        // A refused deactivation of a known activation id completes quietly. With a null id, the
        // 400 error comes back as the cause of a LicenseException.
        lm.deactivateSeat("A1", BB, "id", "s");
        LicenseException e = assertThrows(LicenseException.class, () -> lm.deactivateSeat(null, BB, "id", "s"));
        assertEquals(400, ((HttpResponseException) e.getCause()).getStatusCode());
    }

    @Test
    void refreshFailsOn403AndOnAReplyWithoutLicence() {
        // A null final argument is rejected as invalid activation data. With the argument present,
        // the server's refusal becomes a generic message whose localized form names the activation
        // id.
        LicenseException e = assertThrows(LicenseException.class, () -> lm.refreshActivation("A1", BB, "pc", "id", null, "4.0.10"));
        assertEquals(LicenseStrings.getString("invalid.activation.data"), e.getLocalizedMessage());
        e = assertThrows(LicenseException.class, () -> lm.refreshActivation("A1", BB, "pc", "id", "s", "4.0.10"));
        assertEquals("Server-side licensing error", e.getMessage());
        assertTrue(e.getLocalizedMessage().contains("A1"));
    }

    @Test
    void keyPagesOpenInTheBrowser() throws Exception {
        // The key request page is the server URL plus requestSeatKey.jsp, with the product's enum
        // name and sportId=1 for basketball in the query.
        assertTrue(shown(() -> lm.requestSendKey(Product.FASTDRAW, BB)).contains(SERVER + "requestSeatKey.jsp?product=FASTDRAW&sportId=1"));
        assertTrue(shown(() -> lm.launchLicenseManager("FastDraw", null)).contains("https://my.vendor.example"));
    }

    @Test
    void clockWithinMarginOfLastServerReplyGivesNoWarning() throws Exception {
        lm.testConnection();
        // testConnection records the server's time. Being within TIME_MARGIN of the local clock is
        // what keeps checkLocalTime silent.
        assertTrue(Math.abs(System.currentTimeMillis() - lm.getLastServerTime().getTime()) < LicenseManager.TIME_MARGIN);
        assertEquals("", shown(() -> lm.checkLocalTime(null, "FastDraw")));
    }

    @Test
    void licenceDataRoundTripsOnlyUnderItsKey() throws Exception {
        Properties data = new Properties();
        data.setProperty("code", LicenseManager.TRIALCODE);
        data.setProperty("name", "Trial");
        // Data encoded under key-1 decodes back to equal properties only with that same key.
        // Decoding with key-2 fails with a LicenseException.
        String encoded = lm.encodeLicense(new LicenseWrapper(data), "key-1");
        assertEquals(data, lm.decodeLicense(encoded, "key-1").getLicenseInstance());
        assertThrows(LicenseException.class, () -> lm.decodeLicense(encoded, "key-2"));
    }
}
