/*
 * Drives the frame editors of a live main window by sending synthetic mouse and key events
 * straight to them. It then checks selection, stencil positions, frame order, undo and edit modes.
 * One window is built for the whole class and shared by every test. Each test instance adds a play
 * of its own the first time it runs code, so each test works on its own play. Helpers map court
 * coordinates to editor pixels through the editor's transform, and every test body runs on the
 * event thread.
 */
package com.wellarel.fastdraw;

import static org.junit.jupiter.api.Assertions.*;

import com.wellarel.commons.dictionary.Sport;
import com.wellarel.commons.updater.AppConfig;
import com.wellarel.fastdraw.drawing.Frame;
import com.wellarel.fastdraw.drawing.FrameEditor;
import com.wellarel.fastdraw.drawing.FrameEditorPopupMenu;
import com.wellarel.fastdraw.drawing.Play;
import com.wellarel.fastdraw.drawing.PlayComponent;
import com.wellarel.fastdraw.drawing.PlayComponent.EditMode;
import com.wellarel.fastdraw.stencil.PositionStencil;
import com.wellarel.fastdraw.stencil.RouteStencil;
import com.wellarel.fastdraw.stencil.Stencil;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Edits on the frame editors of the started window, by mouse and keys (needs a display). */
class PlayEditingTest {
    /**
     * Control key modifier mask, passed as the modifiers of clicks and key presses.
     */
    static final int CTRL = InputEvent.CTRL_DOWN_MASK;
    /**
     * Shared by all tests and set once, by start, on the event thread.
     */
    static FastDrawGUI gui;
    /**
     * An instance field, so each test method gets its own play, added lazily by edt.
     */
    Play play;

    @BeforeAll
    static void start() throws Exception {
        // A fresh temporary directory means the app config and project file are new on each run.
        File dir = Files.createTempDirectory("fd").toFile();
        // Initialization reads the config before any window exists; the window is then built and
        // shown on the event thread, as Swing components must be.
        FastDrawGUI.initialize(new AppConfig(new File(dir, "appConfig.xml").getPath()));
        SwingUtilities.invokeAndWait(() -> {
            gui = new FastDrawGUI(new Project(Sport.BASKETBALL, new File(dir, "p.fdproject")));
            gui.show();
        });
    }

