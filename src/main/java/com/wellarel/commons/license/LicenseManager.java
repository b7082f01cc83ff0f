/*
 * LicenseManager is a lazily created singleton that holds the license server address, the current
 * product and one ActivationClient, and routes seat activation, key checks, upgrades, refreshes
 * and deactivation through that client. initialize must run first: until it has built a client,
 * the remote methods throw a LicenseException saying the manager is not configured, and
 * testConnection returns that message instead. Server replies are checked for null or missing
 * licenses and turned into LicenseExceptions with localized user messages. The last server
 * timestamp kept by the client also drives the clock check, and license strings are encoded or
 * decoded with a per-call codec.
 */
package com.wellarel.commons.license;

import com.wellarel.api.license.activation.ActivationClient;
import com.wellarel.api.license.activation.xml.CheckKeyResponse;
import com.wellarel.api.license.activation.xml.ProductKey;
import com.wellarel.api.license.activation.xml.ProductKeysList;
import com.wellarel.api.license.activation.xml.SeatActivationResponse;
import com.wellarel.commons.dictionary.Product;
import com.wellarel.commons.dictionary.Sport;
import com.wellarel.commons.license.xml.LicenseEncoderDecoder;
import com.wellarel.commons.license.xml.LicenseWrapper;
import com.wellarel.commons.util.BrowserLauncher;
import com.wellarel.commons.util.UnhandledExceptionHandler;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.apache.http.client.HttpResponseException;
import org.simpleframework.xml.core.Persister;

/**
 * Central Singleton class for all license operations.
 * 
 * All license operations go through this class, which delegates to the remote activation server.
 */
public class LicenseManager {
    
    /**
     * Used as serverName until initialize or setServerName replaces it; the trailing slash matters
     * because requestSendKey appends a page name directly to serverName.
     */
    public static final String DEFAULT_LICENSE_SERVER = "https://license.vendor.example/";

    public static final String DEFAULT_SUPPORT_SERVER = "https://support.vendor.example/";

    /**
     * System property read by initialize only when no server argument is passed.
     */
    public static final String LICENSE_SERVER_URL_PROPERTY = "LICENSE_SERVER_URL";

    /**
     * Created on the first getInstance call and kept for the life of the class.
     */
    private static LicenseManager instance = null;

    private String serverName = DEFAULT_LICENSE_SERVER;

    private String supportServerName = LicenseManager.DEFAULT_SUPPORT_SERVER;

    /**
     * Set by initialize; listUserProductKeys sends its toString as the product filter, so that
     * call needs initialize to have run.
     */
    private Product product = null;

    /**
     * Stays null until initialize succeeds; each remote method checks it before use.
     */
    private ActivationClient serverClient = null;

    /**
     * Starts true; it is only stored and returned here, and setIsNewInstall unboxes its Boolean
     * argument, so passing null throws NullPointerException.
     */
    private boolean isNewInstall = true;

    public static String TRIALCODE = "<<FMT-TRIAL>>";
    
    /**
     * Allowed gap in milliseconds between the local clock and the last server timestamp: 180000 ms
     * is 3 minutes.
     */
    public static final long TIME_MARGIN = 180000; // 3 minutes
 
    private LicenseManager() {
    }

    
    /**
     * Synchronized so that two threads calling at once cannot both see null and create two
     * managers.
     */
    public static synchronized LicenseManager getInstance() {
        if (instance == null)
            instance = new LicenseManager();
        return instance;
    }

