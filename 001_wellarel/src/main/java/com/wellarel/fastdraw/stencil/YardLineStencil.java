package com.wellarel.fastdraw.stencil;

import com.wellarel.fastdraw.court.Court;
import com.wellarel.fastdraw.court.RenderProperties;
import com.wellarel.fastdraw.drawing.FrameEditor;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.Collections;
import java.util.List;

/**
 * A line across the field (such as a first-down marker). It spans the court, so clamping keeps it
 * from moving sideways; it never joins a multiple selection.
 */
public class YardLineStencil
    extends Stencil
{
    private static final long serialVersionUID = 1L;

    private static final double MARGIN = 0.5;

    private double x, y;
    private final double length;

    /** A line from (x, y) running length feet across the court. */
    public YardLineStencil(double x, double y, double length) {
        this.x = x;
        this.y = y;
        this.length = length;
    }

    @Override
    public Rectangle2D getBoundingRectangle(Court.Orientation orientation) {
        return new Rectangle2D.Double(x, y - MARGIN, length, 2 * MARGIN);
    }

    @Override
    public boolean intersects(Rectangle2D rect, Court.Orientation orientation) {
        return new Line2D.Double(x, y, x + length, y).intersects(rect);
    }

    @Override
    public List<ControlPoint> getControlPoints(Court.Orientation orientation) {
        return Collections.emptyList();
    }

    @Override
    protected void translate(double dx, double dy) {
        x += dx;
        y += dy;
    }

    @Override
    public void mirrorLeftRight(double centerX, Court.Orientation orientation) {
        x = 2 * centerX - x - length;
    }

    @Override
    public void mirrorTopBottom(double centerY, Court.Orientation orientation) {
        y = 2 * centerY - y;
    }

    @Override
    public void render(Graphics2D g, RenderProperties props) {
        g.setColor(color);
        g.setStroke(new BasicStroke(pixels(props, 3)));
        g.draw(new Line2D.Double(x + translateX, y + translateY, x + translateX + length, y + translateY));
    }

    /** Places the line a given number of yards from where it is. */
    @Override
    public void startEditMode(FrameEditor editor, int x, int y) {
        Object o = javax.swing.JOptionPane.showInputDialog(editor, "Move the line by yards (negative = up the page):", "0");
        try {
            move(0, Double.parseDouble(((String) o).trim()) * 3, editor.getFrame().getCourt().getStencilRectangle());
            editor.repaint();
        } catch (NullPointerException | NumberFormatException e) {
            // cancelled or not a number: the line stays
        }
    }
}
