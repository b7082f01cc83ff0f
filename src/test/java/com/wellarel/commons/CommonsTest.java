/*
 * Checks that Commons, set up with a module that binds only the sport, returns that sport and also
 * supplies a License with no binding here: the shared trial licence.
 */
package com.wellarel.commons;

import static org.junit.jupiter.api.Assertions.*;

import com.google.inject.AbstractModule;
import com.wellarel.commons.dictionary.ProductLevel;
import com.wellarel.commons.dictionary.Sport;
import com.wellarel.commons.license.License;
import com.wellarel.commons.license.LicenseManager;

import org.junit.jupiter.api.Test;

/** The app-wide lookup as the app start sets it up, and the licence it hands out. */
class CommonsTest {

    @Test
    void injectorGivesCurrentSportAndTheTrialLicence() {
        Commons.initialize(new AbstractModule() {
            @Override
            protected void configure() {
                bind(Sport.class).toInstance(Sport.HOCKEY);
            }
        });
        assertEquals(Sport.HOCKEY, Commons.getInstance(Sport.class));
        License license = Commons.getInstance(License.class);
        // Must be the very object License.getInstance returns, not a new one.
        assertSame(License.getInstance(), license);
        assertEquals(ProductLevel.TRIAL, license.getProductLevel());
        assertEquals(LicenseManager.TRIALCODE, license.getCode());
        assertFalse(license.isReadonly());
        assertTrue(license.isAtLeastProductLevel(ProductLevel.TRIAL));
        // A trial licence passes a TRIAL check but fails an ADVANCED one.
        assertFalse(license.isAtLeastProductLevel(ProductLevel.ADVANCED));
    }
}
