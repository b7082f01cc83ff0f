/*
 * Keeps a route as an ordered list of points whose first entry is the start; the constructor adds
 * that start, so the list is never empty. Each point becomes a ControlPoint that writes back
 * through setPoint by its index. translate and the mirrors change the points in place, while
 * render adds the drag offset only when drawing. A double-click flips the route between solid and
 * dashed.
 */
package com.wellarel.fastdraw.stencil;

import com.wellarel.fastdraw.court.Court;
import com.wellarel.fastdraw.court.RenderProperties;
import com.wellarel.fastdraw.drawing.FrameEditor;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

/**
 * A player's movement: a polyline from the player's spot, ending in an arrow. Solid for a run,
 * dashed for a pass (double-click toggles). Each point is a control point.
 */
public class RouteStencil
    extends Stencil
{
    private static final long serialVersionUID = 1L;

    /** Half the thickness given to a straight route's bounds, so they are never empty. */
    private static final double MARGIN = 0.05;

    private final ArrayList<Point2D.Double> points = new ArrayList<Point2D.Double>();
    private boolean dashed = false;

    /** A route starting at (x, y); add the points it runs through with addPoint. */
    public RouteStencil(double x, double y) {
        points.add(new Point2D.Double(x, y));
    }

    public void addPoint(double x, double y) {
        points.add(new Point2D.Double(x, y));
    }

    /** The point the route starts from. */
    Point2D getStart() {
        // Returns a copy, so callers such as PositionStencil.getRoutes can measure against the
        // start without moving the route.
        return (Point2D) points.get(0).clone();
    }

    void setPoint(int index, double x, double y) {
        // Called by a ControlPoint with the index it was given in getControlPoints; it changes
        // that stored point in place.
        points.get(index).setLocation(x, y);
    }

    @Override
    public Rectangle2D getBoundingRectangle(Court.Orientation orientation) {
        // Starting from a zero-size rectangle at the first point and adding every point gives the
        // tightest box around the polyline.
        Rectangle2D.Double r = new Rectangle2D.Double(points.get(0).x, points.get(0).y, 0, 0);
        for (Point2D.Double p : points) {
            r.add(p);
        }
        // Pads by MARGIN on each side. A route from (0, 0) to (10, 0) gets (-0.05, -0.05, 10.1,
        // 0.1) instead of a box of zero height.
        r.setRect(r.x - MARGIN, r.y - MARGIN, r.width + 2 * MARGIN, r.height + 2 * MARGIN);
        return r;
    }

    @Override
    public boolean intersects(Rectangle2D rect, Court.Orientation orientation) {
        // A lone start point has no segment, so only containment can hit it.
        if (points.size() == 1) {
            return rect.contains(points.get(0));
        }
        for (int i = 1; i < points.size(); i++) {
            // Tests each segment on its own, so a hit follows the line itself and not its bounding
            // box.
            if (new Line2D.Double(points.get(i - 1), points.get(i)).intersects(rect)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public List<ControlPoint> getControlPoints(Court.Orientation orientation) {
        List<ControlPoint> list = new ArrayList<ControlPoint>();
        for (int i = 0; i < points.size(); i++) {
            // Handle i maps to points[i]. It is blue and editable, with a half-side of 3 pixels.
            list.add(new ControlPoint(this, i, points.get(i).x, points.get(i).y, Color.blue, true, 3d));
        }
        return list;
    }

    @Override
    protected void translate(double dx, double dy) {
        for (Point2D.Double p : points) {
            p.setLocation(p.x + dx, p.y + dy);
        }
    }

    @Override
    public void mirrorLeftRight(double centerX, Court.Orientation orientation) {
        for (Point2D.Double p : points) {
            p.x = 2 * centerX - p.x;
        }
    }

    @Override
    public void mirrorTopBottom(double centerY, Court.Orientation orientation) {
        for (Point2D.Double p : points) {
            p.y = 2 * centerY - p.y;
        }
    }

    @Override
    public void render(Graphics2D g, RenderProperties props) {
        float w = pixels(props, 1.5);
        Path2D.Double path = new Path2D.Double();
        path.moveTo(points.get(0).x + translateX, points.get(0).y + translateY);
        for (int i = 1; i < points.size(); i++) {
            path.lineTo(points.get(i).x + translateX, points.get(i).y + translateY);
        }
        g.setColor(color);
        // Dashes are 4 stroke widths on and 3 off, with butt caps; solid runs get round caps.
        g.setStroke(dashed ? new BasicStroke(w, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 1f, new float[] {w * 4, w * 3}, 0f)
                           : new BasicStroke(w, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.draw(path);
        // A single-point route has no direction, so it is drawn with no arrow head.
        if (points.size() > 1) {
            // arrow head of 10 pixels along the last segment
            Point2D.Double a = points.get(points.size() - 2), b = points.get(points.size() - 1);
            // The head points along the last segment, from a to b. If those two points coincide,
            // atan2(0, 0) is 0 and the head points toward +x.
            double angle = Math.atan2(b.y - a.y, b.x - a.x), len = pixels(props, 10);
            double tx = b.x + translateX, ty = b.y + translateY;
            Path2D.Double head = new Path2D.Double();
            head.moveTo(tx, ty);
            // The two wings sit 10 pixels back from the tip, at 0.4 radians either side of the
            // segment. Together with the tip they form a closed triangle filled in the route
            // colour.
            head.lineTo(tx - len * Math.cos(angle - 0.4), ty - len * Math.sin(angle - 0.4));
            head.lineTo(tx - len * Math.cos(angle + 0.4), ty - len * Math.sin(angle + 0.4));
            head.closePath();
            g.fill(head);
        }
    }

    /** Switches between a run (solid) and a pass (dashed). */
    @Override
    public void startEditMode(FrameEditor editor, int x, int y) {
        // The click position is ignored; each double-click toggles the style.
        dashed = !dashed;
        editor.repaint();
    }
}
