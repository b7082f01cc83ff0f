/*
 * Models a sport's playing surface in feet and draws its markings. forSport() picks the full
 * surface size, the orientation and an optional visible window, which defaults to the whole
 * surface; the size getters, the rectangle getters and render() all work from that window.
 * render() clips to the window, derives the line width from props.scale and draws the sport's
 * markings in court coordinates. It then restores the clip, colour and stroke it changed, so the
 * caller's Graphics2D is left as it was.
 */
package com.wellarel.fastdraw.court;

import com.wellarel.commons.dictionary.Sport;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.io.Serializable;

/**
 * The court or field of a sport, in feet. Court coordinates always run x across the court
 * (sideline to sideline) and y along it (end to end), whatever the orientation; a Horizontal
 * court is only drawn rotated a quarter turn (see FrameRenderer), so getWidth() and getLength()
 * give the size as drawn: the width across the page and the length down it.
 */
public class Court implements Serializable {
    private static final long serialVersionUID = 1L;

    /** How the court is drawn on the page. */
    public static enum Orientation {
        Vertical,
        Horizontal
    }

    private final Sport sport;
    private final Orientation orientation;
    private final Rectangle2D.Double fullCourt;
    /**
     * The part of fullCourt that frames show; it is smaller than the surface for basketball and
     * football.
     */
    private final Rectangle2D.Double visible;

    private Court(Sport sport, Orientation orientation, double width, double length, Rectangle2D.Double visible) {
        this.sport = sport;
        this.orientation = orientation;
        this.fullCourt = new Rectangle2D.Double(0, 0, width, length);
        this.visible = (visible == null) ? new Rectangle2D.Double(0, 0, width, length) : visible;
    }

    /**
     * Returns the court of a sport, sized in feet. Basketball shows the half court, football a
     * 35-yard window of the field around the line of scrimmage, the others the whole surface.
     */
    public static Court forSport(Sport sport) {
        switch (sport) {
            case BASKETBALL:
                // 50 by 94 ft; the window is the half court from y 0 to 47, so only the markings
                // of the end at y 0 are seen.
                return new Court(sport, Orientation.Vertical, 50, 94, new Rectangle2D.Double(0, 0, 50, 47));
            case FOOTBALL:
                // 360 ft is 120 yards, the field plus two 30-ft end zones; the window runs from y
                // 135 to 240.
                return new Court(sport, Orientation.Vertical, 160, 360, new Rectangle2D.Double(0, 135, 160, 105));
            case HOCKEY:
                // Horizontal sports show the whole surface, drawn a quarter turn round: here 85 ft
                // across and 200 ft along.
                return new Court(sport, Orientation.Horizontal, 85, 200, null);
            case FIELDHOCKEY:
                return new Court(sport, Orientation.Horizontal, 180, 300, null);
            case SOCCER:
                return new Court(sport, Orientation.Horizontal, 225, 345, null);
            case LACROSSE:
                return new Court(sport, Orientation.Horizontal, 180, 330, null);
            case RUGBY:
                return new Court(sport, Orientation.Horizontal, 230, 394, null);
            case TENNIS:
                return new Court(sport, Orientation.Vertical, 60, 120, null);
            case VOLLEYBALL:
                return new Court(sport, Orientation.Vertical, 49.5, 79, null);
            case BASEBALL:
                return new Court(sport, Orientation.Vertical, 340, 340, null);
            default:
                // Any sport not listed gets a plain 100 by 100 ft square, which render() draws as
                // a bare outline.
                return new Court(sport, Orientation.Vertical, 100, 100, null);
        }
    }

    public Orientation getOrientation() {
        return orientation;
    }

    /** Width of the drawn court across the page, in feet. */
    public double getWidth() {
        // A Horizontal court swaps the two: the hockey rink has visible.width 85 and height 200,
        // so getWidth() gives 200 and getLength() gives 85.
        return (orientation == Orientation.Vertical) ? visible.width : visible.height;
    }

    /** Length of the drawn court down the page, in feet. */
    public double getLength() {
        return (orientation == Orientation.Vertical) ? visible.height : visible.width;
    }

