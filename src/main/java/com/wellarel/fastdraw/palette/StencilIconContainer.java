package com.wellarel.fastdraw.palette;

import com.wellarel.commons.ui.DragAndDropPaintable;
import com.wellarel.commons.ui.layout.JTitledPanel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/**
 * A named, collapsible group of stencil icons in the palette. The group name is the component
 * name. A click on the title bar collapses or opens the group; the title bar alone is shown while
 * collapsed and while the palette is dragging a group, and it is the group's drag image.
 */
public class StencilIconContainer
    extends JPanel
    implements DragAndDropPaintable
{
    static final int TITLE_HEIGHT = 20;

    private static final Color titleColor = new Color(0xDD, 0xE4, 0xEE);
    private static final Font titleFont = new Font("Arial", Font.BOLD, 11);

    private boolean collapsed = false;
    private boolean beingDragged = false;

    public StencilIconContainer(String name, LayoutManager layout) {
        super(layout);
        setName(name);
        setBackground(Color.white);
        // The top inset keeps the icons clear of the title bar painted over the panel, with 2 px
        // to spare.
        setBorder(BorderFactory.createEmptyBorder(TITLE_HEIGHT + 2, 6, 4, 2));
        addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // Clicks below the title bar do not toggle.
                if (e.getButton() == MouseEvent.BUTTON1 && e.getY() < TITLE_HEIGHT) {
                    setCollapsed(!collapsed);
                    StencilPalette palette = getPalette();
                    if (palette != null) {
                        // The collapsed flag is part of the stored order, so each toggle saves it.
                        palette.saveOrder();
                    }
                }
            }
        });
    }

    public boolean isCollapsed() {
        return collapsed;
    }

    public void setCollapsed(boolean collapsed) {
        this.collapsed = collapsed;
        revalidate();
        repaint();
    }

    /** A saved stencil taken out leaves no gap */
    public void remove(int index) {
        super.remove(index);
        revalidate();
    }

    public void setBeingDragged(boolean beingDragged) {
        this.beingDragged = beingDragged;
        repaint();
    }

    private StencilPalette getPalette() {
        return (getParent() instanceof StencilPalette) ? (StencilPalette) getParent() : null;
    }

    /** Only the title bar shows: the icons below it fall outside the bounds and are clipped */
    private boolean isShut() {
        StencilPalette palette = getPalette();
        return collapsed || (palette != null && palette.isDragging());
    }

    public Dimension getPreferredSize() {
        Dimension d = super.getPreferredSize();
        if (isShut()) {
            // Only the height shrinks; the width stays as the layout asks.
            d.height = TITLE_HEIGHT;
        }
        return d;
    }

    public Dimension getDragImageSize() {
        // The drag image is as wide as the container is now.
        return new Dimension(getWidth(), TITLE_HEIGHT);
    }

    public void paintDragImage(Graphics2D g) {
        paintTitle(g);
    }

    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        paintTitle(g);
    }

    private void paintTitle(Graphics g) {
        int w = getWidth();
        g.setColor(beingDragged ? Color.lightGray : titleColor);
        g.fillRect(0, 0, w, TITLE_HEIGHT);
        g.setColor(JTitledPanel.darkBlue);
        g.drawLine(0, TITLE_HEIGHT - 1, w, TITLE_HEIGHT - 1);
        // An open group shows a triangle pointing down, a collapsed one a triangle pointing right.
        int c = TITLE_HEIGHT / 2;
        if (collapsed) {
            // With TITLE_HEIGHT 20 the centre c is 10, so this triangle spans y 5 to 15 with its
            // tip at x 11.
            g.fillPolygon(new int[] {6, 6, 11}, new int[] {c - 5, c + 5, c}, 3);
        } else {
            g.fillPolygon(new int[] {4, 14, 9}, new int[] {c - 3, c - 3, c + 3}, 3);
        }
        g.setFont(titleFont);
        // The text starts at x 18, right of the triangle, with its baseline set to centre it on c.
        g.drawString(getName(), 18, c + g.getFontMetrics().getAscent() / 2 - 1);
    }
}
