package com.wellarel.commons.ui.layout;

import java.awt.Component;
import java.awt.FlowLayout;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A row of items in a FlowLayout: components as they are, a String as a label and an Integer as
 * an empty space of that many pixels.
 */
public class FlowPanel
    extends JPanel
{
    /** Left-aligned with no gaps; spacing comes from Integer items */
    public FlowPanel(Object[] items) {
        // No gaps, so spacing between items comes only from the Integer items.
        this(FlowLayout.LEFT, 0, 0, items);
    }

    public FlowPanel(int align, int hgap, int vgap, Object[] items) {
        super(new FlowLayout(align, hgap, vgap));
        for (Object o : items) {
            // A Component is added as it is and an Integer becomes a strut. Any other non-null
            // item becomes a label of its toString. Nulls are skipped.
            if (o instanceof Component) {
                add((Component) o);
            } else if (o instanceof Integer) {
                add(Box.createHorizontalStrut(((Integer) o).intValue()));
            } else if (o != null) {
                add(new JLabel(o.toString()));
            }
        }
    }
}
