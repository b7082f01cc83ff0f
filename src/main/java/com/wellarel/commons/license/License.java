/*
 * Holds one lazily created licence record whose fields are fixed at construction. getInstance
 * builds it under the class lock on its first call, so every caller gets that same object
 * afterwards. The computer name is looked up once, when the record is made. The accessors read
 * final fields; only the expired mark and the expiry text are worked out again against the current
 * date on each call.
 */
package com.wellarel.commons.license;

import com.wellarel.commons.dictionary.ProductLevel;
import com.wellarel.commons.dictionary.SupportLevel;

import java.net.InetAddress;
import java.text.DateFormat;
import java.util.Date;

/**
 * Licence of the running application, shared by everyone through getInstance (and LicenseProvider).
 * No licence is ever granted to this installation, so it is the trial licence: trial level, trial
 * activation code, no support, no expiry, and editing allowed.
 */
public class License {

    /**
     * Created by the first getInstance call and guarded by the class lock, since getInstance is
     * static synchronized.
     */
    private static License instance = null;

    private final ProductLevel productLevel;

    private final String name;

    private final String organization;

    private final SupportLevel supportLevel;

    private final String code;

    private final String computer;

    private final Date expiration;

    private final boolean readonly;

    private License(ProductLevel productLevel, String name, String organization, SupportLevel supportLevel, String code,
            Date expiration, boolean readonly) {
        this.productLevel = productLevel;
        this.name = name;
        this.organization = organization;
        this.supportLevel = supportLevel;
        this.code = code;
        // Resolved once per licence object, not on each getComputer call.
        this.computer = localComputerName();
        this.expiration = expiration;
        this.readonly = readonly;
    }

    public static synchronized License getInstance() {
        if (instance == null)
            instance = new License(ProductLevel.TRIAL, "Trial", "not registered", SupportLevel.NONE, LicenseManager.TRIALCODE,
                    null, false);
        return instance;
    }

    private static String localComputerName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            // Any failure of the host lookup lands here, not only an unknown host; COMPUTERNAME is
            // read from the environment, and "unknown" is used when it is unset.
            return System.getenv().getOrDefault("COMPUTERNAME", "unknown");
        }
    }

    public ProductLevel getProductLevel() {
        return productLevel;
    }

    public boolean isAtLeastProductLevel(ProductLevel level) {
        // Compares enum ordinals, so with TRIAL declared before ADVANCED a trial licence passes a
        // check for TRIAL but fails one for ADVANCED.
        return productLevel.compareTo(level) >= 0;
    }

    /**
     * The level name, marked when the expiry date has passed.
     */
    public String getLevelStringIncludeExpired() {
        // A null expiration means no expiry, so the name is never marked; before(new Date()) turns
        // true once the expiry moment has passed.
        boolean expired = expiration != null && expiration.before(new Date());
        return expired ? productLevel.name() + " (expired)" : productLevel.name();
    }

    public String getName() {
        return name;
    }

    public String getOrganization() {
        return organization;
    }

    public SupportLevel getSupportLevel() {
        return supportLevel;
    }

    public String getCode() {
        return code;
    }

    public String getComputer() {
        return computer;
    }

    public Date getExpiration() {
        return expiration;
    }

    public String getExpirationString() {
        // Empty text when there is no expiry; otherwise the long date style of the default locale.
        return expiration == null ? "" : DateFormat.getDateInstance(DateFormat.LONG).format(expiration);
    }

    public boolean isReadonly() {
        return readonly;
    }

}
