package com.wellarel.commons.ui;

import java.awt.AlphaComposite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

/**
 * Mouse-driven drag of a source component onto one of a set of drop targets. The two-argument
 * form stays installed on the source and handles every later drag; the four-argument form starts
 * a drag at once from a mouse event. A source that is a DragAndDropPaintable is shown following
 * the mouse, painted with its origin at the pointer.
 */
public abstract class DragAndDropAction {
    private final JComponent source;
    private final ArrayList<JComponent> targets;
    private final int button;
    private boolean dragOnMousePress = true;
    private boolean notifyDropTargetDuringDrag = false;

    private Point start = null;
    private boolean dragging = false;
    private JComponent lastTarget = null;
    private DragImage dragImage = null;

    private final MouseAdapter mouseHandler = new MouseAdapter() {
        public void mousePressed(MouseEvent e) {
            // Other buttons are ignored, and a press during a drag does not restart it.
            if (e.getButton() != button || dragging) {
                return;
            }
            start = e.getPoint();
            // When off, the drag starts at the first mouseDragged after the press.
            if (dragOnMousePress) {
                startDrag(e);
            }
        }

        public void mouseDragged(MouseEvent e) {
            // Motion without a preceding press of the button, or after release, is ignored.
            if (start == null) {
                return;
            }
            if (!dragging) {
                startDrag(e);
            }
            // Every drag event moves the image and rechecks the target, the first one included.
            dragTo(e);
        }

        public void mouseReleased(MouseEvent e) {
            if (e.getButton() != button) {
                return;
            }
            if (dragging) {
                drop(e);
            }
            // Cleared so later motion starts nothing until the next press.
            start = null;
        }
    };

    /** Installs a drag of the source onto the target; it starts on every later press or drag */
    public DragAndDropAction(JComponent source, JComponent target) {
        this.source = source;
        this.targets = new ArrayList<JComponent>();
        this.targets.add(target);
        this.button = MouseEvent.BUTTON1;
        // The same adapter takes both press/release and motion events.
        source.addMouseListener(mouseHandler);
        source.addMouseMotionListener(mouseHandler);
    }

    /** Starts dragging the source now, from the given event, onto any of the targets */
    public DragAndDropAction(JComponent source, ArrayList<JComponent> targets, int button, MouseEvent e) {
        this.source = source;
        this.targets = targets;
        this.button = button;
        source.addMouseListener(mouseHandler);
        source.addMouseMotionListener(mouseHandler);
        // The press point in source coordinates, later passed as startX and startY.
        start = SwingUtilities.convertPoint(e.getComponent(), e.getPoint(), source);
        // The mouse is already down, so the drag starts now rather than on the next press.
        startDrag(e);
        dragTo(e);
    }

    public void setDragOnMousePress(boolean dragOnMousePress) {
        this.dragOnMousePress = dragOnMousePress;
    }

    public void setNotifyDropTargetDuringDrag(boolean notify) {
        this.notifyDropTargetDuringDrag = notify;
    }

    /**
     * Called when the drag is released over a target.
     *
     * @param target the target under the mouse
     * @param startX the press point in source coordinates
     * @param x the drop point in target coordinates
     */
    public abstract void componentDropped(JComponent target, int startX, int startY, int x, int y);

    /** Called when the drag is released over no target */
    protected abstract void dragAbandoned();

    /**
     * Called while the mouse moves over a target (if enabled by setNotifyDropTargetDuringDrag).
     * By default the target is repainted so it can show drop feedback.
     */
    protected void componentDragged(JComponent target, int startX, int startY, int x, int y) {
        target.repaint();
    }

    /** Called when the mouse leaves the targets during a drag; by default the target left is repainted */
    protected void componentDraggedOffTarget() {
        if (lastTarget != null) {
            lastTarget.repaint();
        }
    }

    /** Ends a drag in progress without calling back and removes the action from the source */
    public void cancel() {
        // No callback: neither componentDropped nor dragAbandoned is called.
        dispose();
    }

    /** Removes the listeners and the drag image */
    public void dispose() {
        dragging = false;
        start = null;
        lastTarget = null;
        source.removeMouseListener(mouseHandler);
        source.removeMouseMotionListener(mouseHandler);
        hideDragImage();
    }

    private void startDrag(MouseEvent e) {
        dragging = true;
        lastTarget = null;
        JRootPane root = source.getRootPane();
        // A drag image only for paintable sources inside a root pane; otherwise the drag is shown
        // by nothing.
        if ((source instanceof DragAndDropPaintable) && (root != null)) {
            dragImage = new DragImage((DragAndDropPaintable) source);
            JLayeredPane layers = root.getLayeredPane();
            // Covers the whole layered pane, so the image can be painted anywhere in the window.
            dragImage.setBounds(0, 0, layers.getWidth(), layers.getHeight());
            layers.add(dragImage, JLayeredPane.DRAG_LAYER);
        }
    }

    private void dragTo(MouseEvent e) {
        if (dragImage != null) {
            // Pointer in drag image coordinates, which are those of the layered pane.
            dragImage.pointer = SwingUtilities.convertPoint(e.getComponent(), e.getPoint(), dragImage);
            dragImage.repaint();
        }
        JComponent target = findTarget(e);
        if (target != null) {
            // Tracked so leaving the targets is reported once.
            lastTarget = target;
            if (notifyDropTargetDuringDrag) {
                Point p = SwingUtilities.convertPoint(e.getComponent(), e.getPoint(), target);
                componentDragged(target, start.x, start.y, p.x, p.y);
            }
        } else if (lastTarget != null) {
            if (notifyDropTargetDuringDrag) {
                componentDraggedOffTarget();
            }
            lastTarget = null;
        }
    }

    private void drop(MouseEvent e) {
        JComponent target = findTarget(e);
        // State is reset and the image removed before the callbacks, so a callback may dispose or
        // start another drag.
        Point from = start;
        dragging = false;
        lastTarget = null;
        hideDragImage();
        if (target != null) {
            Point p = SwingUtilities.convertPoint(e.getComponent(), e.getPoint(), target);
            componentDropped(target, from.x, from.y, p.x, p.y);
        } else {
            dragAbandoned();
        }
    }

    /** The showing target whose visible part lies under the mouse, or null */
    private JComponent findTarget(MouseEvent e) {
        // List order decides when targets overlap: the first showing one wins.
        for (JComponent t : targets) {
            if (t.isShowing()) {
                Point p = SwingUtilities.convertPoint(e.getComponent(), e.getPoint(), t);
                // Parts of a target clipped away by its ancestors do not count.
                if (t.getVisibleRect().contains(p)) {
                    return t;
                }
            }
        }
        return null;
    }

    private void hideDragImage() {
        if (dragImage != null) {
            java.awt.Container parent = dragImage.getParent();
            if (parent != null) {
                parent.remove(dragImage);
                // The parent is repainted to clear the last drawn image.
                parent.repaint();
            }
            dragImage = null;
        }
    }

    /** Transparent layer over the window that paints the source's drag image at the pointer */
    private static class DragImage extends JComponent {
        private final DragAndDropPaintable paintable;
        Point pointer = null;

        DragImage(DragAndDropPaintable paintable) {
            this.paintable = paintable;
        }

        protected void paintComponent(Graphics g) {
            if (pointer != null) {
                Graphics2D g2 = (Graphics2D) g.create();
                // The image's origin is the pointer.
                g2.translate(pointer.x, pointer.y);
                // Painted 60% opaque over the window.
                g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.6f));
                paintable.paintDragImage(g2);
                g2.dispose();
            }
        }
    }
}
