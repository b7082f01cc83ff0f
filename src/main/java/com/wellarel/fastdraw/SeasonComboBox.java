package com.wellarel.fastdraw;

import javax.swing.JComboBox;

/**
 * Chooser of a play's season; a season is held as its first year.
 */
public class SeasonComboBox
    extends JComboBox<Object>
{
    private static final long serialVersionUID = 1L;

    /** Display text of a season: "2025-26" for 2025, empty for none. */
    public static String getLabel(Object season) {
        if (!(season instanceof Integer)) {
            // Values other than Integer are shown as their own text.
            return (season == null) ? "" : season.toString();
        }
        int year = (Integer) season;
        // The second year wraps modulo 100 and is padded to two digits: 1999 gives "1999-00".
        return year + "-" + String.format("%02d", (year + 1) % 100);
    }
}
