/*
 * Turns a drag from a player into a route stencil. mousePressed seeds the shared path with the
 * player's center, mouseDragged appends clamped points spaced at least MIN_STEP pixels apart, and
 * mouseReleased turns two or more points into a route added as one undoable step, then clears the
 * path; paintOverlay draws the path meanwhile and cancel empties it. One adapter serves as both
 * mouse and motion listener. The panel learns of this handler on construction if it has none yet,
 * and again whenever getMouseListener is called.
 */
package com.wellarel.fastdraw.drawing;

import com.wellarel.commons.util.UnhandledExceptionHandler;
import com.wellarel.fastdraw.FastDrawGUI;
import com.wellarel.fastdraw.court.RenderProperties;
import com.wellarel.fastdraw.stencil.PositionStencil;
import com.wellarel.fastdraw.stencil.RouteStencil;
import com.wellarel.fastdraw.stencil.Stencil;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Input handler of a FrameEditor in FAST_MOTION mode: pressing on a player and dragging draws the
 * player's movement, which becomes a route from the player when the mouse is released. Escape
 * drops the movement being drawn; other keys work as in general mode.
 */
public class FastMotionHandler {
    /** Smallest step, in pixels, between two recorded points of a movement */
    private static final double MIN_STEP = 4;

    private final FrameEditor editor;
    private final FastMotionPanel panel;

    /** Points of the movement being drawn (court units); empty when none is drawn */
    private final ArrayList<Point2D.Double> path = new ArrayList<Point2D.Double>();

    public FastMotionHandler(FrameEditor editor, FastMotionPanel panel) {
        this.editor = editor;
        this.panel = panel;
        if (panel.getHandler() == null) {
            panel.setHandler(this);
        }
    }

    public boolean isFastMotionEnabled() {
        return panel.enabled.isSelected();
    }

    /** Drops the movement being drawn */
    public void cancel() {
        // Repaints only when a movement was showing.
        if (!path.isEmpty()) {
            path.clear();
            editor.repaint();
        }
    }

    private final MouseAdapter mouseAdapter = new MouseAdapter() {
        public void mousePressed(MouseEvent e) {
            editor.requestFocus();
            if ((editor.getFrame() == null) || (e.getButton() != MouseEvent.BUTTON1)) {
                return;
            }
            try {
                // The press point is mapped from pixels to court units before the hit test.
                Point2D p = editor.inverseTransform(e.getPoint(), null);
                Stencil s = editor.getFrame().getStencilAt(editor.getMouseRect(p, null));
                // Cleared before the hit test, so a press that misses a player leaves the path
                // empty and the drag and release that follow are ignored.
                path.clear();
                if (s instanceof PositionStencil) {
                    // the movement starts on the player's spot
                    Rectangle2D r = s.getBoundingRectangle(editor.getFrame().getCourt().getOrientation());
                    path.add(new Point2D.Double(r.getCenterX(), r.getCenterY()));
                }
            } catch (Exception t) {
                new UnhandledExceptionHandler().uncaughtException(t);
            }
        }

        public void mouseDragged(MouseEvent e) {
            if (path.isEmpty()) {
                return;
            }
            try {
                Point2D.Double p = (Point2D.Double) editor.inverseTransform(e.getPoint(), new Point2D.Double());
                Rectangle2D area = editor.getFrame().getCourt().getStencilRectangle();
                // Points are clamped into the court's stencil rectangle: with a maximum x of 100,
                // a drag to x = 120 records x = 100.
                p.x = Math.max(area.getMinX(), Math.min(area.getMaxX(), p.x));
                p.y = Math.max(area.getMinY(), Math.min(area.getMaxY(), p.y));
                // The gap is in court units, and times the scale gives pixels: at scale 2 a move
                // of 1.5 units is 3 pixels, under MIN_STEP, so it is skipped until the mouse goes
                // further.
                if (path.get(path.size() - 1).distance(p) * editor.getScale() >= MIN_STEP) {
                    path.add(p);
                    editor.repaint();
                }
            } catch (Exception t) {
                new UnhandledExceptionHandler().uncaughtException(t);
            }
        }

        public void mouseReleased(MouseEvent e) {
            if ((e.getButton() != MouseEvent.BUTTON1) || path.isEmpty()) {
                return;
            }
            // A press without a real drag leaves only the starting point, which makes no route.
            if (path.size() > 1) {
                Frame frame = editor.getFrame();
                // The route starts at the player's center and follows every recorded point in
                // order.
                RouteStencil route = new RouteStencil(path.get(0).x, path.get(0).y);
                for (int i = 1; i < path.size(); i++) {
                    route.addPoint(path.get(i).x, path.get(i).y);
                }
                frame.add(route);
                editor.getRestoreManager().addedStencils(frame, Arrays.asList(route));
                frame.getPlay().setModified();
                FastDrawGUI.currentPlayLibrary().repaint();
            }
            // Cleared whether or not a route was made, which ends the overlay.
            path.clear();
            editor.repaint();
        }
    };

    private final KeyAdapter keyAdapter = new KeyAdapter() {
        public void keyPressed(KeyEvent e) {
            // Escape is consumed here so the general listener never sees it; every other key is
            // passed on.
            if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                cancel();
                e.consume();
            } else {
                editor.getGeneralKeyListener().keyPressed(e);
            }
        }
    };

    /** The handler's mouse listener; asking for it puts this handler to work in the panel */
    public MouseListener getMouseListener() {
        panel.setHandler(this);
        return mouseAdapter;
    }

    public MouseMotionListener getMouseMotionListener() {
        return mouseAdapter;
    }

    public KeyListener getKeyListener() {
        return keyAdapter;
    }

    /** Draws the movement being drawn, in court units */
    public void paintOverlay(Graphics2D g, RenderProperties props) {
        // A single point is only the player's spot, so there is no line to draw yet.
        if (path.size() < 2) {
            return;
        }
        Path2D.Double line = new Path2D.Double();
        line.moveTo(path.get(0).x, path.get(0).y);
        for (int i = 1; i < path.size(); i++) {
            line.lineTo(path.get(i).x, path.get(i).y);
        }
        g.setColor(Color.red);
        // The width is divided by the scale because the graphics draw in court units: at scale 4
        // the stroke is 0.5 units, still 2 pixels on screen.
        g.setStroke(new BasicStroke((float) (2d / props.scale), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.draw(line);
    }
}
