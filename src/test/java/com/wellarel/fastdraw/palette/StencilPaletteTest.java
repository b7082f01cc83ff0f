/*
 * Starts one main window over a temporary project and checks the stencil palette against it. The
 * tests stamp positions into a frame editor by drag and by click-then-click, and save a stencil
 * through its dialog into a new group. They rename and remove saved stencils and groups from their
 * popup menus, and restore group order and collapsed state. Persistence is checked by saving the
 * project and loading it into a new palette. Modal boxes are opened with later, so the test thread
 * stays free to poll for them and answer them, while edt runs the checks and rethrows their
 * failures on the test thread.
 */
package com.wellarel.fastdraw.palette;

import static org.junit.jupiter.api.Assertions.*;

import com.google.inject.AbstractModule;
import com.wellarel.commons.Commons;
import com.wellarel.commons.dictionary.Sport;
import com.wellarel.fastdraw.FastDrawGUI;
import com.wellarel.fastdraw.ProgramSettings;
import com.wellarel.fastdraw.Project;
import com.wellarel.fastdraw.court.Court;
import com.wellarel.fastdraw.drawing.FastAddComponent;
import com.wellarel.fastdraw.drawing.FastAddSource;
import com.wellarel.fastdraw.drawing.Frame;
import com.wellarel.fastdraw.drawing.FrameEditor;
import com.wellarel.fastdraw.stencil.PositionStencil;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

import org.bushe.swing.event.annotation.AnnotationProcessor;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The palette and saved stencils as the main window joins them (needs a display). */
class StencilPaletteTest {
    /**
     * Like Runnable but allowed to throw checked exceptions, so reflection and project I/O can run
     * inside edt and later.
     */
    interface Step { void run() throws Exception; }

    static File file;
    static Project project;
    static FastDrawGUI gui;

    @BeforeAll
    static void start() throws Exception {
        // Bindings that the window and palette look up through Commons: the sport, and
        // FastAddComponent for FastAddSource.
        Commons.initialize(new AbstractModule() {
            protected void configure() {
                bind(Sport.class).toInstance(Sport.BASKETBALL);
                bind(FastAddSource.class).to(FastAddComponent.class);
            }
        });
        // Only the unique name is kept; the file is deleted at once, so nothing is on disk until
        // the project is saved, and deleteOnExit removes what the saves write.
        file = File.createTempFile("palette", ".fdproject");
        file.delete();
        file.deleteOnExit();
        project = new Project(Sport.BASKETBALL, file);
        edt(() -> {
            // The constructor and show are reached by reflection with access checks turned off.
            Constructor<FastDrawGUI> c = FastDrawGUI.class.getDeclaredConstructor(Project.class);
            c.setAccessible(true);
            gui = c.newInstance(project);
            Method show = FastDrawGUI.class.getDeclaredMethod("show");
            show.setAccessible(true);
            show.invoke(gui);
        });
    }

    @AfterAll
    static void stop() throws Exception {
        // The palette keeps its group order in preferences under a key holding the project's UUID;
        // removing it keeps this temporary project's order out of later runs.
        ProgramSettings.getPreferences(StencilPalette.class).remove("PaletteOrder." + project.getUUID());
        edt(() -> gui.getFrame().dispose());
    }

    @Test
    void positionIsStampedByDragAndByClickThenClick() throws Exception {
        edt(() -> {
            // The first position icon and the first frame editor, in the window's component order.
            StencilIcon icon = all(palette(), FastDrawStencilPalette.PositionIcon.class).get(0);
            FrameEditor fe = (FrameEditor) all(gui.getFrame(), FrameEditor.class).get(0);
            Frame frame = fe.getFrame();
            int n = frame.size();
            // The editor's centre is converted into the icon's coordinates, because drag events go
            // to the icon where the press began.
            Point p = SwingUtilities.convertPoint(fe, fe.getWidth() / 2, fe.getHeight() / 2, icon);
            mouse(icon, MouseEvent.MOUSE_PRESSED, 5, 5);
            mouse(icon, MouseEvent.MOUSE_DRAGGED, p.x, p.y);
            mouse(icon, MouseEvent.MOUSE_RELEASED, p.x, p.y);
            assertEquals(n + 1, frame.size());
            // A press and release on the icon with no drag arms it, and the next click on the
            // editor stamps there.
            mouse(icon, MouseEvent.MOUSE_PRESSED, 5, 5);
            mouse(icon, MouseEvent.MOUSE_RELEASED, 5, 5);
            mouse(fe, MouseEvent.MOUSE_PRESSED, fe.getWidth() / 3, fe.getHeight() / 3);
            mouse(fe, MouseEvent.MOUSE_RELEASED, fe.getWidth() / 3, fe.getHeight() / 3);
            assertEquals(n + 2, frame.size());
            assertTrue(frame.get(n + 1) instanceof PositionStencil);
            // The stamped stencil becomes the editor's selection.
            assertSame(frame.get(n + 1), fe.getSelectedStencil());
        });
    }

