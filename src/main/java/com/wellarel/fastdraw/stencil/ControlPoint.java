package com.wellarel.fastdraw.stencil;

import com.wellarel.fastdraw.court.Court;
import com.wellarel.fastdraw.court.RenderProperties;
import com.wellarel.fastdraw.drawing.FrameEditor;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

/**
 * A handle of a stencil. Moving an editable point reshapes its stencil; the point stays inside
 * the bounds it is moved with (the court's stencil rectangle).
 */
public class ControlPoint
    extends Stencil
{
    private static final long serialVersionUID = 1L;

    private final Stencil stencil;
    /** Index of the stencil's point this handle moves, or -1 for a marker only. */
    private final int index;
    private double x, y;
    private final double startX, startY;
    private final boolean editable;
    /** Half the side of the drawn square, in pixels. */
    private final double size;

    public ControlPoint(Stencil stencil, double x, double y, Color color, boolean editable, double size) {
        // The public constructor makes a marker: index -1 moves no point of the stencil.
        this(stencil, -1, x, y, color, editable, size);
    }

    ControlPoint(Stencil stencil, int index, double x, double y, Color color, boolean editable, double size) {
        this.stencil = stencil;
        this.index = index;
        // The start is kept so that drags are measured from it, not from the last drag step.
        this.x = startX = x;
        this.y = startY = y;
        this.color = color;
        this.editable = editable;
        this.size = size;
    }

    public Stencil getStencil() {
        return stencil;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    @Override
    public boolean intersects(Rectangle2D rect, Court.Orientation orientation) {
        return rect.contains(x, y);
    }

    @Override
    public Rectangle2D getBoundingRectangle(Court.Orientation orientation) {
        return new Rectangle2D.Double(x, y, 0, 0);
    }

    @Override
    protected void translate(double dx, double dy) {
        x += dx;
        y += dy;
        // Only a route's point follows the handle. For other stencils, and for markers, only the
        // handle moves.
        if ((index >= 0) && (stencil instanceof RouteStencil)) {
            ((RouteStencil) stencil).setPoint(index, x, y);
        }
    }

    /**
     * Drags the point to its starting place plus (dx, dy), reshaping the stencil, kept inside the
     * stencil rectangle of the current editor's court.
     */
    @Override
    public void setTemporaryTranslation(double dx, double dy) {
        Rectangle2D area = null;
        FrameEditor fe = FrameEditor.getCurrent();
        if ((fe != null) && (fe.getFrame() != null)) {
            area = fe.getFrame().getCourt().getStencilRectangle();
        }
        // The step is the target minus the current place, so repeated calls with growing dx, dy
        // don't add up. For example, start 10, x already 12 and dx 5 move the point by 3, to 15.
        // Without an editor or frame the move has no bounds.
        move(startX + dx - x, startY + dy - y, area);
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
        // size is in pixels and is converted to court units, so the handle looks the same size at
        // any zoom.
        double h = pixels(props, size);
        Rectangle2D.Double square = new Rectangle2D.Double(x - h, y - h, 2 * h, 2 * h);
        g.setStroke(getDefaultStroke());
        g.setColor(color);
        g.fill(square);
        // Only editable handles get a black outline.
        if (editable) {
            g.setColor(Color.black);
            g.draw(square);
        }
    }

    @Override
    public void startEditMode(FrameEditor editor, int x, int y) {
        // A double-click on a handle edits the stencil it belongs to.
        stencil.startEditMode(editor, x, y);
    }
}