    /**
     * Constructs the internal ActivationClient instance which this LicenseManager delegates to
     * 
     * @param server
     *            license server URL. If null, the LICENSE_SERVER_URL system property or the current server URL is used
     * @param product
     *            enumerated name of product
     * @param productSecret
     *            secret code shared between client and server
     * @throws GeneralSecurityException
     */
    public void initialize(String server, Product product, String productSecret) throws GeneralSecurityException {
        this.product = product;
        // Server choice runs in this order: the argument, then the LICENSE_SERVER_URL property,
        // then whatever serverName already holds, which is the default on a first call.
        if (server != null) {
            serverName = server;
        } else if (System.getProperty(LICENSE_SERVER_URL_PROPERTY) != null) {
            serverName = System.getProperty(LICENSE_SERVER_URL_PROPERTY);
        }
        if (serverName != null) {
            try {
                // The product name and shared secret given here are later reused by
                // reinitializeClient through getAppId and getKey.
                serverClient = new ActivationClient(serverName, product.getName(), productSecret);
            } catch (Exception ex) {
                // A failure is only reported, not rethrown, so serverClient keeps its earlier
                // value and the remote methods then fail with the not configured message if it was
                // null.
                new UnhandledExceptionHandler().uncaughtException(ex);
            }
        }
        // Runs on every initialize call, even when the client could not be built, so the XML
        // classes of both packages are registered with the Persister.
        Persister.addSchemaClassPackages("com.wellarel.commons.license.xml", "com.wellarel.api.identity.xml");
    }

    /**
     * Needs an existing client, since it copies that client's app id and key into a fresh one
     * pointed at the current serverName.
     */
    void reinitializeClient() throws GeneralSecurityException {
        serverClient = new ActivationClient(serverName, serverClient.getAppId(), serverClient.getKey());
    }
    
    public Product getProduct() {
        return product;
    }

    public synchronized SeatActivationResponse activateSeat(String key, String userId, String password, String productVersion,
            Sport sport, String machineName, String machineId, String secretKey) throws LicenseException, IOException {
        if (serverClient == null) {
            throw new LicenseException(LicenseStrings.getString("licensemanager.not.configured"),
                    LicenseStrings.getString("internal.error.occurred.please.contact.support.2"));
        }
        // Operating system, screen size, DPI and default locale are read at call time and sent
        // along with the caller's seat data.
        SeatActivationResponse resp = serverClient.activateSeat(key, userId, password, productVersion, sport, machineName, machineId,
                LicenseUtilities.getOSName(), LicenseUtilities.getOSVersion(), LicenseUtilities.getScreenResolutionX(),
                LicenseUtilities.getScreenResolutionY(), LicenseUtilities.getScreenDpi(), secretKey, Locale.getDefault().toString());
        // A null reply is treated as an unreachable server, and the message names serverName.
        if (resp == null)
            throw new LicenseException("Licensing Server Unreachable.", MessageFormat.format(
                    LicenseStrings.getString("the.licensing.server.0.is.unreachable"), serverName));
        return resp;
    }

    public synchronized CheckKeyResponse checkKey(String activationKey, Sport sport) throws LicenseException, IOException {
        if (serverClient == null) {
            throw new LicenseException(LicenseStrings.getString("licensemanager.not.configured"),
                    LicenseStrings.getString("internal.error.occurred.please.contact.support.2"));
        }
        return serverClient.checkKey(activationKey, sport);
    }

    /**
     * Queries the remote server for product keys associated with the given user.
     * 
     * @param email
     * @param password
     * @param sport
     *            only keys for this sport are kept in the result.
     * @return the keys of the user for the given sport
     * @throws IOException
     * @throws LicenseException
     */
    public ProductKeysList listUserProductKeys(String email, String password, Sport sport) throws LicenseException, IOException {
        if (serverClient == null) {
            throw new LicenseException(LicenseStrings.getString("licensemanager.not.configured"),
                    LicenseStrings.getString("internal.error.occurred.please.contact.support.2"));
        }
        // The two false flags are passed unchanged to listProductKeysByUser; the product filter is
        // applied by the server and the sport filter below.
        ProductKeysList res = serverClient.listProductKeysByUser(email, password, product.toString(), false, false);
        if (res.getKeys() != null) {
            // The copy is made only when the first non-matching key is found, so a list where
            // every key matches is returned as the same object. Example: keys for sports A, B, A
            // with sport A copies on B, removes it, and yields A, A.
            List<ProductKey> newListing = null;
            for (ProductKey key : res.getKeys()) {
                if (!key.getSportName().equals(sport.toString())) {
                    if (newListing == null)
                        newListing = new ArrayList<ProductKey>(res.getKeys());
                    // Removal hits the copy while the loop walks the original, so iteration is
                    // never disturbed.
                    newListing.remove(key);
                }
            }
            if (newListing != null) {
                res = new ProductKeysList(res.getUserId(), newListing, res.getErrMessage(), res.isTrialEligibility());
            }
        }
        return res;
    }

