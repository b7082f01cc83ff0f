package com.wellarel.commons.ui.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Grid layout that gives each child its preferred size, sizes every column to its widest child
 * and every row to its tallest, and centres the grid in the container. Children fill the grid
 * row by row.
 */
public class CenteredGridLayout implements LayoutManager {
    private final int rows;
    private final int cols;
    private final int hgap;
    private final int vgap;

    /**
     * @param rows rows of the grid (0: as many as the children need)
     * @param cols columns of the grid
     */
    public CenteredGridLayout(int rows, int cols, int hgap, int vgap) {
        this.rows = rows;
        // At least one column, so the divisions by cols in rowCount and measure never divide by
        // zero.
        this.cols = Math.max(1, cols);
        this.hgap = hgap;
        this.vgap = vgap;
    }

    public void addLayoutComponent(String name, Component comp) {
        // children are placed by their index, so no per-child state is kept
    }

    public void removeLayoutComponent(Component comp) {
        // children are placed by their index, so no per-child state is kept
    }

    private int rowCount(Container parent) {
        int n = parent.getComponentCount();
        // Rows needed, rounded up: 7 children in 3 columns give 3 rows. A larger rows value adds
        // empty rows that still count in the size.
        return Math.max(rows, (n + cols - 1) / cols);
    }

    /** Fills the column widths and row heights and returns the grid's size without insets */
    private Dimension measure(Container parent, int[] widths, int[] heights) {
        for (int i = 0; i < parent.getComponentCount(); i++) {
            Dimension d = parent.getComponent(i).getPreferredSize();
            // Child i sits in column i % cols and row i / cols. layoutContainer uses the same
            // mapping.
            widths[i % cols] = Math.max(widths[i % cols], d.width);
            heights[i / cols] = Math.max(heights[i / cols], d.height);
        }
        // Gaps between all columns count, even when a column holds no child.
        int w = hgap * (cols - 1);
        for (int x : widths) {
            w += x;
        }
        // With no rows this gives -vgap, hence the clamp to zero below.
        int h = vgap * (heights.length - 1);
        for (int y : heights) {
            h += y;
        }
        return new Dimension(w, Math.max(0, h));
    }

    public Dimension preferredLayoutSize(Container parent) {
        synchronized (parent.getTreeLock()) {
            Dimension d = measure(parent, new int[cols], new int[rowCount(parent)]);
            Insets in = parent.getInsets();
            return new Dimension(d.width + in.left + in.right, d.height + in.top + in.bottom);
        }
    }

    public Dimension minimumLayoutSize(Container parent) {
        // Minimum equals preferred, so the grid never shrinks its children.
        return preferredLayoutSize(parent);
    }

    public void layoutContainer(Container parent) {
        synchronized (parent.getTreeLock()) {
            int[] widths = new int[cols];
            int[] heights = new int[rowCount(parent)];
            Dimension d = measure(parent, widths, heights);
            Insets in = parent.getInsets();
            // The offset is clamped at zero, so a container that is too small keeps the grid at
            // the top-left inset instead of moving it above or left of it.
            int x0 = in.left + Math.max(0, (parent.getWidth() - in.left - in.right - d.width) / 2);
            int y = in.top + Math.max(0, (parent.getHeight() - in.top - in.bottom - d.height) / 2);
            for (int r = 0; r < heights.length; r++) {
                int x = x0;
                for (int c = 0; c < cols; c++) {
                    int i = r * cols + c;
                    if (i < parent.getComponentCount()) {
                        Component comp = parent.getComponent(i);
                        Dimension p = comp.getPreferredSize();
                        comp.setBounds(x, y, p.width, p.height);
                    }
                    // Advance by the column width even for an empty cell, so later columns stay
                    // aligned.
                    x += widths[c] + hgap;
                }
                y += heights[r] + vgap;
            }
        }
    }
}
