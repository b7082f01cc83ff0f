package com.wellarel.commons.ui.layout;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;

/**
 * Grid of rows and columns filled row by row from an array: a String becomes a label, a null leaves
 * the cell empty. Each column is as wide as its widest cell; the last column takes any spare width.
 */
public class MatrixPanel
    extends JInsetPanel
{
    public MatrixPanel(int rows, int cols, int hgap, int vgap, Object[] cells) {
        super(new GridBagLayout());
        // Cells beyond rows * cols are ignored. Apart from this bound, rows plays no part, because
        // GridBagLayout places cells by gridx and gridy.
        for (int i = 0; i < cells.length && i < rows * cols; i++) {
            if (cells[i] == null) {
                continue;
            }
            // Any non-null value that is not a Component becomes a label of its toString.
            Component c = (cells[i] instanceof Component) ? (Component) cells[i] : new JLabel(cells[i].toString());
            int row = i / cols;
            int col = i % cols;
            GridBagConstraints gc = new GridBagConstraints();
            gc.gridx = col;
            gc.gridy = row;
            gc.anchor = GridBagConstraints.WEST;
            // Stretches each cell to its column's width.
            gc.fill = GridBagConstraints.HORIZONTAL;
            // Only the last column has weight, so all spare width goes to it.
            gc.weightx = (col == cols - 1) ? 1.0 : 0.0;
            // The gaps go between cells only, not around the outside.
            gc.insets = new Insets(row == 0 ? 0 : vgap, col == 0 ? 0 : hgap, 0, 0);
            add(c, gc);
        }
    }
}
