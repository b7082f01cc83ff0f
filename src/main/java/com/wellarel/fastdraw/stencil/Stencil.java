package com.wellarel.fastdraw.stencil;

import com.wellarel.fastdraw.court.Court;
import com.wellarel.fastdraw.court.RenderProperties;
import com.wellarel.fastdraw.drawing.FrameEditor;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collections;
import java.util.List;

/**
 * A drawable object on a court (player, route, line). All geometry is in court coordinates
 * (feet, x across the court and y along it, see Court); the orientation passed to some methods
 * only tells how the court is turned on the page, for parts such as text that stay upright.
 */
public abstract class Stencil
    implements Serializable
{
    private static final long serialVersionUID = 1L;

    private static final Stroke defaultStroke = new BasicStroke(0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);

    /** Display offset while the stencil is dragged; never saved or copied. */
    protected transient double translateX, translateY;

    protected Color color = Color.black;

    /** Stroke set before a stencil renders itself (the thinnest line at any scale). */
    public static Stroke getDefaultStroke() {
        return defaultStroke;
    }

    public Color getColor() {
        return color;
    }

    /** Bounds in court coordinates, without the temporary translation. */
    public abstract Rectangle2D getBoundingRectangle(Court.Orientation orientation);

    /** Bounds as they would be if the stencil were moved by (dx, dy). */
    public Rectangle2D getTranslatedBoundingRectangle(Court.Orientation orientation, double dx, double dy) {
        Rectangle2D r = getBoundingRectangle(orientation);
        // This changes the returned rectangle in place, so getBoundingRectangle must return a new
        // one on every call; the stencils shown here do.
        r.setRect(r.getX() + dx, r.getY() + dy, r.getWidth(), r.getHeight());
        return r;
    }

    /** TRUE if the stencil's drawn shape touches the rectangle (court coordinates). */
    public boolean intersects(Rectangle2D rect, Court.Orientation orientation) {
        return rect.intersects(getBoundingRectangle(orientation));
    }

    /** Handles for reshaping; empty for stencils that can only be moved. */
    public List<ControlPoint> getControlPoints(Court.Orientation orientation) {
        return Collections.emptyList();
    }

    /**
     * Moves the stencil by (dx, dy). With bounds, the move is shortened so the bounding
     * rectangle stays inside them (aligned to their top-left if it is larger).
     */
    public void move(double dx, double dy, Rectangle2D bounds) {
        if (bounds != null) {
            // Vertical is used because the geometry is in court coordinates, however the page is
            // turned.
            Rectangle2D r = getBoundingRectangle(Court.Orientation.Vertical);
            // For example, with bounds from 0 to 50, a rectangle 3 wide at 45 moved by 5 stops at
            // 47, so dx becomes 2.
            dx = clamp(r.getX() + dx, r.getWidth(), bounds.getX(), bounds.getWidth()) - r.getX();
            dy = clamp(r.getY() + dy, r.getHeight(), bounds.getY(), bounds.getHeight()) - r.getY();
        }
        translate(dx, dy);
    }

    private static double clamp(double pos, double size, double min, double range) {
        if (pos + size > min + range) {
            pos = min + range - size;
        }
        // Checked after the far edge, so a rectangle larger than the bounds ends up at their left
        // or top.
        return Math.max(pos, min);
    }

    /** Moves every point of the stencil by (dx, dy). */
    protected abstract void translate(double dx, double dy);

    /** Mirrors the stencil across the line x = centerX. */
    public abstract void mirrorLeftRight(double centerX, Court.Orientation orientation);

    /** Mirrors the stencil across the line y = centerY. */
    public abstract void mirrorTopBottom(double centerY, Court.Orientation orientation);

    /** Draws the stencil in court units; props.scale gives pixels per unit. */
    public abstract void render(Graphics2D g, RenderProperties props);

    public void setTemporaryTranslation(double dx, double dy) {
        // Replaces the offset rather than adding to it; (0, 0) clears it.
        translateX = dx;
        translateY = dy;
    }

    /** Starts editing the stencil after a double-click at (x, y) in the editor. */
    public abstract void startEditMode(FrameEditor editor, int x, int y);

    /** Returns an independent deep copy. */
    public Stencil copy() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            // Transient fields, such as the drag offset, come back as 0 in the copy.
            out.writeObject(this);
            out.close();
            return (Stencil) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        } catch (IOException | ClassNotFoundException e) {
            // Reached when a field of the stencil can't be serialized.
            throw new IllegalStateException("stencil can't be copied", e);
        }
    }

    /** A length of some pixels on screen, in court units. */
    protected static float pixels(RenderProperties props, double px) {
        // For example, 10 pixels at 20 pixels per foot is 0.5 feet. A scale of 0 or less is taken
        // as 1.
        return (float) (px / ((props.scale > 0) ? props.scale : 1d));
    }
}