    /** Runs on the event thread, with a new play chosen the first time */
    void edt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            // Only the first call in a test adds a play; the new play is the last one in the
            // current project's list.
            if (play == null) {
                gui.addPlay();
                play = Project.getCurrent().getPlays().get(Project.getCurrent().getPlays().size() - 1);
            }
            // Validating lays out the window so the editors have real sizes before events are sent
            // at pixel positions.
            gui.getFrame().validate();
            r.run();
        });
    }

    FrameEditor editor(int i) {
        FrameEditor fe = FastDrawGUI.currentPlayEditor().getFrameEditor(play.get(i));
        // Paints the editor once into a throwaway image of its own size, so its drawing pass has
        // run before callers map points through its transform.
        fe.paint(new BufferedImage(fe.getWidth(), fe.getHeight(), BufferedImage.TYPE_INT_RGB).getGraphics());
        return fe;
    }

    /**
     * Returns the pixel point of a stencil's centre. The bound is taken in the court's current
     * orientation, mapped through the editor transform, shifted dx pixels sideways and cut to
     * whole pixels; a centre at pixel x 212.8 with dx -60 gives x 152.
     */
    static Point at(FrameEditor fe, Stencil s, double dx) {
        Rectangle2D r = s.getBoundingRectangle(fe.getFrame().getCourt().getOrientation());
        Point2D p = fe.transform(new Point2D.Double(r.getCenterX(), r.getCenterY()), null);
        return new Point((int) (p.getX() + dx), (int) p.getY());
    }

    static Point px(FrameEditor fe, double x, double y) {
        Point2D p = fe.transform(new Point2D.Double(x, y), null);
        return new Point((int) p.getX(), (int) p.getY());
    }

    /**
     * Presses at the first point, sends a drag at each later point and releases at the last. With
     * one point this is a press and release in place, and the release carries no button mask.
     */
    static void drag(Component c, Point... ps) {
        mouse(c, MouseEvent.MOUSE_PRESSED, ps[0], InputEvent.BUTTON1_DOWN_MASK);
        for (int i = 1; i < ps.length; i++) {
            mouse(c, MouseEvent.MOUSE_DRAGGED, ps[i], InputEvent.BUTTON1_DOWN_MASK);
        }
        mouse(c, MouseEvent.MOUSE_RELEASED, ps[ps.length - 1], 0);
    }

    /**
     * Returns the centre x in court units, so moves in pixels are compared as pixels divided by
     * the scale.
     */
    static double x(FrameEditor fe, Stencil s) {
        return s.getBoundingRectangle(fe.getFrame().getCourt().getOrientation()).getCenterX();
    }

    static void mouse(Component c, int id, Point p, int mods) {
        // dispatchEvent handles the event at once on the calling thread, here the event thread,
        // without going through the system queue.
        c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), mods, p.x, p.y, 1, false, MouseEvent.BUTTON1));
    }

    static void click(Component c, Point p, int mods) {
        // The press adds the button mask to mods; the release keeps only mods.
        mouse(c, MouseEvent.MOUSE_PRESSED, p, mods | InputEvent.BUTTON1_DOWN_MASK);
        mouse(c, MouseEvent.MOUSE_RELEASED, p, mods);
    }

    static void key(Component c, int code, int mods) {
        // Only a key press is sent; no typed or released event follows.
        c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), mods, code, KeyEvent.CHAR_UNDEFINED));
    }

    PositionStencil put(Frame f, double x, double y) {
        PositionStencil s = new PositionStencil("X", x, y);
        f.add(s);
        return s;
    }

    @Test
    void selectLassoAndMove() throws Exception {
        edt(() -> {
            FrameEditor fe = editor(0);
            PositionStencil a = put(fe.getFrame(), 10, 20), b = put(fe.getFrame(), 30, 20);
            // A plain click on a selects it alone; the Control click then adds b.
            click(fe, at(fe, a, 0), 0);
            assertSame(a, fe.getSelectedStencil());
            click(fe, at(fe, b, 0), CTRL);
            assertEquals(2, fe.getSelectedStencils().length);
            // A spot 60 px left of a and 40 px up holds no stencil, so pressing there clears the
            // selection and starts a lasso.
            Point empty = at(fe, a, -60);
            empty.translate(0, -40);
            mouse(fe, MouseEvent.MOUSE_PRESSED, empty, InputEvent.BUTTON1_DOWN_MASK);
            assertEquals(0, fe.getSelectedStencils().length);
            // The lasso ends 60 px right of b and 40 px down, so its rectangle spans both
            // stencils.
            Point far = at(fe, b, 60);
            far.translate(0, 40);
            mouse(fe, MouseEvent.MOUSE_DRAGGED, far, InputEvent.BUTTON1_DOWN_MASK);
            mouse(fe, MouseEvent.MOUSE_RELEASED, far, 0);
            assertEquals(2, fe.getSelectedStencils().length);

            click(fe, empty, 0);
            click(fe, at(fe, a, 0), 0);
            // Arrow steps are in pixels, so one step is 1/scale in court units.
            double x0 = x(fe, a), scale = fe.getScale();
            key(fe, KeyEvent.VK_RIGHT, 0);
            assertEquals(x0 + 1 / scale, x(fe, a), 1e-9);
            // Control with an arrow moves ten pixels, so the offset from x0 goes from +1 to 1 - 10
            // = -9 pixels.
            key(fe, KeyEvent.VK_LEFT, CTRL);
            assertEquals(x0 - 9 / scale, x(fe, a), 1e-9);
            Point p = at(fe, a, 0);
            mouse(fe, MouseEvent.MOUSE_PRESSED, p, InputEvent.BUTTON1_DOWN_MASK);
            // The 20 pixel drag takes a from -9 to +11 pixels; the two-pixel tolerance covers the
            // truncation in at.
            p.translate(20, 0);
            mouse(fe, MouseEvent.MOUSE_DRAGGED, p, InputEvent.BUTTON1_DOWN_MASK);
            mouse(fe, MouseEvent.MOUSE_RELEASED, p, 0);
            assertEquals(x0 + 11 / scale, x(fe, a), 2 / scale);
        });
    }

    @Test
    void lassoControlPointAndDragsOutOfTheCourt() throws Exception {
        edt(() -> {
            FrameEditor fe = editor(0);
            Frame f = fe.getFrame();
            PositionStencil a = put(f, 10, 20), b = put(f, 30, 20);
            // The route starts at a's centre and ends at (15, 30), so the lasso from (5, 15) to
            // (20, 35) covers a and the route but not b at x 30.
            RouteStencil r = new RouteStencil(10, 20);
            r.addPoint(15, 30);
            f.add(r);
            // a lasso round a position listed before its route takes both
            drag(fe, px(fe, 5, 15), px(fe, 20, 35));
            assertEquals(2, fe.getSelectedStencils().length);
            // a control point released below the court ends on its edge, its route selected
            click(fe, px(fe, 40, 40), 0);
            click(fe, at(fe, r, 0), 0);
            // The end point is dragged from y 30 to y 60, past the court's 47 unit length, which
            // is where the route's bound must stop.
            drag(fe, px(fe, 15, 30), px(fe, 15, 60));
            assertArrayEquals(new Stencil[] {r}, fe.getSelectedStencils());
            assertEquals(47, r.getBoundingRectangle(null).getMaxY(), 0.1);
            // stencils dragged out of the court and dropped back stay selected
            key(fe, KeyEvent.VK_A, CTRL);
            // a is dragged up to y -10, outside the court, and then back to (25, 25); all three
            // stencils stay selected.
            drag(fe, at(fe, a, 0), px(fe, 10, -10), px(fe, 25, 25));
            assertEquals(3, fe.getSelectedStencils().length);
            // a drag dropped away from any editor is its own undo step
            click(fe, px(fe, 5, 40), 0);
            // b is dragged off through (40, -10) to a pixel far from every editor; after the drop
            // the frame holds only a and the route.
            drag(fe, at(fe, b, 0), px(fe, 40, -10), new Point(-3000, -3000));
            assertEquals(2, f.size());
            drag(fe, at(fe, a, 0), at(fe, a, 20));
            // After one more move of a, a single undo reverts only that move, so b does not come
            // back and the count stays two.
            key(fe, KeyEvent.VK_Z, CTRL);
            assertEquals(2, f.size());
        });
    }

    @Test
    void deleteCopyPasteUndoRedo() throws Exception {
        edt(() -> {
            FrameEditor fe = editor(0);
            Frame f = fe.getFrame();
            PositionStencil a = put(f, 10, 20), b = put(f, 30, 20);
            click(fe, at(fe, a, 0), 0);
            // Delete removes the selection, here only a.
            key(fe, KeyEvent.VK_DELETE, 0);
            assertFalse(f.contains(a));
            key(fe, KeyEvent.VK_Z, CTRL);
            assertEquals(2, f.size());
            // Redo repeats the delete, leaving b alone.
            key(fe, KeyEvent.VK_Y, CTRL);
            assertEquals(1, f.size());
            click(fe, at(fe, b, 0), 0);
            key(fe, KeyEvent.VK_C, CTRL);
            // Copying and pasting b adds a second stencil.
            key(fe, KeyEvent.VK_V, CTRL);
            assertEquals(2, f.size());
            key(fe, KeyEvent.VK_A, CTRL);
            assertEquals(2, fe.getSelectedStencils().length);
            // Cutting every selected stencil empties the frame; one undo returns both.
            key(fe, KeyEvent.VK_X, CTRL);
            assertEquals(0, f.size());
            key(fe, KeyEvent.VK_Z, CTRL);
            assertEquals(2, f.size());
        });
    }

    @Test
    void popupMenuMirrorsTheFrame() throws Exception {
        edt(() -> {
            FrameEditor fe = editor(0);
            PositionStencil a = put(fe.getFrame(), 10, 20);
            // Every item whose text starts with Mirror is clicked; the expected centre shows both
            // a left-right and a top-bottom flip applied.
            for (Component c : new FrameEditorPopupMenu(fe).getComponents()) {
                if (c instanceof JMenuItem && ((JMenuItem) c).getText().startsWith("Mirror")) {
                    ((JMenuItem) c).doClick();
                }
            }
            Rectangle2D r = a.getBoundingRectangle(null);
            // On the 50 by 47 basketball court, x 10 becomes 50 - 10 = 40 and y 20 becomes 47 - 20
            // = 27.
            assertEquals(40, r.getCenterX(), 1e-9);
            assertEquals(27, r.getCenterY(), 1e-9);
        });
    }

    @Test
    void dragFrameByHandleReorders() throws Exception {
        edt(() -> {
            FrameEditor fe0 = editor(0), fe1 = editor(1);
            Frame f0 = fe0.getFrame(), f1 = fe1.getFrame();
            // The press near the editor's top left corner, at (10, 5), grabs the frame by its
            // handle; a small first drag starts the frame drag.
            mouse(fe0, MouseEvent.MOUSE_PRESSED, new Point(10, 5), InputEvent.BUTTON1_DOWN_MASK);
            mouse(fe0, MouseEvent.MOUSE_DRAGGED, new Point(12, 6), InputEvent.BUTTON1_DOWN_MASK);
            // The drop point, three quarters across the second editor at y 60, is converted into
            // the first editor's coordinates, because every event goes to the first editor.
            Point drop = SwingUtilities.convertPoint(fe1, fe1.getWidth() * 3 / 4, 60, fe0);
            mouse(fe0, MouseEvent.MOUSE_DRAGGED, drop, InputEvent.BUTTON1_DOWN_MASK);
            mouse(fe0, MouseEvent.MOUSE_RELEASED, drop, 0);
            // The drop swaps the two frames in the play.
            assertSame(f1, play.get(0));
            assertSame(f0, play.get(1));
        });
    }

    @Test
    void ctrlTabCyclesFastAddFastMotionGeneral() throws Exception {
        // A one-element array lets the editor found in the first event-thread run be read in the
        // second.
        FrameEditor[] fe = new FrameEditor[1];
        edt(() -> {
            fe[0] = editor(0);
            FrameEditor.setCurrent(fe[0]);
            key(fe[0], KeyEvent.VK_TAB, CTRL);
            assertEquals(EditMode.FAST_ADD, fe[0].getPlayComponent().getMode());
        });
        // The checks run in a second event-thread run so that anything FAST_ADD queued has already
        // run. By then five stencils are expected and the mode has moved on to FAST_MOTION.
        edt(() -> {
            PlayComponent pc = fe[0].getPlayComponent();
            Frame f = fe[0].getFrame();
            assertEquals(5, f.size());
            assertEquals(EditMode.FAST_MOTION, pc.getMode());
            // Painted again off screen, as in editor, before pixel positions are worked out.
            fe[0].paint(new BufferedImage(fe[0].getWidth(), fe[0].getHeight(), BufferedImage.TYPE_INT_RGB).getGraphics());
            PositionStencil pg = (PositionStencil) f.get(0);
            Point p = at(fe[0], pg, 0);
            mouse(fe[0], MouseEvent.MOUSE_PRESSED, p, InputEvent.BUTTON1_DOWN_MASK);
            // Three drag steps of (15, 20) pixels from the first stencil's centre draw a motion of
            // 45 by 60 pixels.
            for (int i = 0; i < 3; i++) {
                p.translate(15, 20);
                mouse(fe[0], MouseEvent.MOUSE_DRAGGED, p, InputEvent.BUTTON1_DOWN_MASK);
            }
            mouse(fe[0], MouseEvent.MOUSE_RELEASED, p, 0);
            assertEquals(1, pg.getRoutes(f).size());
            // Control Tab goes from FAST_MOTION to GENERAL and back again; with Shift added it
            // goes the other way, back to GENERAL.
            key(fe[0], KeyEvent.VK_TAB, CTRL);
            assertEquals(EditMode.GENERAL, pc.getMode());
            key(fe[0], KeyEvent.VK_TAB, CTRL);
            assertEquals(EditMode.FAST_MOTION, pc.getMode());
            key(fe[0], KeyEvent.VK_TAB, CTRL | InputEvent.SHIFT_DOWN_MASK);
            assertEquals(EditMode.GENERAL, pc.getMode());
        });
    }
}
