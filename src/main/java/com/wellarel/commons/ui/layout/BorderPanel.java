package com.wellarel.commons.ui.layout;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JPanel;

/**
 * Panel in a BorderLayout filled from an array in the order centre, north, west, south, east; a
 * null or missing entry leaves that place empty.
 */
public class BorderPanel
    extends JPanel
{
    /**
     * Index i of the parts array goes to PLACES[i], so reordering this array moves every caller's
     * components.
     */
    private static final String[] PLACES = {
        BorderLayout.CENTER, BorderLayout.NORTH, BorderLayout.WEST, BorderLayout.SOUTH, BorderLayout.EAST
    };

    public BorderPanel(int gap, Component[] parts) {
        this(gap, gap, parts);
    }

    public BorderPanel(int hgap, int vgap, Component[] parts) {
        super(new BorderLayout(hgap, vgap));
        // Entries after the fifth are ignored, and a shorter array leaves the remaining places
        // empty.
        for (int i = 0; i < parts.length && i < PLACES.length; i++) {
            if (parts[i] != null) {
                add(parts[i], PLACES[i]);
            }
        }
    }
}
