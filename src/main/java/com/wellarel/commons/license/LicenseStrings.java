package com.wellarel.commons.license;

import java.util.ResourceBundle;

/**
 * Localized texts of the licensing code; some are MessageFormat patterns.
 */
public class LicenseStrings {

    private static final String RESOURCE_PACKAGE = "com.wellarel.commons.license.Licensing";

    /**
     * Loaded once, when the class initializes. A missing bundle fails class initialization with
     * MissingResourceException.
     */
    private static final ResourceBundle bundle = ResourceBundle.getBundle(RESOURCE_PACKAGE);

    public static String getString(String key) {
        // An unknown key throws MissingResourceException rather than returning null.
        return bundle.getString(key);
    }

}
