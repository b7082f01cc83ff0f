package com.wellarel.commons.ui.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Stacks the visible components from the top, each at its preferred height and aligned to the
 * left side. hgap is the margin at the left (and right), vgap the space between two components;
 * with fill set, every component is stretched to the container's width.
 */
public class LeftSideLayout
    implements LayoutManager
{
    private final int hgap;
    private final int vgap;
    private final boolean fill;

    public LeftSideLayout(int hgap, int vgap, boolean fill) {
        this.hgap = hgap;
        this.vgap = vgap;
        this.fill = fill;
    }

    public void addLayoutComponent(String name, Component comp) {
    }

    public void removeLayoutComponent(Component comp) {
    }

    public Dimension preferredLayoutSize(Container parent) {
        return size(parent, false);
    }

    public Dimension minimumLayoutSize(Container parent) {
        return size(parent, true);
    }

    private Dimension size(Container parent, boolean minimum) {
        Insets in = parent.getInsets();
        int w = 0;
        int h = 0;
        int n = 0;
        for (Component c : parent.getComponents()) {
            if (c.isVisible()) {
                // The minimum size sums each child's minimum height, but layoutContainer always
                // places children at their preferred height.
                Dimension d = minimum ? c.getMinimumSize() : c.getPreferredSize();
                w = Math.max(w, d.width);
                h += d.height;
                n++;
            }
        }
        // Gaps go only between visible components: three visible ones add 2 * vgap, and none or
        // one add nothing.
        if (n > 1) {
            h += (n - 1) * vgap;
        }
        // hgap is counted at both sides, matching the width that layoutContainer gives out.
        return new Dimension(w + 2 * hgap + in.left + in.right, h + in.top + in.bottom);
    }

    public void layoutContainer(Container parent) {
        Insets in = parent.getInsets();
        int x = in.left + hgap;
        int y = in.top;
        // Room left after the insets and both margins. This is negative when the container is
        // narrower than that.
        int width = parent.getWidth() - in.left - in.right - 2 * hgap;
        for (Component c : parent.getComponents()) {
            if (c.isVisible()) {
                Dimension d = c.getPreferredSize();
                // Without fill, a wider component is cut to the available width. The height is
                // always the preferred one, even past the container's bottom.
                c.setBounds(x, y, fill ? width : Math.min(d.width, width), d.height);
                y += d.height + vgap;
            }
        }
    }
}
