/*
 * Draws a player as a white circle outlined in the stencil's colour, with its label centred
 * inside. A route belongs to the player when the route's start lies inside the circle. Dragging
 * only shifts where render draws, through translateX/Y, while move, the mirrors and the hit tests
 * use the stored centre. A double-click renames the player through a dialog.
 */
package com.wellarel.fastdraw.stencil;

import com.wellarel.fastdraw.court.Court;
import com.wellarel.fastdraw.court.RenderProperties;
import com.wellarel.fastdraw.drawing.Frame;
import com.wellarel.fastdraw.drawing.FrameEditor;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

/**
 * A player: a circle with the position's label, kept upright on turned courts.
 */
public class PositionStencil
    extends Stencil
{
    private static final long serialVersionUID = 1L;

    private static final Font LABEL_FONT = new Font("SansSerif", Font.BOLD, 12);

    private String label;
    private double x, y;
    /**
     * Radius in court units, fixed at construction; it sizes the circle, the hit area, the
     * route-start test and the label.
     */
    private final double radius;

    public PositionStencil(String label, double x, double y) {
        // The default radius of 1.5 gives a circle 3 units across.
        this(label, x, y, 1.5);
    }

    /** A player marker of the given radius (feet), centred on (x, y). */
    public PositionStencil(String label, double x, double y, double radius) {
        this.label = label;
        this.x = x;
        this.y = y;
        this.radius = radius;
    }

    /** The routes in the frame that start on this player. */
    public List<Stencil> getRoutes(Frame frame) {
        List<Stencil> routes = new ArrayList<Stencil>();
        for (Stencil s : frame) {
            // The test is inclusive. With the player at (10, 10) and radius 1.5, a route starting
            // at (11, 11) is about 1.41 away and is included; one starting at (11.5, 11) is about
            // 1.80 away and is not.
            if ((s instanceof RouteStencil) && (((RouteStencil) s).getStart().distance(x, y) <= radius)) {
                routes.add(s);
            }
        }
        return routes;
    }

    @Override
    public Rectangle2D getBoundingRectangle(Court.Orientation orientation) {
        return new Rectangle2D.Double(x - radius, y - radius, 2 * radius, 2 * radius);
    }

    @Override
    public boolean intersects(Rectangle2D rect, Court.Orientation orientation) {
        // Tests against the circle itself, so a rectangle that touches only a corner of the
        // bounding square does not hit the player.
        return new Ellipse2D.Double(x - radius, y - radius, 2 * radius, 2 * radius).intersects(rect);
    }

    @Override
    protected void translate(double dx, double dy) {
        x += dx;
        y += dy;
    }

    @Override
    public void mirrorLeftRight(double centerX, Court.Orientation orientation) {
        x = 2 * centerX - x;
    }

    @Override
    public void mirrorTopBottom(double centerY, Court.Orientation orientation) {
        y = 2 * centerY - y;
    }

    @Override
    public void render(Graphics2D g, RenderProperties props) {
        // The drag offset is added only when drawing, so bounds and hit tests ignore a drag in
        // progress.
        double cx = x + translateX, cy = y + translateY;
        Ellipse2D.Double circle = new Ellipse2D.Double(cx - radius, cy - radius, 2 * radius, 2 * radius);
        g.setColor(Color.white);
        g.fill(circle);
        g.setColor(color);
        g.setStroke(new BasicStroke(pixels(props, 1.5)));
        g.draw(circle);

        // the label is drawn with a 12 point font scaled to fit the circle
        AffineTransform old = g.getTransform();
        g.translate(cx, cy);
        if ((props.court != null) && (props.court.getOrientation() == Court.Orientation.Horizontal)) {
            // the court is drawn turned a quarter turn anticlockwise; turn the text back
            g.rotate(Math.PI / 2);
        }
        g.setFont(LABEL_FONT);
        FontMetrics fm = g.getFontMetrics();
        // Picks the tighter of two fits: text height about 1.1 radii, or text width 1.6 radii.
        // With radius 1.5, an ascent of 12 and a width of 20, k = min(0.1375, 0.12) = 0.12.
        // Math.max(1, ...) keeps an empty label from dividing by zero.
        double k = Math.min(radius * 1.1 / fm.getAscent(), radius * 1.6 / Math.max(1, fm.stringWidth(label)));
        g.scale(k, k);
        // Centres the text horizontally on the player and drops the baseline by 0.4 of the ascent,
        // so the glyphs sit roughly centred vertically.
        g.drawString(label, -fm.stringWidth(label) / 2f, fm.getAscent() * 0.4f);
        // Restoring the saved transform undoes the translate, rotate and scale, so stencils drawn
        // later use plain court coordinates.
        g.setTransform(old);
    }

    /** Edits the label in a dialog over the editor. */
    @Override
    public void startEditMode(FrameEditor editor, int x, int y) {
        Object input = JOptionPane.showInputDialog(editor, "Position Label:", "Edit Position", JOptionPane.PLAIN_MESSAGE, null, null, label);
        // Cancel returns null and blank input is ignored, so the label never becomes empty;
        // accepted text is stored trimmed.
        if ((input instanceof String) && (((String) input).trim().length() > 0)) {
            label = ((String) input).trim();
            editor.repaint();
        }
    }
}
