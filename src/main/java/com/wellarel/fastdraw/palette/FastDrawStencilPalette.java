package com.wellarel.fastdraw.palette;

import com.wellarel.commons.ui.Rendering;
import com.wellarel.commons.ui.layout.LeftSideLayout;
import com.wellarel.fastdraw.court.Court;
import com.wellarel.fastdraw.position.Positions;
import com.wellarel.fastdraw.stencil.Stencil;

import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

import javax.swing.Icon;

/**
 * The palette beside the play editor: a group with the sport's player positions, then the groups
 * of saved stencils. Every group can be dragged to another place; the order is saved per project
 * whenever a group is dropped.
 */
public class FastDrawStencilPalette
    extends StencilPalette
{
    private static final String POSITIONS = "Positions";

    public void updatePositions(Positions pos) {
        // Reuses the positions group when it already exists and refills it with one icon per
        // label.
        StencilIconContainer c = getStencilIconContainer(POSITIONS);
        if (c == null) {
            c = new StencilIconContainer(POSITIONS, new LeftSideLayout(0, 2, true));
            // A plain add passes index -1, so creating this group does not save the order.
            add(c);
        }
        c.removeAll();
        for (int i = 0; i < pos.getLabels().size(); i++) {
            c.add(new PositionIcon(pos, i));
        }
        revalidate();
        repaint();
    }

    /** A container put at a given slot was dropped there by the user: the new order is kept */
    protected void addImpl(Component comp, Object constraints, int index) {
        super.addImpl(comp, constraints, index);
        // Only an insert at an explicit slot, as a drop does, saves the order. A plain add passes
        // -1 and does not.
        if (index >= 0 && comp instanceof StencilIconContainer) {
            saveOrder();
        }
    }

    /** The palette is laid out again when a group moves or is taken out, leaving no gap */
    public void remove(int index) {
        super.remove(index);
        revalidate();
    }

    /** Icon making a player at one of the sport's positions */
    static class PositionIcon
        extends StencilIcon
    {
        private final Positions positions;
        private final int index;

        PositionIcon(Positions positions, int index) {
            super(positions.getLabels().get(index), null, LEFT, null, arial.deriveFont(Font.BOLD, 10.0f));
            setIconTextGap(5);
            this.positions = positions;
            this.index = index;
            renderPropsPalette.isPaletteIcon = true;
            // Placed at 0,0 and used only to draw the icon; new stencils come from createStencil.
            stencilTemplate = positions.createStencil(index, 0, 0);
            final Rectangle2D bounds = stencilTemplate.getBoundingRectangle(Court.Orientation.Vertical);
            // Fits the stencil into the icon with a 30% margin. For example, a 40 by 20 stencil in
            // a 32 by 32 icon gets min(0.8, 1.6) × 0.7 = 0.56.
            final double scale = 0.7 * Math.min(SavedStencilIcon.HEIGHT / bounds.getHeight(), SavedStencilIcon.WIDTH / bounds.getWidth());
            setIcon(new Icon() {
                public int getIconHeight() {
                    return SavedStencilIcon.HEIGHT;
                }

                public int getIconWidth() {
                    return SavedStencilIcon.WIDTH;
                }

                public void paintIcon(Component c, Graphics g, int x, int y) {
                    Graphics2D g2 = (Graphics2D) g;
                    // The transform and rendering hints are restored afterward, so later painting
                    // in this component is not shifted or scaled.
                    AffineTransform t = g2.getTransform();
                    Rendering.push(g, Rendering.normalRenderingHints);
                    // Applied to points in reverse order: the stencil's centre is moved to the
                    // origin, scaled, and then moved to the icon's centre.
                    g2.translate(x + SavedStencilIcon.WIDTH / 2.0, y + SavedStencilIcon.HEIGHT / 2.0);
                    g2.scale(scale, scale);
                    g2.translate(-bounds.getCenterX(), -bounds.getCenterY());
                    stencilTemplate.render(g2, renderPropsPalette);
                    Rendering.pop(g);
                    g2.setTransform(t);
                }
            });
        }

        public Stencil createStencil(double x, double y) {
            // Each drop makes a new stencil at the position clicked.
            return positions.createStencil(index, x, y);
        }

        public boolean startInEditMode() {
            return false;
        }
    }
}
