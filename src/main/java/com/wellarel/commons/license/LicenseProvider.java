package com.wellarel.commons.license;

import com.google.inject.Provider;

/**
 * Provider for the License singleton.
 */
public class LicenseProvider implements Provider<License> {

    @Override
    public License get() {
        // Hands back the shared License instance rather than creating a new one on each injection.
        return License.getInstance();
    }

}