    @Test
    void dialogSavesIntoNewGroupAndReopenedProjectRestoresIt() throws Exception {
        // The dialog is built with later because it is modal and would block; window then polls
        // for it.
        later(() -> new SavedStencilDialog(new PositionStencil("X", 10, 10)));
        Window d = window("Save Stencil");
        later(() -> button(d, "Add...").doClick());
        answer("Offense");
        // A second Add... with the same name padded by spaces is matched after trimming, and an
        // already-exists message answers it.
        later(() -> button(d, "Add...").doClick());
        answer(" Offense ");
        answer(JOptionPane.OK_OPTION); // "already exists"
        edt(() -> {
            assertEquals("Offense", all(d, JComboBox.class).get(0).getSelectedItem());
            JTextField name = all(d, JTextField.class).get(0);
            name.setText("A name of more than twenty");
            // The name field keeps only the first 20 characters.
            assertEquals("A name of more than ", name.getText());
            name.setText("Screen");
            button(d, "Ok").doClick();
        });
        // Exactly one Offense group remains after the two attempts.
        assertEquals(1, project.getSavedStencilManager().getGroupNames().stream().filter("Offense"::equals).count());
        edt(() -> assertEquals("Screen", icon(palette(), "Offense", "Screen").getText()));
        edt(() -> {
            // stamped by click-then-click, it lands centred on the click
            FrameEditor fe = (FrameEditor) all(gui.getFrame(), FrameEditor.class).get(0);
            mouse(icon(palette(), "Offense", "Screen"), MouseEvent.MOUSE_PRESSED, 5, 5);
            mouse(icon(palette(), "Offense", "Screen"), MouseEvent.MOUSE_RELEASED, 5, 5);
            mouse(fe, MouseEvent.MOUSE_PRESSED, fe.getWidth() / 4, fe.getHeight() * 3 / 4);
            mouse(fe, MouseEvent.MOUSE_RELEASED, fe.getWidth() / 4, fe.getHeight() * 3 / 4);
            // The click pixel is mapped back into court units and compared with the new stencil's
            // centre.
            Point2D click = fe.inverseTransform(new Point(fe.getWidth() / 4, fe.getHeight() * 3 / 4), null);
            Rectangle2D r = fe.getFrame().get(fe.getFrame().size() - 1).getBoundingRectangle(Court.Orientation.Vertical);
            assertEquals(click.getX(), r.getCenterX(), 1e-3);
            assertEquals(click.getY(), r.getCenterY(), 1e-3);
        });
        // The group and its stencil survive a save and a reopen.
        edt(() -> assertNotNull(icon(reopened(), "Offense", "Screen")));
    }

    @Test
    void savedIconIsRenamedRemovedAndItsGroupRemoved() throws Exception {
        edt(() -> {
            for (String s : new String[] {"Zone", "Trap", "Press"}) {
                project.getSavedStencilManager().add("Defense", s, new PositionStencil(s, 5, 5));
            }
        });
        // Rename asks for the new name, and each Remove asks for a yes.
        popup("Zone", "Rename...");
        answer("Man");
        popup("Trap", "Remove");
        answer(JOptionPane.YES_OPTION);
        edt(() -> {
            StencilPalette p = reopened();
            assertNotNull(icon(p, "Defense", "Man"));
            assertNull(icon(p, "Defense", "Trap"));
            assertNotNull(icon(p, "Defense", "Press"));
        });
        popup("Man", "Remove Entire Group");
        answer(JOptionPane.YES_OPTION);
        edt(() -> {
            // The group is gone from the live palette, from a reopened one and from the manager.
            assertNull(palette().getStencilIconContainer("Defense"));
            assertNull(reopened().getStencilIconContainer("Defense"));
            assertFalse(project.getSavedStencilManager().getGroupNames().contains("Defense"));
        });
    }

    @Test
    void droppedGroupOrderAndCollapsedFlagAreRestored() throws Exception {
        edt(() -> {
            for (String g : new String[] {"G1", "G2"}) {
                project.getSavedStencilManager().add(g, g, new PositionStencil(g, 5, 5));
            }
            StencilPalette p = palette();
            // A click on G1's title at (30, 5) collapses it, and the reopened palette must keep
            // that.
            mouse(p.getStencilIconContainer("G1"), MouseEvent.MOUSE_CLICKED, 30, 5);
            List<String> names = names(p);
            // The drops are counted in slots of one title height plus the palette gap; n slots
            // down is the boundary below the n-th group.
            int slot = StencilIconContainer.TITLE_HEIGHT + StencilPalette.GAP;
            // the drop nearest the boundary below the second group puts the first group second
            drag((JComponent) p.getComponent(0), 2 * slot);
            // Expected order: the first name moves to index 1.
            names.add(1, names.remove(0));
            assertEquals(names, names(p));
            // a drop past the last group puts it last
            drag((JComponent) p.getComponent(0), names.size() * slot - 2);
            names.add(names.remove(0));
            assertEquals(names, names(p));
            // The reopened palette, built from the saved project and preferences, must show the
            // same order and collapsed flags.
            StencilPalette r = reopened();
            assertEquals(names, names(r));
            assertTrue(r.getStencilIconContainer("G1").isCollapsed());
            assertFalse(r.getStencilIconContainer("G2").isCollapsed());
        });
    }

