/*
 * Holds groups of stencil icons as a vertical stack of StencilIconContainer panels and keeps that
 * stack in step with project events delivered over EventBus, to which the constructor subscribes
 * the annotated handlers. On a project change or reload request, it refreshes positions and lets
 * the saved-stencil manager refill the palette. It then reorders the groups from a per-project
 * record in Java preferences, which saveOrder writes. Groups added through
 * add(StencilIconContainer) can be dragged to a new place, and the drag handlers share dropY,
 * interval and index with paintChildren, which draws the insertion line while dropY is not
 * negative.
 */
package com.wellarel.fastdraw.palette;

import com.wellarel.commons.ui.DragAndDropAction;
import com.wellarel.commons.ui.GraphicsUtil;
import com.wellarel.commons.ui.layout.JTitledPanel;
import com.wellarel.commons.ui.layout.LeftSideLayout;
import com.wellarel.commons.util.UnhandledExceptionHandler;
import com.wellarel.fastdraw.FastDrawGUI;
import com.wellarel.fastdraw.ProgramSettings;
import com.wellarel.fastdraw.Project;
import com.wellarel.fastdraw.position.Positions;
import com.wellarel.fastdraw.stencil.Stencil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Shape;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;

import org.bushe.swing.event.annotation.AnnotationProcessor;
import org.bushe.swing.event.annotation.EventSubscriber;
import org.bushe.swing.event.annotation.EventTopicSubscriber;

