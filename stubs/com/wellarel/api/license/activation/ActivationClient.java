/*
 * Stand-in for the vendor's licence activation client (its licence server is one this project
 * cannot have). It contacts no server and grants nothing: no seat, no key, no licence. Each
 * request is refused the way the server refuses: a reply without a licence, an HTTP error status
 * (400 for a seat it does not hold, 403 for missing activation data, 404 for an unknown key), or a
 * refusal text for the status check. The time of each refusal is kept as the last response time.
 */
package com.wellarel.api.license.activation;

import com.wellarel.api.license.activation.xml.CheckKeyResponse;
import com.wellarel.api.license.activation.xml.ProductKey;
import com.wellarel.api.license.activation.xml.ProductKeysList;
import com.wellarel.api.license.activation.xml.SeatActivationResponse;
import com.wellarel.commons.dictionary.Sport;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.apache.http.client.HttpResponseException;

public class ActivationClient {

    private String url;

    private final String appId;

    private final String key;

    private Date lastResponseTimestamp = null;

    public ActivationClient(String url, String appId, String key) throws GeneralSecurityException {
        this.url = url;
        this.appId = appId;
        this.key = key;
    }

    public String getAppId() {
        return appId;
    }

    public String getKey() {
        return key;
    }

    public synchronized void setUrl(String url) throws GeneralSecurityException {
        this.url = url;
    }

    public synchronized Date getLastResponseTimestamp() {
        return lastResponseTimestamp;
    }

    private synchronized String refuse(String what) {
        lastResponseTimestamp = new Date();
        return String.format("ERROR: %s refused; the licence server %s grants no licence to %s", what, url, appId);
    }

    public SeatActivationResponse activateSeat(String key, String userId, String password, String productVersion, Sport sport,
            String machineName, String machineId, String osName, String osVersion, int screenX, int screenY, int dpi,
            String secretKey, String locale) throws IOException {
        return new SeatActivationResponse(refuse("Seat activation of key " + key + " for " + sport));
    }

    public CheckKeyResponse checkKey(String key, Sport sport) throws IOException {
        throw new HttpResponseException(404, refuse("Key " + key + " for " + sport));
    }

    public CheckKeyResponse getUpgradeKey(String key, String secret, Sport sport) throws IOException {
        throw new HttpResponseException(404, refuse("Upgrade of key " + key + " for " + sport));
    }

    public ProductKeysList listProductKeysByUser(String email, String password, String productName, boolean b1, boolean b2)
            throws IOException {
        return new ProductKeysList(null, new ArrayList<ProductKey>(), refuse("Key listing for " + email), false);
    }

    public void deactivateSeat(String activationId, Sport sport, String machineId, String activationSecret)
            throws IOException, GeneralSecurityException {
        throw new HttpResponseException(400, refuse("Deactivation of seat " + activationId));
    }

    public SeatActivationResponse refreshActivation(String activationId, Sport sport, String machineId, String activationSecret,
            String machineName, String osName, String osVersion, int screenX, int screenY, int dpi, String productVersion,
            String locale) throws IOException, GeneralSecurityException {
        if (activationId == null || activationSecret == null)
            throw new HttpResponseException(403, refuse("Refresh without activation data"));
        return new SeatActivationResponse(refuse("Refresh of activation " + activationId));
    }

    public String statusCheck(Locale locale) throws IOException {
        return refuse("Status check");
    }

}