    public synchronized void deactivateSeat(String activationId, Sport sport, String machineId, String activationSecret)
            throws LicenseException {
        if (serverClient == null) {
            throw new LicenseException(LicenseStrings.getString("licensemanager.not.configured"),
                    LicenseStrings.getString("internal.error.occurred.please.contact.support.2"));
        }
        try {
            // HttpResponseException is an IOException, so it must be caught before the general
            // IOException handler below.
            serverClient.deactivateSeat(activationId, sport, machineId, activationSecret);
        } catch (HttpResponseException hre) {
            // A 400 response for a known activation is treated as success
            if (hre.getStatusCode() == 400 && activationId != null) {
                // A 400 with a null activationId still falls through to the error below.
                return;
            }
            throw new LicenseException("Communication or server-side error",
                    LicenseStrings.getString("internal.error.occurred.please.contact.support.2"), hre);
        } catch (IOException e) {
            throw new LicenseException("Communication or server-side error",
                    LicenseStrings.getString("internal.error.occurred.please.contact.support.2"), e);
        } catch (GeneralSecurityException e) {
            // The security exception is not attached as the cause, only a decoding message is
            // shown.
            throw new LicenseException("Error computing activation hash", LicenseStrings.getString("internal.error.decoding.license"));
        }
    }

    public synchronized CheckKeyResponse getUpgradeKey(String key4, String secret4, Sport sport) throws LicenseException {
        if (serverClient == null) {
            throw new LicenseException(LicenseStrings.getString("licensemanager.not.configured"),
                    LicenseStrings.getString("internal.error.occurred.please.contact.support.2"));
        }
        try {
            // Only IOException is wrapped here; other failures from the client pass through
            // unchanged.
            return serverClient.getUpgradeKey(key4, secret4, sport);
        } catch (IOException e) {
            throw new LicenseException("Communication or server-side error",
                    LicenseStrings.getString("internal.error.occurred.please.contact.support.2"), e);
        }
    }

    public synchronized SeatActivationResponse refreshActivation(String activationId, Sport sport, String machineName, String machineId,
            String activationSecret, String productVersion) throws LicenseException, IOException {
        if (serverClient == null) {
            throw new LicenseException(LicenseStrings.getString("licensemanager.not.configured"),
                    LicenseStrings.getString("internal.error.occurred.please.contact.support.2"));
        }
        SeatActivationResponse resp;
        try {

            // Same machine details as activateSeat are sent, with the activation secret used to
            // prove the local activation data.
            resp = serverClient.refreshActivation(activationId, sport, machineId, activationSecret, machineName, LicenseUtilities.getOSName(),
                    LicenseUtilities.getOSVersion(), LicenseUtilities.getScreenResolutionX(), LicenseUtilities.getScreenResolutionY(),
                    LicenseUtilities.getScreenDpi(), productVersion, Locale.getDefault().toString());
        } catch (IOException ioe) {
            // a 403 response means the server rejected the local activation data
            if (ioe.getMessage() != null && ioe.getMessage().contains("403")) {
                throw new LicenseException("Invalid or corrupt local activation data",
                        LicenseStrings.getString("invalid.activation.data"), ioe);
            } else {
                // IOExceptions whose message lacks 403, including those with no message, reach the
                // caller unchanged.
                throw ioe;
            }

        } catch (GeneralSecurityException e) {
            throw new LicenseException("Error computing activation hash", LicenseStrings.getString("internal.error.decoding.license"));
        }
        if (resp == null)
            throw new LicenseException("Licensing Server Unreachable.", MessageFormat.format(
                    LicenseStrings.getString("the.licensing.server.0.is.unreachable"), serverName));
        // A reply without a license carries the server's error text, which becomes the user
        // message.
        if (resp.getLicense() == null) {
            throw new LicenseException("Server-side licensing error", resp.getErrorMsg());
        }
        return resp;
    }

