package com.wellarel.fastdraw;

import java.util.prefs.Preferences;

/**
 * The user's program preferences (java.util.prefs).
 */
public class ProgramSettings {

    /** The application's preference node */
    public static Preferences getPreferences() {
        // One node for all classes of this package.
        return Preferences.userNodeForPackage(ProgramSettings.class);
    }

    /** A preference node of its own for the given class */
    public static Preferences getPreferences(Class<?> c) {
        // A child node per class, named by its simple name, so classes in one package keep
        // separate keys.
        return Preferences.userNodeForPackage(c).node(c.getSimpleName());
    }
}