public abstract class StencilPalette
    extends JPanel
{
    public static final int GAP = 8;

    private boolean isDragging = false;

    /**
     * Mouse y of the drag over this panel, or -1 when no insertion line should be drawn.
     */
    private int dropY = -1;
    /**
     * Pixel height of one slot (the dragged group's image height plus GAP), and below it the slot
     * index the group would drop into.
     */
    private int interval = -1;
    private int index = -1;

    public StencilPalette() {
        super(new LeftSideLayout(0, GAP, true));
        setBackground(Color.white);
        AnnotationProcessor.process(this);
    }

    public abstract void updatePositions(Positions pos);

    @EventTopicSubscriber(topic = "PositionsUpdated")
    public void handlePositionsUpdated(String topic, Positions pos) {
        updatePositions(pos);
        GraphicsUtil.getComponentAncestor(JFrame.class, this).repaint();
    }

    @EventSubscriber
    public void handleStencilRemoved(SavedStencilManager.StencilRemoved event) {
        invalidate();
        GraphicsUtil.getComponentAncestor(JFrame.class, this).repaint();

    }

    @EventSubscriber
    public void handleStencilAdded(SavedStencilManager.StencilAdded event) {
       // A group seen for the first time gets a new container, added through add so it can be
       // dragged; the parent is laid out before scrolling so the container's bounds are current.
       StencilIconContainer c = getStencilIconContainer(event.group);
        if (c == null) {
            c = new StencilIconContainer(event.group, new LeftSideLayout(0, 2, true));
            add(c);
        }
        c.add(new SavedStencilIcon(event.stencil,event.name,event.data));
        getParent().validate();
        scrollRectToVisible(c.getBounds());
        GraphicsUtil.getComponentAncestor(JFrame.class, this).repaint();
    }

    @EventTopicSubscriber(topic = "ReloadStencils")
    public void handleReloadStencilRequest(String topic, Project proj) {
        handleProjectChanged(topic, proj);
    }

    @EventTopicSubscriber(topic = "ProjectChanged")
    public void handleProjectChanged(String topic, Project proj) {
        // A null project is ignored; the order is restored only after the manager's restore call,
        // so groups it adds are included.
        if (proj != null) {
            if (proj.positions != null) {
                updatePositions(proj.positions);
            }
            try {
                proj.getSavedStencilManager().restoreSavedStencilsToPalette(this);
            } catch (IOException e) {
                new UnhandledExceptionHandler().uncaughtException(e);
            }
            restoreOrder();
        }
    }

    public int getIndexOf(Component c) {
        for (int i = 0; i < getComponentCount(); i++) {
            if (getComponent(i) == c) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Matches a container by its component name; the first match wins, and null is returned when
     * none matches.
     */
    public StencilIconContainer getStencilIconContainer(String name) {
        Component c[] = getComponents();
        for (int i = 0; i < c.length; i++) {
            if (c[i] instanceof StencilIconContainer) {
                if (name.equals(c[i].getName())) {
                    return (StencilIconContainer) c[i];
                }
            }
        }
        return null;
    }

    public void add(final StencilIconContainer c) {
        // Appends the container, then gives it a drag-and-drop action; each call attaches a new
        // action, while restoreOrder moves existing containers with addImpl, which attaches none.
        addImpl(c, null, -1);

        DragAndDropAction dd = new DragAndDropAction(c, this) {
            public void componentDropped(JComponent dropTarget, int clientX, int clientY, int x, int y) {
                setDragging(false);
                c.setBeingDragged(false);
                interval = c.getDragImageSize().height + GAP;
                // Rounds to the nearest slot boundary: with a 40-pixel image the interval is 48,
                // so y = 70 gives (70 + 24) / 48 = 1, capped at the child count.
                index = Math.min((y + interval / 2) / interval, getComponentCount());
                dropY = -1;

                try {
                    // Re-adding a child first removes it from this panel, which shifts later
                    // children up one; so with groups A, B, C, dragging A to slot 2 inserts it at
                    // 1, giving B, A, C.
                    if (index > getIndexOf(c)) {
                        index--;
                    }
                    addImpl(c, null, index);
                } catch (Exception e) {
                    // Any failure falls back to appending the group at the end.
                    addImpl(c, null, -1);
                }

                FastDrawGUI.getUI().getFrame().repaint();
            }

            protected void componentDragged(JComponent componentBeingDragged, int componentX, int componentY, int mouseX, int mouseY) {
                setDragging(true);
                c.setBeingDragged(true);
                dropY = mouseY;
                interval = c.getDragImageSize().height + GAP;
                index = Math.min((mouseY + interval / 2) / interval, getComponentCount());
                repaint();
            }

            protected void componentDraggedOffTarget() {
                dropY = -1;
            }

            protected void dragAbandoned() {
                setDragging(false);
                c.setBeingDragged(false);
                dropY = -1;
            }
        };
        dd.setDragOnMousePress(false);
        dd.setNotifyDropTargetDuringDrag(true);
    }

    protected static ImageIcon createImageIcon(String path) {
        // Resolves the path through Stencil's class, so a relative path is looked up in that
        // class's package; a missing resource prints a message and yields null.
        java.net.URL imgURL = Stencil.class.getResource(path);
        if (imgURL != null) {
            return new ImageIcon(imgURL, null);
        } else {
            System.err.println("Couldn't find file: " + path);
            return null;
        }
    }

    /**
     * Writes one record per group container, its name as UTF and then its collapsed flag, into a
     * byte array stored under a key built from the current project's UUID; any exception is
     * discarded.
     */
    public void saveOrder() {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);

        try {
            Component cmp[] = getComponents();
            for (int i = 0; i < cmp.length; i++) {
                if (cmp[i] instanceof StencilIconContainer) {
                    StencilIconContainer c = (StencilIconContainer) cmp[i];
                    d.writeUTF(c.getName());
                    d.writeBoolean(c.isCollapsed());
                }
            }
            Preferences prefs = ProgramSettings.getPreferences(StencilPalette.class);
            prefs.putByteArray("PaletteOrder." + Project.getCurrent().getUUID(), b.toByteArray());
            prefs.flush();
        }
        catch(Exception ex){}
    }

    public void restoreOrder() {
        // Every current child is set aside and the panel emptied so stored groups can be re-added
        // in saved order; children the record does not place are appended afterwards in their
        // former order.
        List<Component> unplaced = new ArrayList<Component>();
        Component cmp[] = getComponents();
        for (int i = 0; i < cmp.length; i++) {
            unplaced.add(cmp[i]);
        }
        removeAll();
        try {
            byte[] stored = ProgramSettings.getPreferences(StencilPalette.class).getByteArray("PaletteOrder." + Project.getCurrent().getUUID(), null);
            if (stored != null) {
                DataInputStream d = new DataInputStream(new ByteArrayInputStream(stored));
                // Reads records until the stream runs out; the EOFException that ends the data is
                // the normal exit and is caught below.
                while (true) {
                    String name = d.readUTF();
                    boolean collapsed = d.readBoolean();
                    // A stored name with no matching container is skipped, and each container is
                    // placed at most once because it is removed from unplaced once matched.
                    for (int i = 0; i < unplaced.size(); i++) {
                        Component c = unplaced.get(i);
                        if (c instanceof StencilIconContainer) {
                            if (name.equals(c.getName())) {
                                ((StencilIconContainer) c).setCollapsed(collapsed);
                                addImpl(c, null, -1);
                                unplaced.remove(c);
                                break;
                            }
                        }
                    }
                }
            }
        } catch (EOFException e) {
        } catch (Exception e) {
            e.printStackTrace();
        }
        Iterator<Component> i = unplaced.iterator();
        while (i.hasNext()) {
            addImpl(i.next(), null, -1);
        }
        validate();
    }

  

    public boolean isDragging() {
        return isDragging;
    }

    public void setDragging(boolean dragging) {
        // Only a real change re-lays out and repaints; each child is invalidated first so validate
        // recomputes all of them.
        if (isDragging != dragging) {
            isDragging = dragging;
            Component[] c = getComponents();
            for (int i = 0; i < c.length; i++) {
                c[i].invalidate();
            }
            validate();
            repaint();
        }
    }

    protected void paintChildren(Graphics g) {
        super.paintChildren(g);
        if (dropY >= 0) {
            Shape clip = g.getClip();
            // The clip is cleared so the full-width line shows even where the repaint region does
            // not cover it, then restored for later painting.
            g.setClip(null);
            g.setColor(JTitledPanel.darkBlue);

            // A 2-pixel bar just above the slot boundary: slot 1 with a 48-pixel interval is drawn
            // at y = 44.
            g.fillRect(0, index * interval - 4, getWidth(), 2);

            g.setClip(clip);
        }
    }
}
