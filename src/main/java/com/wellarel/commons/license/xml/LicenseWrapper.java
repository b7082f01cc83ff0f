package com.wellarel.commons.license.xml;

import java.util.Properties;

/**
 * Holds the licence data decoded from, or to be encoded into, a licence document.
 */
public class LicenseWrapper {

    /**
     * The given properties object itself is kept, so later changes to it show through the getter.
     */
    private final Properties licenseInstance;

    public LicenseWrapper(Properties licenseInstance) {
        this.licenseInstance = licenseInstance;
    }

    public Properties getLicenseInstance() {
        return licenseInstance;
    }

}
