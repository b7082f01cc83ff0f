/*
 * Exercises the play model without a window. It covers control points and stencils kept inside the
 * court, undo over rolled-up steps, and mirroring that keeps a route on its player. It also covers
 * frame labels and identity, which stencil a hit picks, and clipboard copies. Each test instance
 * gets its own court and a play that already has frames.
 */
package com.wellarel.fastdraw.drawing;

import static org.junit.jupiter.api.Assertions.*;

import com.wellarel.commons.dictionary.Sport;
import com.wellarel.fastdraw.court.Court;
import com.wellarel.fastdraw.drawing.undo.RestoreManager;
import com.wellarel.fastdraw.stencil.ControlPoint;
import com.wellarel.fastdraw.stencil.PositionStencil;
import com.wellarel.fastdraw.stencil.RouteStencil;
import com.wellarel.fastdraw.stencil.Stencil;
import com.wellarel.fastdraw.util.Clipboard;

import java.awt.geom.Rectangle2D;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Rules of the play model that the editor's jobs rest on. */
class PlayModelTest {
    /**
     * Vertical orientation, passed wherever a bound or a control point list needs one.
     */
    private static final Court.Orientation V = Court.Orientation.Vertical;

    private final Court court = Court.forSport(Sport.BASKETBALL);
    /**
     * A new play for each test method, since JUnit makes a new instance for each; the tests use
     * its frames 0 to 3.
     */
    private final Play play = new Play("P", court);

    @Test
    void controlPointReshapesItsRouteInsideTheBounds() {
        RouteStencil route = new RouteStencil(10, 10);
        route.addPoint(20, 30);
        ControlPoint end = route.getControlPoints(V).get(1);
        // move is relative: (20, 30) moved by (100, -5) would reach (120, 25), and the court
        // rectangle clamps x to its right edge at 50.
        end.move(100, -5, court.getStencilRectangle());
        assertEquals(50, end.getX(), 1e-9);
        assertEquals(25, end.getY(), 1e-9);
        Rectangle2D b = route.getBoundingRectangle(V);
        assertEquals(50, b.getMaxX(), 0.1);
        // a whole stencil stays inside too
        PositionStencil p = new PositionStencil("PG", 5, 5);
        // Moved 20 left from x 5, the position stops where its whole bound, not its centre,
        // touches x 0.
        p.move(-20, 0, court.getStencilRectangle());
        assertEquals(0, p.getBoundingRectangle(V).getMinX(), 1e-9);
    }

    @Test
    void rolledUpActionsUndoInOneStepAndRedo() {
        Frame a = play.get(0), b = play.get(1);
        PositionStencil p = new PositionStencil("PG", 10, 10);
        a.add(p);
        RestoreManager rm = new RestoreManager();
        // Steps are recorded against the selected play, and each change is announced before it is
        // made (modifyingFrame, removingStencils) or reported after it (addedStencils).
        rm.playSelected(play);
        rm.modifyingFrame(a);
        a.setCustomLabel("Set");
        // Steps recorded after the mark, the removal from a and the addition to b, are rolled into
        // one undo step; the label change before the mark stays separate.
        RestoreManager.Mark mark = rm.mark(play);
        rm.removingStencils(a, Arrays.asList(p));
        a.remove(p);
        b.add(p);
        rm.addedStencils(b, Arrays.asList(p));
        rm.rollupActions(play, mark);

        // The first undo moves p from b back to a in one go and keeps the label; the second undo
        // clears the custom label.
        rm.doUndo(play);
        assertEquals(1, a.size());
        assertTrue(b.isEmpty());
        assertEquals("Set", a.getLabel());
        rm.doUndo(play);
        assertNull(a.getCustomLabel());
        // Two redos replay both steps in order.
        rm.doRedo(play);
        rm.doRedo(play);
        assertTrue(a.isEmpty());
        assertEquals(1, b.size());
        assertEquals("Set", a.getLabel());
    }

    @Test
    void mirroredRouteStaysOnItsPlayer() {
        Frame f = play.get(0);
        f.add(new PositionStencil("C", 10, 5));
        RouteStencil r = new RouteStencil(10, 5);
        r.addPoint(20, 40);
        f.add(r);
        // Mirrors about the sub court centre on both axes; with a centre x of 25, the route end at
        // x 20 maps to 2 × 25 - 20 = 30.
        double cx = court.getSubCourtRectangle().getCenterX(), cy = court.getSubCourtRectangle().getCenterY();
        for (Stencil s : f) {
            s.mirrorLeftRight(cx, V);
            s.mirrorTopBottom(cy, V);
        }
        // The player's route lookup still finds the route after both have been mirrored.
        assertEquals(Arrays.asList(r), ((PositionStencil) f.get(0)).getRoutes(f));
        assertEquals(30, r.getControlPoints(V).get(1).getX(), 1e-9);
    }

    @Test
    void framesLabelsUseAndIdentity() {
        Frame f = play.get(2);
        f.setDefaultLabel("Frame 3");
        f.setCustomLabel("Press");
        assertEquals("Press", f.getLabel());
        // An empty custom label falls back to the default one.
        f.setCustomLabel("");
        assertEquals("Frame 3", f.getLabel());
        // empty frames are distinct, so reordering finds the right one
        assertEquals(2, play.indexOf(f));
        f.add(new PositionStencil("PG", 10, 10));
        // Only frames holding stencils count as used.
        assertEquals(List.of(f), play.getUsedFrames());
        // a player is picked before the route starting on it
        RouteStencil r = new RouteStencil(10, 10);
        r.addPoint(30, 30);
        f.add(r);
        // A tiny rectangle at (10, 10) touches both the player and the route's start, and the
        // player is returned. At (20, 20), the midpoint of the route from (10, 10) to (30, 30),
        // only the route is hit.
        assertSame(f.get(0), f.getStencilAt(new Rectangle2D.Double(9.9, 9.9, 0.2, 0.2)));
        assertSame(r, f.getStencilAt(new Rectangle2D.Double(19.9, 19.9, 0.2, 0.2)));
    }

    @Test
    void clipboardPastesIndependentCopies() {
        PositionStencil p = new PositionStencil("PG", 10, 10);
        Clipboard.copy(new Stencil[] {p});
        // p moves after the copy, yet the pasted stencils keep the copied x 10.
        p.move(5, 5, null);
        Frame f = play.get(3);
        Clipboard.pasteStencils(f);
        // Pasting twice yields two separate stencils.
        Clipboard.pasteStencils(f);
        assertEquals(2, f.size());
        assertNotSame(f.get(0), f.get(1));
        assertEquals(10, f.get(0).getBoundingRectangle(V).getCenterX(), 1e-9);
    }
}