    static void drag(JComponent c, int paletteY) {
        mouse(c, MouseEvent.MOUSE_PRESSED, 30, 5);
        // A palette y becomes the dragged component's own y by subtracting its top within the
        // palette.
        mouse(c, MouseEvent.MOUSE_DRAGGED, 30, paletteY - c.getY());
        mouse(c, MouseEvent.MOUSE_RELEASED, 30, paletteY - c.getY());
    }

    static List<String> names(StencilPalette p) {
        List<String> l = new ArrayList<>();
        for (Component c : p.getComponents()) {
            // Uses component names, which the assertions compare with group names.
            l.add(c.getName());
        }
        return l;
    }

    static StencilPalette palette() {
        return all(gui.getFrame(), FastDrawStencilPalette.class).get(0);
    }

    /** A new palette given the project as saved and read back */
    static StencilPalette reopened() throws Exception {
        // Saves first, so Project.open reads the latest state from the file.
        project.save();
        StencilPalette p = new FastDrawStencilPalette();
        p.handleProjectChanged("ProjectChanged", Project.open(file));
        // unprocess removes any event-bus subscriptions made from the palette's annotations, so
        // this extra palette does not react to later events.
        AnnotationProcessor.unprocess(p);
        return p;
    }

    static SavedStencilIcon icon(StencilPalette p, String group, String name) {
        // Returns null when no icon in the group has that text.
        StencilIconContainer c = p.getStencilIconContainer(group);
        for (SavedStencilIcon i : all(c, SavedStencilIcon.class)) {
            if (i.getText().equals(name)) {
                return i;
            }
        }
        return null;
    }

    static void popup(String name, String item) throws Exception {
        edt(() -> icon(palette(), "Defense", name).showPopup(0, 0));
        // The shown popup is taken as the first element of the menu selection path.
        JPopupMenu menu = (JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0];
        // The item is clicked with later because it may open a modal box, which answer then
        // handles.
        later(() -> button(menu, item).doClick());
    }

    static AbstractButton button(Container root, String text) {
        // Finds the first button, depth first, with exactly that text; get throws if there is
        // none.
        return all(root, AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().get();
    }

    static Window window(String title) throws Exception {
        // Polls up to 100 times, 50 ms apart (about five seconds), for a showing dialog with that
        // title.
        for (int i = 0; i < 100; i++) {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && w instanceof java.awt.Dialog && title.equals(((java.awt.Dialog) w).getTitle())) {
                    return w;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no window " + title);
    }

    /** Answers the message box on show: a String as input, an Integer as the option chosen */
    static void answer(Object value) throws Exception {
        JOptionPane pane = all(window("FastDraw"), JOptionPane.class).get(0);
        edt(() -> {
            // A String is set as the input value and confirmed with OK; anything else is set as
            // the chosen option. Setting the value closes the box.
            if (value instanceof String) {
                pane.setInputValue(value);
                pane.setValue(JOptionPane.OK_OPTION);
            } else {
                pane.setValue(value);
            }
        });
        // The empty run waits for the code that follows the box's return to finish on the event
        // thread.
        edt(() -> { });
    }

    static void mouse(Component c, int id, int x, int y) {
        // Button 1 is held for press and drag and released for release and click.
        int mods = (id == MouseEvent.MOUSE_RELEASED || id == MouseEvent.MOUSE_CLICKED) ? 0 : MouseEvent.BUTTON1_DOWN_MASK;
        c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), mods, x, y, 1, false, MouseEvent.BUTTON1));
    }

    /**
     * Searches depth first, each component before its children, so get(0) is the first match in
     * that order.
     */
    static <T> List<T> all(Container root, Class<T> type) {
        List<T> l = new ArrayList<>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) {
                l.add(type.cast(c));
            }
            if (c instanceof Container) {
                l.addAll(all((Container) c, type));
            }
        }
        return l;
    }

    static void edt(Step s) throws Exception {
        // Failures inside the step are caught on the event thread and rethrown here, so the test
        // reports the original exception or assertion instead of a wrapper from invokeAndWait.
        Exception[] e = new Exception[1];
        AssertionError[] a = new AssertionError[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                s.run();
            } catch (Exception x) {
                e[0] = x;
            } catch (AssertionError x) {
                a[0] = x;
            }
        });
        if (e[0] != null) throw e[0];
        if (a[0] != null) throw a[0];
    }

    static void later(Step s) {
        SwingUtilities.invokeLater(() -> {
            try {
                s.run();
            } catch (Exception x) {
                // Checked exceptions are wrapped and thrown on the event thread, so they never
                // reach the test thread.
                throw new RuntimeException(x);
            }
        });
    }
}