    /** The whole playing surface. */
    public Rectangle2D.Double getFullCourtRectangle() {
        return (Rectangle2D.Double) fullCourt.clone();
    }

    /** The part of the court that frames show. */
    public Rectangle2D.Double getVisibleRectangle() {
        return (Rectangle2D.Double) visible.clone();
    }

    /** The area stencils may occupy: the visible court. */
    public Rectangle2D.Double getStencilRectangle() {
        return getVisibleRectangle();
    }

    /** The court a play is drawn on (its centre is the mirror axis): the visible court. */
    public Rectangle2D getSubCourtRectangle() {
        return getVisibleRectangle();
    }

    /** Draws the court lines (on the sport's colour when props.fillColorBackground) in court units. */
    public void render(Graphics2D g, RenderProperties props) {
        Shape oldClip = g.getClip();
        Color oldColor = g.getColor();
        Stroke oldStroke = g.getStroke();
        // Line width in court units, the inverse of the scale: scale 10 gives 0.1 ft; a scale of
        // zero or less is treated as 1.
        float line = (float) (1d / ((props.scale > 0) ? props.scale : 1d));
        // lines on the edge of the visible court are drawn whole
        g.clip(new Rectangle2D.Double(visible.x - line, visible.y - line, visible.width + 2 * line, visible.height + 2 * line));
        if (props.fillColorBackground) {
            g.setColor(getFieldColor());
            g.fill(visible);
            g.setColor(Color.white);
        } else {
            g.setColor(Color.darkGray);
        }
        g.setStroke(new BasicStroke(line));
        // Sizes come from the full surface, not the window, so markings keep their real place and
        // the clip hides whatever lies outside the window.
        double w = fullCourt.width, l = fullCourt.height, cx = w / 2, cy = l / 2;
        switch (sport) {
            case BASKETBALL:
                g.draw(fullCourt);
                g.draw(new Line2D.Double(0, cy, w, cy));
                circle(g, cx, cy, 6);
                for (double end : new double[] {0, l}) {
                    double dir = (end == 0) ? 1 : -1;
                    // Math.min gives the lane's top edge for either end: at y 94 the 19-ft lane
                    // runs up from 75.
                    g.draw(new Rectangle2D.Double(cx - 8, Math.min(end, end + dir * 19), 16, 19));
                    circle(g, cx, end + dir * 19, 6);
                    circle(g, cx, end + dir * 5.25, 0.75);
                    g.draw(new Line2D.Double(cx - 3, end + dir * 4, cx + 3, end + dir * 4));
                    // three-point line: corner lines 3 ft in from the sidelines, then an arc of 23.75 ft
                    double corner = Math.sqrt(23.75 * 23.75 - (cx - 3) * (cx - 3));
                    // With cx 25, the corner lines sit 22 ft from the basket, so they run
                    // sqrt(23.75² − 22²) ≈ 8.95 ft past the basket's 5.25 ft, about 14.2 ft from
                    // the baseline, where the arc meets them.
                    g.draw(new Line2D.Double(3, end, 3, end + dir * (5.25 + corner)));
                    g.draw(new Line2D.Double(w - 3, end, w - 3, end + dir * (5.25 + corner)));
                    // a ≈ 67.9°, the angle between the court's long axis and the line from the
                    // basket to the end of a corner line.
                    double a = Math.toDegrees(Math.asin((cx - 3) / 23.75));
                    // Arc2D measures angles counterclockwise with 90° pointing up the screen, so
                    // the 2a-wide arc is centred on 270° (down, into the court) at y 0 and on 90°
                    // at the far end.
                    g.draw(new Arc2D.Double(cx - 23.75, end + dir * 5.25 - 23.75, 47.5, 47.5, (dir > 0 ? 270 : 90) - a, 2 * a, Arc2D.OPEN));
                }
                break;
            case FOOTBALL:
                g.draw(fullCourt);
                for (int yard = 0; yard <= 100; yard++) {
                    // Yard lines every 3 ft from 30 to 330, after the 30-ft end zone; every fifth
                    // spans the field, the others are short ticks at the sidelines and 60 ft in
                    // from each side.
                    double y = 30 + yard * 3;
                    if (yard % 5 == 0) {
                        g.draw(new Line2D.Double(0, y, w, y));
                    } else {
                        g.draw(new Line2D.Double(0, y, 2, y));
                        g.draw(new Line2D.Double(60 - 1, y, 60 + 1, y));
                        g.draw(new Line2D.Double(w - 60 - 1, y, w - 60 + 1, y));
                        g.draw(new Line2D.Double(w - 2, y, w, y));
                    }
                }
                // line of scrimmage 10 yards above the bottom of the window, offense below it
                double scrimmage = visible.getMaxY() - 30;
                // The window ends at y 240, so the line of scrimmage is at 210, yard 60 of the
                // loop above; it is drawn at double width, dashed 8 line widths on and 6 off.
                if (props.drawLineOfScrimmage) {
                    g.setStroke(new BasicStroke(line * 2, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1f, new float[] {line * 8, line * 6}, 0f));
                    g.draw(new Line2D.Double(0, scrimmage, w, scrimmage));
                    g.setStroke(new BasicStroke(line));
                }
                if (props.drawBallLocation) {
                    // A 3 by 2 ft ellipse centred on the line of scrimmage at mid-field.
                    Ellipse2D ball = new Ellipse2D.Double(cx - 1.5, scrimmage - 1, 3, 2);
                    g.fill(ball);
                }
                break;
            case HOCKEY:
                // An arc size of 56 gives corners of 28 ft radius.
                g.draw(new RoundRectangle2D.Double(0, 0, w, l, 56, 56));
                g.draw(new Line2D.Double(0, cy, w, cy));
                g.draw(new Line2D.Double(0, cy - 25, w, cy - 25));
                g.draw(new Line2D.Double(0, cy + 25, w, cy + 25));
                circle(g, cx, cy, 15);
                for (double y : new double[] {11, l - 11}) {
                    g.draw(new Line2D.Double(0, y, w, y));
                    circle(g, cx, y, 6);
                    // Circles 22 ft either side of the middle, 31 ft in from the nearer end.
                    circle(g, cx - 22, (y < cy) ? 31 : l - 31, 15);
                    circle(g, cx + 22, (y < cy) ? 31 : l - 31, 15);
                }
                break;
            case FIELDHOCKEY:
                g.draw(fullCourt);
                g.draw(new Line2D.Double(0, cy, w, cy));
                g.draw(new Line2D.Double(0, 75, w, 75));
                g.draw(new Line2D.Double(0, l - 75, w, l - 75));
                for (double y : new double[] {0, l}) {
                    // Radius 48 centred on the end line: the half outside the field falls outside
                    // the clip and is not drawn.
                    circle(g, cx, y, 48);
                    g.draw(new Line2D.Double(cx - 6, y, cx + 6, y));
                }
                break;
            case SOCCER:
                g.draw(fullCourt);
                g.draw(new Line2D.Double(0, cy, w, cy));
                circle(g, cx, cy, 30);
                for (double y : new double[] {0, l}) {
                    double dir = (y == 0) ? 1 : -1;
                    // A 132 by 54 ft box and a 60 by 18 ft box at each end; Math.min gives their
                    // top edge, 291 for the far 54-ft box.
                    g.draw(new Rectangle2D.Double(cx - 66, Math.min(y, y + dir * 54), 132, 54));
                    g.draw(new Rectangle2D.Double(cx - 30, Math.min(y, y + dir * 18), 60, 18));
                    circle(g, cx, y + dir * 36, 0.5);
                    g.draw(new Line2D.Double(cx - 12, y, cx + 12, y));
                }
                break;
            case LACROSSE:
                g.draw(fullCourt);
                g.draw(new Line2D.Double(0, cy, w, cy));
                g.draw(new Line2D.Double(0, cy - 60, w, cy - 60));
                g.draw(new Line2D.Double(0, cy + 60, w, cy + 60));
                circle(g, cx, 45, 9);
                circle(g, cx, l - 45, 9);
                break;
            case RUGBY:
                g.draw(fullCourt);
                for (double y : new double[] {33, 105, cy - 33, cy, cy + 33, l - 105, l - 33}) {
                    g.draw(new Line2D.Double(0, y, w, y));
                }
                break;
            case TENNIS:
                // The 36 by 78 ft box is centred in the 60 by 120 ft surface, 12 ft in from each
                // side and 21 ft from each end.
                g.draw(new Rectangle2D.Double(12, 21, 36, 78));
                g.draw(new Line2D.Double(16.5, 21, 16.5, 99));
                g.draw(new Line2D.Double(43.5, 21, 43.5, 99));
                g.draw(new Line2D.Double(16.5, 39, 43.5, 39));
                g.draw(new Line2D.Double(16.5, 81, 43.5, 81));
                g.draw(new Line2D.Double(cx, 39, cx, 81));
                g.setStroke(new BasicStroke(line * 2));
                // Drawn at double width across the centre, 3 ft wider than the box on each side.
                g.draw(new Line2D.Double(9, cy, w - 9, cy));
                break;
            case VOLLEYBALL:
                // A 29.5 by 59 ft box, 10 ft in from every edge of the 49.5 by 79 ft surface.
                g.draw(new Rectangle2D.Double(10, 10, 29.5, 59));
                g.draw(new Line2D.Double(10, cy - 9.84, 39.5, cy - 9.84));
                g.draw(new Line2D.Double(10, cy + 9.84, 39.5, cy + 9.84));
                g.setStroke(new BasicStroke(line * 2));
                g.draw(new Line2D.Double(7, cy, w - 7, cy));
                break;
            case BASEBALL:
                // home plate near the bottom, bases 90 ft apart on the diagonals
                double hx = cx, hy = l - 20, d = 90 / Math.sqrt(2);
                // Home is at (170, 320) and d ≈ 63.64; these two 45° lines run to x −150 and 490
                // on the top edge, beyond the surface, where the clip cuts them.
                g.draw(new Line2D.Double(hx, hy, hx - hy, 0));
                g.draw(new Line2D.Double(hx, hy, hx + hy, 0));
                // The other two sides close the square of bases: the side ones at hy − d, the top
                // one at hy − 2d ≈ 192.7.
                g.draw(new Line2D.Double(hx + d, hy - d, hx, hy - 2 * d));
                g.draw(new Line2D.Double(hx, hy - 2 * d, hx - d, hy - d));
                circle(g, hx, hy - 60.5, 9);
                // A 300-ft arc round home from 45° to 135°, joining the ends of the two 45° lines.
                g.draw(new Arc2D.Double(hx - 300, hy - 300, 600, 600, 45, 90, Arc2D.OPEN));
                for (double[] b : new double[][] {{hx, hy}, {hx + d, hy - d}, {hx, hy - 2 * d}, {hx - d, hy - d}}) {
                    g.fill(new Rectangle2D.Double(b[0] - 1, b[1] - 1, 2, 2));
                }
                break;
            default:
                g.draw(fullCourt);
                break;
        }
        // g.clip() narrowed the caller's clip, so the saved one is put back with setClip.
        g.setClip(oldClip);
        g.setColor(oldColor);
        g.setStroke(oldStroke);
    }

    private static void circle(Graphics2D g, double x, double y, double r) {
        g.draw(new Ellipse2D.Double(x - r, y - r, 2 * r, 2 * r));
    }

    /**
     * Basketball and volleyball share a colour; every sport not listed, football among them, falls
     * to the default green.
     */
    private Color getFieldColor() {
        switch (sport) {
            case BASKETBALL:
            case VOLLEYBALL:
                return new Color(205, 160, 100);
            case HOCKEY:
                return new Color(200, 225, 240);
            case TENNIS:
                return new Color(60, 110, 170);
            default:
                return new Color(60, 140, 60);
        }
    }
}
