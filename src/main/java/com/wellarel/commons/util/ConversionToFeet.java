package com.wellarel.commons.util;

/**
 * Converts lengths to feet, the unit of all court coordinates.
 */
public class ConversionToFeet {
    /** Inches to feet: 2 inches are 1/6 foot. */
    public static float in(float inches) {
        // For example, 30 inches give 2.5 feet, as a float.
        return inches / 12f;
    }
}
