package com.wellarel.fastdraw.palette;

import com.wellarel.commons.ui.DragAndDropPaintable;
import com.wellarel.commons.ui.RubberStampAction;
import com.wellarel.commons.util.UnhandledExceptionHandler;
import com.wellarel.fastdraw.court.Court;
import com.wellarel.fastdraw.court.RenderProperties;
import com.wellarel.fastdraw.drawing.Frame;
import com.wellarel.fastdraw.drawing.FrameEditor;
import com.wellarel.fastdraw.stencil.Stencil;

import java.awt.AWTEvent;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * Palette entry that makes stencils. Pressing it starts a rubber stamp: releasing over a frame
 * stamps a new stencil there; releasing anywhere else keeps the stamp until the next press, which
 * stamps when it falls on a frame and drops the stamp otherwise.
 */
public abstract class StencilIcon
    extends JLabel
    implements DragAndDropPaintable
{
    /**
     * Shared by subclasses; SavedStencilIcon derives a bold 10 pt face from it.
     */
    protected static Font arial = new Font("Arial", Font.PLAIN, 10);

    /** Render properties shared by all palette icons */
    protected static RenderProperties renderPropsPalette = new RenderProperties();

    protected Stencil stencilTemplate;

    public StencilIcon(String name, Icon icon, int horizontalAlignment, String toolTip, Font font) {
        super(name, icon, horizontalAlignment);
        setToolTipText(toolTip);
        setFont(font);
        addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                // A left press that is also a popup trigger starts no stamp.
                if (e.getButton() == MouseEvent.BUTTON1 && !e.isPopupTrigger()) {
                    new StampAction(e);
                }
            }
        });
    }

    /** Makes a new stencil at the court point x, y */
    public abstract Stencil createStencil(double x, double y);

    /** Whether a stamped stencil opens for editing at once */
    public abstract boolean startInEditMode();

    public Dimension getDragImageSize() {
        return new Dimension(getIcon().getIconWidth(), getIcon().getIconHeight());
    }

    public void paintDragImage(Graphics2D g) {
        // The render properties are shared by every icon, so the scale is set again before each
        // paint.
        useIconScale();
        getIcon().paintIcon(this, g, 0, 0);
    }

    protected void paintComponent(Graphics g) {
        useIconScale();
        super.paintComponent(g);
    }

    /**
     * Gives the shared render properties the scale at which the icon draws its template (70% of
     * the icon by the tighter side), so lines come out as thin as on the court.
     */
    private void useIconScale() {
        if (stencilTemplate != null && getIcon() != null) {
            Rectangle2D b = stencilTemplate.getBoundingRectangle(Court.Orientation.Vertical);
            // Same formula as SavedStencilIcon: a 60x40 template in a 30x40 icon gives 0.35.
            renderPropsPalette.scale = 0.7 * Math.min(getIcon().getIconHeight() / b.getHeight(), getIcon().getIconWidth() / b.getWidth());
        }
    }

    /** Adds a new stencil to the frame of the editor at the mouse point x, y of the editor */
    void stampOnto(FrameEditor fe, int x, int y) {
        Frame frm = fe.getFrame();
        // An editor showing no frame takes no stamp.
        if (frm == null) {
            return;
        }
        try {
            // The mouse point of the editor is turned into court coordinates.
            Point2D p = fe.inverseTransform(new Point2D.Double(x, y), null);
            Stencil s = createStencil(p.getX(), p.getY());
            frm.add(s);
            fe.getRestoreManager().addedStencils(frm, Arrays.asList(s));
            frm.getPlay().setModified();
            fe.setSelectedStencil(s);
            if (startInEditMode()) {
                s.startEditMode(fe, x, y);
            }
        } catch (Exception ex) {
            // Any failure while adding is reported and not passed to the caller.
            new UnhandledExceptionHandler().uncaughtException(ex);
        }
    }

    private class StampAction
        extends RubberStampAction
    {
        /**
         * Set while waiting for the press that follows a plain click.
         */
        private AWTEventListener waitForClick = null;

        StampAction(MouseEvent e) {
            super(StencilIcon.this, FrameEditor.getInstances(), MouseEvent.BUTTON1, e);
        }

        protected void stamp(JComponent target, int x, int y) {
            stampOnto((FrameEditor) target, x, y);
        }

        protected void dragAbandoned() {
            // The second abandonment, a press off the frames while waiting, ends the stamp.
            if (waitForClick != null) {
                super.dragAbandoned();
                return;
            }
            // Released off the frames (a plain click on the icon): the next press decides.
            waitForClick = new AWTEventListener() {
                public void eventDispatched(AWTEvent event) {
                    MouseEvent me = (MouseEvent) event;
                    if (me.getID() != MouseEvent.MOUSE_PRESSED) {
                        return;
                    }
                    JComponent target = targetAt(me);
                    if (target != null && me.getButton() == MouseEvent.BUTTON1) {
                        Point p = SwingUtilities.convertPoint(me.getComponent(), me.getPoint(), target);
                        // The offset within the dragged component is passed as 0, 0.
                        componentDropped(target, 0, 0, p.x, p.y);
                    } else {
                        dragAbandoned();
                    }
                }
            };
            // Registered with the toolkit, the listener sees mouse events in every window, not
            // just on this icon.
            Toolkit.getDefaultToolkit().addAWTEventListener(waitForClick, AWTEvent.MOUSE_EVENT_MASK);
        }

        public void dispose() {
            super.dispose();
            if (waitForClick != null) {
                // Without this the listener would stay registered after the stamp ends.
                Toolkit.getDefaultToolkit().removeAWTEventListener(waitForClick);
            }
        }

        private JComponent targetAt(MouseEvent me) {
            for (JComponent t : FrameEditor.getInstances()) {
                if (t.isShowing()) {
                    Point p = SwingUtilities.convertPoint(me.getComponent(), me.getPoint(), t);
                    // Only the visible part of an editor counts, and the first showing editor in
                    // the list that contains the point wins.
                    if (t.getVisibleRect().contains(p)) {
                        return t;
                    }
                }
            }
            return null;
        }
    }
}
