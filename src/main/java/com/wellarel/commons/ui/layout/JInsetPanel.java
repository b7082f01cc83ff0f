package com.wellarel.commons.ui.layout;

import java.awt.Insets;
import java.awt.LayoutManager;

import javax.swing.JPanel;

/**
 * Panel with an empty margin of the same width on all four sides.
 */
public class JInsetPanel
    extends JPanel
{
    private int inset = 0;

    public JInsetPanel(LayoutManager layout) {
        super(layout);
    }

    public void setInsets(int inset) {
        this.inset = inset;
        // Revalidate so the layout picks up the new insets.
        revalidate();
    }

    public Insets getInsets() {
        Insets i = super.getInsets();
        // The margin is added on top of any border's insets, so a border keeps its own space.
        return new Insets(i.top + inset, i.left + inset, i.bottom + inset, i.right + inset);
    }
}