    public void requestSendKey(Product product, Sport sport) {
        // Example: with the default server, product P and a sport of ordinal 2 the URL ends in
        // requestSeatKey.jsp?product=P&sportId=2; the sport id is the enum position, so reordering
        // Sport changes it.
        String url = String.format("%srequestSeatKey.jsp?product=%s&sportId=%s", serverName, product.name(), sport.ordinal());
        BrowserLauncher.openURL(url);
    }

    /**
     * 
     * @return null if the server reports success, otherwise a message describing the problem.
     * @throws IOException
     */
    public synchronized String testConnection() throws IOException {
        String resp = null;
        try {
            if (serverClient == null)
                return LicenseStrings.getString("licensemanager.not.configured");
            // Any reply other than SUCCESS, compared ignoring case, is returned as the problem
            // message.
            resp = serverClient.statusCheck(Locale.getDefault());
            if (resp == null)
                return MessageFormat.format(LicenseStrings.getString("the.licensing.server.0.is.unreachable"), serverName);
            if (resp.equalsIgnoreCase("SUCCESS"))
                resp = null;
        } catch (Exception e) {
            // Every exception becomes a returned message, so only an error raised outside this try
            // could reach the caller as IOException; the class name is used when there is no
            // message.
            resp = e.getMessage() != null ? e.getLocalizedMessage() : e.getClass().getName();
        }
        return resp;
    }

    public synchronized String getServerName() {
        return serverName;
    }

    /**
     * Sets serverName and, if serverClient already exists, also updates its URL.
     * 
     * @param server
     *            new server URL
     */
    public synchronized void setServerName(String server) {
        serverName = server;
        // Without a client only the field changes, and the next initialize with a null server
        // argument and no property uses this name.
        if (serverClient != null) {
            try {
                serverClient.setUrl(serverName);
            } catch (GeneralSecurityException e) {
                // ignored
            }
        }
    }

    public synchronized String getSupportServerName() {
        return supportServerName;
    }

    public synchronized void setSupportServerName(String server) {
        supportServerName = server;
    }

    public synchronized void setIsNewInstall(Boolean isNewInstall) {
        this.isNewInstall = isNewInstall;
    }

    public synchronized boolean getIsNewInstall() {
        return isNewInstall;
    }

    public synchronized void launchLicenseManager(String productName, String salesForceId) {
        String targetURL = "https://my.vendor.example";
        BrowserLauncher.openURL(targetURL);
    }

    public synchronized Date getLastServerTime() {
        return serverClient.getLastResponseTimestamp();
    }

    private boolean isLocalTimeSynced() {
        if (serverClient == null || getLastServerTime() == null)
            return true;
        // Example: a server time of 10:00:00 and a local time of 10:02:59 differ by 179000 ms and
        // pass; 10:03:00 gives 180000, which is not below the margin and fails.
        return Math.abs(System.currentTimeMillis() - getLastServerTime().getTime()) < TIME_MARGIN;
    }

    public void checkLocalTime(JFrame parent, String product) {
        if (!isLocalTimeSynced()) {
            // The message pattern receives the product name as {0}, the last server time as {1}
            // and the local time as {2}.
            JOptionPane.showMessageDialog(
                    parent,
                    MessageFormat.format(LicenseStrings.getString("your.computer.s.clock.appears.to.be.set.incorrectly"), product,
                            getLastServerTime(), new Date(System.currentTimeMillis())), product, JOptionPane.WARNING_MESSAGE);
        }
    }

    public LicenseWrapper decodeLicense(String licenseData, String key) throws LicenseException {
        // Each call builds a new LicenseEncoderDecoder from the given key, so no codec state is
        // kept between calls.
        return new LicenseWrapper(new LicenseEncoderDecoder(key).decodeLicense(licenseData));
    }

    public String encodeLicense(LicenseWrapper license, String key) throws LicenseException {
        return new LicenseEncoderDecoder(key).encodeLicense(license.getLicenseInstance());
    }

}
