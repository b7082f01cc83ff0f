/*
 * Draws one frame of a play and turns mouse and key input into editing of its stencils: selecting,
 * moving, deleting, copy and paste, undo, and drag-and-drop of stencils or of the whole frame
 * between editors. The selected stencils live in an inner list that also fills the editor's shared
 * control-point list, and the overlay renderer and hit tests read both. A static list of all
 * editors and a static current editor decide which editor gets the listeners of the special modes;
 * updateFrameEditorMode swaps the installed mouse and key listeners whenever the PlayComponent's
 * "EditMode" property changes. Each edit first records state with the play's RestoreManager, then
 * changes the stencils, then marks the play modified and repaints. A drag inside the visible court
 * is shown as a temporary translation and committed on release; a drag that leaves the court
 * becomes a DragAndDropAction that carries the stencils to another editor.
 */
package com.wellarel.fastdraw.drawing;

import com.wellarel.commons.license.License;
import com.wellarel.commons.ui.DragAndDropAction;
import com.wellarel.commons.ui.MouseMultiAdapter;
import com.wellarel.commons.ui.RubberStampAction;
import com.wellarel.commons.ui.RubberStampTarget;
import com.wellarel.commons.util.ConversionToFeet;
import com.wellarel.commons.util.UnhandledExceptionHandler;
import com.wellarel.fastdraw.FastDrawGUI;
import com.wellarel.fastdraw.court.Court;
import com.wellarel.fastdraw.court.RenderProperties;
import com.wellarel.fastdraw.drawing.undo.RestoreManager;
import com.wellarel.fastdraw.stencil.ControlPoint;
import com.wellarel.fastdraw.stencil.PositionStencil;
import com.wellarel.fastdraw.stencil.Stencil;
import com.wellarel.fastdraw.stencil.YardLineStencil;
import com.wellarel.fastdraw.util.Clipboard;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JComponent;
import javax.swing.JOptionPane;

/**
 * Renders and provides interactive editing of a Frame.
 */
public class FrameEditor
    extends FrameUIRenderer
    implements com.wellarel.commons.ui.DragAndDropPaintable, RubberStampTarget
{
    /**
     * Ordered list of the selected stencils, where element 0 is the primary selection. In single
     * mode the primary's own control points are the real, editable ones, and any extra members
     * (its routes) get grey read-only copies. In multiple mode every member gets grey copies. The
     * public add methods are blocked so that every addition goes through methods that keep
     * FrameEditor.controlPoints in step with the members.
     */
    private class SelectionSet
        extends ArrayList<Stencil>
    {
        /**
         * Decides whether rebuildControlPoints makes grey copies for all members (true) or real
         * points for element 0 (false); clear resets it to false.
         */
        boolean multipleSelection = false;
        
        /** Sets the translation to apply to the selected stencils */
        public void setTemporaryTranslation(double translateX, double translateY) {
            // Preview only: the same offset goes to every member while dragging. move commits a
            // position, and a later call with (0, 0) removes the preview.
            for (Stencil s : this) {
                s.setTemporaryTranslation(translateX, translateY);
            }
        }
        
        /** Returns TRUE if the first selection is a ControlPoint */
        public boolean isControlPoint() {
            // get(0) throws on an empty list, which is caught so that an empty selection reports
            // false instead of failing.
            try {
                return (get(0) instanceof ControlPoint); 
            } catch (Exception e) {
                return false;
            }
        }
        
        /** Translates all selections */
        public void move(double x, double y, Rectangle2D.Double boundaries) {
            for (Stencil s : this) {
                // Every member is moved by the same court-unit delta with the same bounds; the
                // drag-out path passes null bounds.
                s.move(x, y, boundaries);
            }
        }
        
        /**
         * Returns the first selection, or NULL if there are 
         * no selections.
         */
        public Stencil getSelection() {
            // An empty list throws on get(0), which is turned into null here.
            try {
                return get(0);
            } catch (Exception e) {
                return null;
            }
        }
        
        /** Clears all selections and control points */
        @Override
        public void clear() {
            // Control points exist only for the selection, so clearing the members must also drop
            // every point and return to single mode.
            super.clear();
            FrameEditor.this.controlPoints.clear();
            setMultipleSelection(false);
        }
        
        /** Not supported; use addSelection */
        @Override
        public boolean add(Stencil s) {
            // Internal code calls super.add directly; blocking this keeps outside callers from
            // adding a member without its control points.
            throw new UnsupportedOperationException("use addSelection");
        }
        
        /** Not supported; use addSelection */
        @Override
        public void add(int index, Stencil s) {
            throw new UnsupportedOperationException("use addSelection");
        }
        
        /**
         * Sets the selection to the indicated stencil (and 
         * associated PositionRoutes); NULL is ignored.
         */
        public void setSelection(Stencil s) {
            // Null is ignored rather than clearing; callers clear with clear().
            if (s == null) {
                return;
            }
            
            // super.clear is used instead of clear so that the control point list is not wiped
            // yet: when a ControlPoint is being selected, the points of its owner stay visible and
            // pickable.
            super.clear();
            setMultipleSelection(false);
            super.add(s);
            
            // Selecting any ordinary stencil replaces all old handles; selecting a ControlPoint
            // keeps its siblings.
            if (!(s instanceof ControlPoint)) {
                FrameEditor.this.controlPoints.clear();
            }
            
            // Real, editable points of the new primary, positioned for the court's current
            // orientation.
            for (ControlPoint cp : s.getControlPoints(FrameEditor.this.getFrame().getCourt().getOrientation())) {
                FrameEditor.this.controlPoints.add(cp);
            }

            // A position brings its routes along, but they only get grey read-only points, so the
            // flag stays false and only the position's own handles can be edited while the whole
            // group moves together.
            if (s instanceof PositionStencil) {
                for (Stencil route : ((PositionStencil) s).getRoutes(FrameEditor.this.getFrame())) {
                    super.add(route);
                    addMultipleSelectionPoints(route);
                }
            }
        }
        
        /**
         * Adds a Stencil to the current selection (toggles if 
         * already selected)
         */
        public void addSelection(Stencil s) {
            // Null is ignored, as in setSelection.
            if (s == null) {
                return;
            }
            // Yard lines can never join a multiple selection, matching select-all and the lasso.
            if (s instanceof YardLineStencil) {
                return;
            }
            
            
            // On the switch from single to multiple mode, the primary's real handles are replaced
            // by grey copies for every existing member, so no editable handle remains.
            if (!isMultipleSelection()) {
                // we are transitioning to a multiple selection
                FrameEditor.this.controlPoints.clear();
                for (Stencil existingSelection : this) {
                    addMultipleSelectionPoints(existingSelection);
                }
            }
            setMultipleSelection(true);
            
            // Toggle off. Points are not indexed by stencil, so after removal all grey points are
            // rebuilt from the remaining members.
            if (contains(s)) {
                // toggle off if already selected
                remove(s);
                FrameEditor.this.controlPoints.clear();
                for (Stencil existingSelection : this) {
                    addMultipleSelectionPoints(existingSelection);
                }
            } else {
                // add control points and toggle on
                super.add(s);
                addMultipleSelectionPoints(s);
                if (s instanceof PositionStencil) {
                    for (Stencil route : ((PositionStencil) s).getRoutes(FrameEditor.this.getFrame())) {
                        // Skips routes that are already members, so a route is neither listed nor
                        // given grey points twice.
                        if (!contains(route)) {
                            super.add(route);
                            addMultipleSelectionPoints(route);
                        }
                    }
                }
            }
        }
        
        /**
         * Sets the selection to the passed set by making a 
         * copy (clearing existing)
         */
        public void setSelection(SelectionSet selection) {
            // The members are copied from the source before clearing, so a set copied into itself
            // keeps them. The stencils themselves are shared, not copied.
            ArrayList<Stencil> members = new ArrayList<Stencil>(selection);
            super.clear();
            addAll(members);
            // The mode flag is copied from the source and the handles are then derived from the
            // copied members, so both sets show the same points.
            multipleSelection = selection.multipleSelection;
            rebuildControlPoints();
        }

        /** Selects all Stencils in the Frame (except for yard lines) */
        public void setSelection(Frame frm) {
            // Select-all uses super.add, bypassing the toggle logic, because each frame stencil is
            // visited once.
            super.clear();
            for (Stencil s : frm) {
                if (!(s instanceof YardLineStencil)) {
                    super.add(s);
                }
            }
            // Multiple mode is set even when the frame holds zero or one selectable stencil, so
            // every handle comes out grey.
            multipleSelection = true;
            rebuildControlPoints();
        }
        
        /**
         * Grey marker points: each copies the x and y of one of the stencil's points at this
         * moment, and its move override does nothing, so dragging it cannot change the stencil.
         * Because the coordinates are copied, they go stale once the stencil moves, which is why
         * the move paths call rebuildControlPoints.
         */
        private void addMultipleSelectionPoints(Stencil s) {
            // add control points for the new selection
            for (ControlPoint cp : s.getControlPoints(FrameEditor.this.getFrame().getCourt().getOrientation())) {
                FrameEditor.this.controlPoints.add(
                    new ControlPoint(s, cp.getX(), cp.getY(), Color.lightGray, false, 2d) {
                        public void move(double del_x, double del_y, Rectangle2D bounds) {
                            // can't move these
                        }
                });                        
            }
        }

        
        /** Renders all the selected Stencils */
        public void render(Graphics2D g, RenderProperties props) {
            // Stroke and colour are reset before each stencil because a previous render may have
            // changed the Graphics2D state; a stencil with no colour is drawn in black.
            for (Stencil s : this) {
                g.setStroke(Stencil.getDefaultStroke());
                g.setColor((s.getColor() != null) ? s.getColor() : Color.black);
                s.render(g, props);
            }
        }
        
        /**
         * Returns TRUE if multiple stencils are selected
         */
        public boolean isMultipleSelection() {
            return multipleSelection;
        }
        
        public void setMultipleSelection(boolean multipleSelection) {
            this.multipleSelection = multipleSelection;
        }
        
        /**
         * Recreates every handle from the members and the mode flag, in the same layout that
         * setSelection(Stencil) produces; it is needed after any move because grey points hold
         * fixed coordinates.
         */
        public void rebuildControlPoints() {
            FrameEditor.this.controlPoints.clear();
            if (isMultipleSelection()) {
                for (Stencil s : this) {
                    addMultipleSelectionPoints(s);
                }
            } else {
                // Example: a position with two routes in single mode gives the position's real
                // points followed by grey points for each of the two routes.
                for (int i = 0; i < this.size(); i++) {
                    Stencil s = get(i);
                    if (i == 0) {
                        for (ControlPoint cp : s.getControlPoints(FrameEditor.this.getFrame().getCourt().getOrientation())) {
                            FrameEditor.this.controlPoints.add(cp);
                        }
                    } else {
                        addMultipleSelectionPoints(s);
                    }
                }
            }
        }
    }
    
    
    
    /**
     * Returns all FrameEditor instances
     */
    public static ArrayList<javax.swing.JComponent> getInstances() {
        // Returns the live shared list rather than a copy; drag-and-drop actions use it as their
        // set of drop targets, and focusAdapter walks it to clear other selections.
        return FrameEditor.instances;
    }
    /**
     * Declared with JComponent elements, but this class only adds FrameEditors, which is what the
     * casts in focusAdapter and the drop handlers rely on.
     */
    private static ArrayList<javax.swing.JComponent> instances = new ArrayList<javax.swing.JComponent>();
    
    /**
     * Returns the currently active FrameEditor
     */
    public static FrameEditor getCurrent() {
        // Null until an editor becomes current, for example through focus.
        return FrameEditor.currentFrameEditor;
    }
    
    /**
     * Sets the indicated frame's FrameEditor as active, updates the mode.
     */
    public static void setCurrent(Frame frm) {
        // Looks up the editor that shows the frame in the current play editor. A
        // NullPointerException anywhere in that lookup, such as when there is no current play
        // editor, is ignored and setCurrent is not reached.
        try {
            setCurrent(FastDrawGUI.currentPlayEditor().getFrameEditor(frm));
        } catch (NullPointerException npe) {
        }
    }
    
    /**
     * Sets the indicated FrameEditor as active and updates the mode
     */
    public static void setCurrent(FrameEditor fe) {
        // Captured before the static field changes so the old editor can be demoted and the change
        // can be detected.
        FrameEditor previousCurrent = FrameEditor.currentFrameEditor;
        
        // reset previous current mode to GENERAL
        if ((previousCurrent != null) && (previousCurrent != fe)) {
            // Called while the previous editor is still current; switching it to GENERAL cancels
            // any fast-add or fast-motion work it had and reinstalls its general listeners.
            previousCurrent.updateFrameEditorMode(previousCurrent.getPlayComponent().getMode(), PlayComponent.EditMode.GENERAL);
        }
        
        // Assigned before autoModeForFrame, so any EditMode change that call fires reaches
        // updateFrameEditorMode with this editor already current; a non-current editor there is
        // forced to GENERAL.
        FrameEditor.currentFrameEditor = fe;
        if (fe != null) {
            try {
                PlayComponent pc = fe.getPlayComponent();
                // The mode is chosen automatically only when the current editor actually changes;
                // re-selecting the same editor keeps the user's mode.
                if (previousCurrent != fe) {
                    pc.autoModeForFrame(fe.getFrame());
                }
                // Brings this editor into view inside the play component and tells the undo
                // manager which frame is now selected. A NullPointerException from a missing
                // component is ignored, leaving the current editor set.
                pc.scrollRectToVisible(fe.getBounds());
                pc.getRestoreManager().frameSelected(fe.getFrame());
            } catch (NullPointerException e) {
            }
        }
    }
    private static FrameEditor currentFrameEditor = null;
    
    /**
     * One selection per editor. focusAdapter clears the selections of all other editors, so only
     * the current editor keeps one.
     */
    private final SelectionSet selections = new SelectionSet();
    /**
     * Handles that are drawn in the overlay and hit-tested on press. SelectionSet fills this list,
     * and the drag code clears it so handles are hidden until the release rebuilds them.
     */
    private final ArrayList<ControlPoint> controlPoints = new ArrayList<ControlPoint>();

    // rectangle outlining the selection area
    private Rectangle2D.Double selectionRectangle = null;

    private PlayComponent playComponent;
    
    /**
     * True only while the frame itself is dragged; isBeingDragged reports it and paintDragImage
     * uses it to choose between the whole frame and the selection.
     */
    private boolean draggingFrame = false;
       
    /**
     * Stays null under a read-only license, which is why renderOverlay checks it before painting.
     */
    private FastMotionHandler fastMotion;

    /**
     * New FrameEditor with no specified Frame.
     */
    public FrameEditor(com.wellarel.fastdraw.drawing.PlayComponent c) {
        // Delegates with a null frame; setFrame then leaves the label unset.
        this(null, c);
    }
    
    /**
     * Creates a new FrameEditor for the given Frame
     */
    public FrameEditor(Frame frame, PlayComponent c) {
        // Assigned first because setFrame can call playComponent.autoModeForFrame.
        this.playComponent = c;
        setFrame(frame);
        instances.add(this);
        setBorderWidth(22);
        
        // Under a read-only license no focus listener, mode listener or input listeners are
        // installed, so the editor only displays the frame.
        if (!License.getInstance().isReadonly()) {
	        // A null old mode means there is nothing to cancel; this installs the general mouse
	        // and key listeners.
	        updateFrameEditorMode(null, PlayComponent.EditMode.GENERAL);
	        addFocusListener(focusAdapter);
	        
	        // watch for changes to editing mode
	        this.playComponent.addPropertyChangeListener("EditMode", modeChangeListener);
	        
	        // Created after the first mode update, which only touches fastMotion in FAST_MOTION
	        // mode and so does not need it yet.
	        fastMotion = new FastMotionHandler(this, this.playComponent.getPlayEditor().getFastMotionPanel());
        }

    }
    
    /**
     * Sets the Frame being edited and clears the selection
     */
    @Override
    public void setFrame(Frame frame) {
        // Kept so that a real frame change can be told apart from setting the same frame again.
        Frame prev = getFrame();
        super.setFrame(frame);
        updateFrameLabel(frame);
        
        // The old selection belongs to the old frame, so it is dropped together with its control
        // points.
        selections.clear();
        
        // The mode is only adapted for the current editor and only when a different, non-null
        // frame arrives.
        if ((frame != null) && (prev != frame) && (getCurrent() == this)) {
            playComponent.autoModeForFrame(frame);
        }
    }
    
    private void updateFrameLabel(Frame frame) {
        // A null frame leaves the existing label and height untouched.
        if (frame != null) {
            setOuterTopLeft(frame.getLabel(), 8, null, null);
            // Recomputed after the label changes so the component height stays in step with it.
            computeHeight();
        }
    }
    
    /**
     * Repaints this editor and the play's thumbnail
     */
    @Override
    public void repaint() {
        // Nothing is painted while there is no frame.
        if (getFrame() != null) {
            super.repaint();
            
            try {
                // Keeps the play's thumbnail in step with edits; a play or thumbnail that is not
                // present shows up as a NullPointerException, which is ignored.
                getFrame().getPlay().getThumbnail().repaint();
            } catch (NullPointerException e) {
            }
        }
    }
    
    /**
     * Renders focus lines only for the current frame
     */
    protected boolean isFocusRectanglePainted() {
        // Only the current editor draws its focus lines, whichever component actually holds
        // keyboard focus.
        return (FrameEditor.getCurrent() == this);
    }
    
    protected boolean isDragHandlePainted() {
        return true;
    }
    
    protected boolean isBeingDragged() {
        // Set by dragFrame and reset when the frame drag is dropped or abandoned.
        return draggingFrame;
    }
    
    /**
     * Returns the PlayComponent that this FrameEditor belongs to
     */
    public PlayComponent getPlayComponent() {
        return playComponent;
    }
    
    /**
     * Sets the current selection to the passed Stencil 
     * (or NULL to clear)
     */
    public void setSelectedStencil(Stencil s) {
        // Null clears the members and all handles; anything else replaces the selection.
        if (s == null) {
            selections.clear();
        } else {
            selections.setSelection(s);
        }
        // Requesting focus routes key commands here, and focusGained makes this editor current if
        // it was not already.
        requestFocus();
        repaint();
    }
    
    /**
     * Adds Stencil to current selection.
     */
    public void addSelectedStencil(Stencil s) {
        // Null is ignored; a stencil that is already selected is toggled off by addSelection.
        if (s == null) {
            return;
        }
        selections.addSelection(s);
        requestFocus();
        repaint();
    }
    
    public void rebuildControlPoints() {
        // Lets other classes refresh the handles after they change the selected stencils directly.
        selections.rebuildControlPoints();
    }
    
    /** Enable focusability of FrameEditor */
    public boolean isFocusable() {
        return true;
    }
    
    /** FocusAdapter updates current frame */
    FocusAdapter focusAdapter = new FocusAdapter()
    {
        public void focusGained(FocusEvent e) {
            // Runs only when focus moves to a different editor. All other selections are cleared
            // so copy, cut, delete and moves can only act on this editor's stencils.
            if (FrameEditor.getCurrent() != FrameEditor.this) {
                FrameEditor.setCurrent(FrameEditor.this);
                
                // clear selections in the other editors
                for (javax.swing.JComponent c : FrameEditor.getInstances()) {
                    if (c != FrameEditor.this) {
                        FrameEditor fe = (FrameEditor) c;
                        fe.selections.clear();
                        c.repaint();
                    }
                }
                FrameEditor.this.playComponent.repaint();
            }
        }
        
        public void focusLost(FocusEvent e) {
            // Repaints so this editor's appearance reflects that it has lost focus.
            FrameEditor.this.repaint();
        }
    };
    
    /** Returns the current KeyListener for the GENERAL mode */
    KeyListener getGeneralKeyListener() {
        // Also installed in FAST_ADD mode, so the key commands keep working there.
        return this.keyAdapter;
    }

    /** Returns the current GENERAL mode MouseListener */
    public MouseMultiAdapter getGeneralMouseAdapter() {
	    return this.generalMouseAdapter;
    }
	    
    /** Returns the RestoreManager instance for the current play */
    public RestoreManager getRestoreManager() {
        // The undo manager belongs to the play component and is shared by every frame in the play.
        return playComponent.getRestoreManager();
    }
    
    
    /** Responds to arrow keys and implements key commands */
    private KeyAdapter keyAdapter = new KeyAdapter()
    {
        // With Ctrl, Alt or Meta held, arrows move by 10 pixels and letters run commands; without
        // them, arrows move by 1 pixel and Backspace or Delete removes the selection. With a frame
        // present, every key press is consumed, including keys that have no command.
        public void keyPressed(KeyEvent e) {
            if (FrameEditor.this.getFrame() == null) {
                return;
            }
            if (e.isControlDown() || e.isAltDown() || e.isMetaDown()) {
                switch (e.getKeyCode()) {
                    case KeyEvent.VK_RIGHT:
                        move(1d, 0d, true);
                        break;
                    case KeyEvent.VK_LEFT:
                        move(-1d, 0d, true);
                        break;
                    case KeyEvent.VK_UP:
                        move(0d, -1d, true);
                        break;
                    case KeyEvent.VK_DOWN:
                        move(0d, 1d, true);
                        break;
                        
                    case KeyEvent.VK_C:
                        // copy
                        if (FrameEditor.this.getSelectedStencils().length > 0) {
                            // getSelectedStencils is empty when nothing or only a control point is
                            // selected, so copy is skipped in both cases.
                            Clipboard.copy(FrameEditor.this.getSelectedStencils());
                        }
                        break;
                    
                    case KeyEvent.VK_V:
                        // paste
                        if (Clipboard.hasStencils()) {
                            // Pastes into this editor's frame and marks the play modified.
                            Clipboard.pasteStencils(FrameEditor.this.getFrame());
                            FrameEditor.this.getFrame().getPlay().setModified();
                            FrameEditor.this.repaint();
                        }
                        break;
                        
                    case KeyEvent.VK_X:
                        // cut
                        if (FrameEditor.this.getSelectedStencils().length > 0) {
                            Clipboard.copy(FrameEditor.this.getSelectedStencils());
                            // Cut is copy followed by delete; the delete records the undo state
                            // for the removed stencils.
                            FrameEditor.this.deleteSelectedStencils();
                        }
                        break;

                    case KeyEvent.VK_A:
                        // select all
                        selections.setSelection(FrameEditor.this.getFrame());
                        FrameEditor.this.repaint();
                        break;
                        
                    case KeyEvent.VK_Z:
                        // undo
                        getRestoreManager().doUndo(FrameEditor.this.getFrame().getPlay());
                        break;
                    case KeyEvent.VK_Y:
                        // redo
                        getRestoreManager().doRedo(FrameEditor.this.getFrame().getPlay());
                        break;

                    case KeyEvent.VK_TAB:
                        // cycle modes
                        FrameEditor.this.getPlayComponent().cycleMode(getFrame(), e);
                        break;
                        
                    default:
                        break;
                }
            } else {
                switch (e.getKeyCode()) {
                    case KeyEvent.VK_RIGHT:
                        move(1d, 0d, false);
                        break;
                    case KeyEvent.VK_LEFT:
                        move(-1d, 0d, false);
                        break;
                    case KeyEvent.VK_UP:
                        move(0d, -1d, false);
                        break;
                    case KeyEvent.VK_DOWN:
                        move(0d, 1d, false);
                        break;

                    case KeyEvent.VK_BACK_SPACE:
                    case KeyEvent.VK_DELETE:
                        // Does nothing when the selection is empty, because deleteSelectedStencils
                        // returns false then.
                        FrameEditor.this.deleteSelectedStencils();
                        break;
                        
                    default:
                        break;
                }
            }
            e.consume();
        }
        
        // Converts a pixel step into court units by dividing by the scale. Example: at scale 4, a
        // fast step is 10 / 4 = 2.5 court units and a normal step is 0.25.
        private void move(double x, double y, boolean fast) {
            // use pixels for move...
            // if fast flag, move by 10, otherwise move by 1
            if (fast) {
                x *=  (10d / getScale());
                y *=  (10d / getScale());
            } else {
                x *= (1d / getScale());
                y *= (1d / getScale());
            }
            
            // Undo state is recorded before the stencils change, then the move is bounded by the
            // court's stencil area and the stale handles are rebuilt.
            getRestoreManager().modifyingStencils(getFrame(), selections);
            selections.move(x, y, getFrame().getCourt().getStencilRectangle());
            selections.rebuildControlPoints();
            
            getFrame().getPlay().setModified();
            FrameEditor.this.repaint();
        }
    };
    
    
    // MouseEvent translation data is held in the adapter's fields
    private DragAndDropAction dragAndDropAction = null;
    /**
     * Press records the start point and chooses the selection. Each drag either resizes the lasso,
     * previews a control-point move, previews a selection move, or starts drag-and-drop of the
     * stencils or of the frame. Release commits the move. Fields named mouse hold pixel
     * coordinates and fields named frame hold court coordinates; they are reused across events.
     * framePoint is the press point in court units and frameDragPoint is the latest drag point.
     */
    MouseMultiAdapter generalMouseAdapter = new com.wellarel.commons.ui.MouseMultiAdapter()
    {
        // Pixel position of the last press; mouseClicked also reads it to find which band of the
        // editor was double-clicked.
        Point2D.Double mousePoint = new Point2D.Double();
        Point2D.Double framePoint = new Point2D.Double();
        // Set back to (0, 0) after each committed release, which mouseReleased reads as "no drag
        // since the last release".
        Point2D.Double mouseDragPoint = new Point2D.Double();
        Point2D.Double frameDragPoint = new Point2D.Double();
        // The 6-pixel hit square around the press point, in court units.
        Rectangle2D.Double mouseRect = new Rectangle2D.Double();
        Rectangle2D.Double frameRect = new Rectangle2D.Double();
        
        // undo marking
        RestoreManager.Mark dragUndoMark = null;
        
        // mouse button in use
        int lastButtonPressed = -1;
        
        /**
         * Responds to double click on selected stencil or description by either 
         * calling startEditMode on a Stencil or launching the description editor.
         */
        public void mouseClicked(MouseEvent e) {
            // Ignored while no frame is set.
            if (FrameEditor.this.getFrame() == null) {
                return;
            }
            
            if (e.getClickCount() == 2) {
                // With a stencil selected, a double click records undo state and starts that
                // stencil's own edit mode. Otherwise the vertical position of the press decides
                // between the description editor below the court and the label editor in the band
                // above it.
                Stencil s = getSelectedStencil();
                if (s != null) {
                    getRestoreManager().modifyingStencils(FrameEditor.this.getFrame(), Arrays.asList(s));
                    s.startEditMode(FrameEditor.this, e.getX(), e.getY());
                    getFrame().getPlay().setModified();
                } else if (mousePoint.getY() > ((getFrame().getCourt().getLength() + getNegativeSpaceUsed()/getScale()) * getScale()) + getBorderWidth()) {                    
                    // show descrip editor
                    FrameDescriptionEditor fde = new FrameDescriptionEditor();
                    // The bottom of the court in pixels is (court length + negative space in court
                    // units) * scale + border. Example: length 100, negative space 40 px, scale 2
                    // and border 22 give (100 + 20) * 2 + 22 = 262, so a double click below y =
                    // 262 edits the description.
                    fde.setText(getFrame().getDescription());
                    fde.setVisible(true);
                    // isOk is read after setVisible returns, and the frame is only changed when it
                    // is true.
                    if (fde.isOk()) {
                        // The frame is recorded before its description changes so undo can restore
                        // it.
                        getRestoreManager().modifyingFrame(getFrame());
                        getFrame().setDescription(fde.getText());
                        getFrame().getPlay().setModified();
                        
                        // The editor is invalidated and its containers revalidated so that the
                        // layout follows the new description.
                        FrameEditor.this.setDescription(getFrame());
                        FrameEditor.this.invalidate();
                        FastDrawGUI.currentPlayEditor().getPlayComponent().validate();
                        FastDrawGUI.currentPlayEditor().validate();
                        FastDrawGUI.currentPlayEditor().getPlayComponent().repaint();
                    }
                } else if ((mousePoint.getY() < (FrameEditor.this.getNegativeSpaceUsed() + FrameEditor.this.getBorderWidth())) && (mousePoint.getY() >= FrameEditor.this.getBorderWidth())) {
                    // edit frame label
                    Object o = JOptionPane.showInputDialog(FrameEditor.this, "Edit Frame Label (Clear to Restore Default):", "Frame Label", JOptionPane.PLAIN_MESSAGE, null, null, getFrame().getLabel());
                    // Null means the dialog was cancelled; a label equal to the current one is
                    // skipped, so no undo entry or modified flag is produced. An empty string is
                    // passed on to setCustomLabel as it is.
                    if ((o != null) && (o instanceof String) && (!o.equals(getFrame().getLabel()))) {
                        getRestoreManager().modifyingFrame(getFrame());
                        getFrame().setCustomLabel((String) o);
                        getFrame().getPlay().setModified();
                        // The label is redrawn and the layout refreshed in the same way as after a
                        // description change.
                        FrameEditor.this.updateFrameLabel(getFrame());
                        FrameEditor.this.invalidate();
                        FastDrawGUI.currentPlayEditor().getPlayComponent().validate();
                        FastDrawGUI.currentPlayEditor().validate();
                        FastDrawGUI.currentPlayEditor().getPlayComponent().repaint();
                    }
                }
            }
        }
        
        /** Sets up the selection or drag state (as appropriate) and implements the popup menu */
        public void mousePressed(MouseEvent e) {
            if (FrameEditor.this.getFrame() == null) {
                return;
            }

            // A second press while a button is held: the same button is treated as a missed
            // release and is released first, and any other button is ignored.
            if (lastButtonPressed != -1) {
                if (lastButtonPressed == e.getButton()) {
                    // simulate a release
                    mouseReleased(e);
                } else {
                    // abandon all additional mouse presses when a mouse
                    // button is being held down
                    return;
                }
            }
            
            // if button 1 is pressed while a drag action is active, cancel the drag & drop
            if ((FrameEditor.this.dragAndDropAction != null) && (e.getButton() == MouseEvent.BUTTON1)) {
	            // Pressing button 1 while a drag-and-drop or stamp action is active cancels that
	            // action.
	            FrameEditor.this.dragAndDropAction.cancel();
	            FrameEditor.this.dragAndDropAction = null;
            }
            
            lastButtonPressed = e.getButton();
            // Any old lasso is dropped at every press; a new one starts below only when empty
            // space is hit.
            selectionRectangle = null;
            
            try {
                // obtain click point in court coords
                mousePoint.setLocation(e.getX(), e.getY());
                // The press point is converted into court units and surrounded by the hit square
                // used for every test below.
                inverseTransform(mousePoint, framePoint);
                getMouseRect(framePoint, mouseRect);

                // Handles are only hit-tested in single mode, where the real ones live; selecting
                // a handle makes it the selection and keeps its siblings visible.
                if (!selections.isMultipleSelection()) {
                    // first, check to see if we hit a control point
                    ControlPoint cp = findControlPoint(mouseRect);
                    if (cp != null) {
                        setSelectedStencil(cp);
                        return;
                    }
                }
                    
                // next, check to see if we hit a stencil
                Stencil s = getFrame().getStencilAt(mouseRect);
                if (s == null) {
                    // clear selection and start drawing lasso
                    selections.clear();
                    selectionRectangle = new Rectangle2D.Double(framePoint.x, framePoint.y, 0d, 0d);
                    requestFocus();
                    repaint();
                } else {
                    // Pressing on a member of a multiple selection keeps the selection, so the
                    // drag moves the whole group. Otherwise Ctrl or Shift with a non-empty
                    // selection toggles the stencil, and a plain press replaces the selection.
                    if (!selections.isMultipleSelection() || !selections.contains(s)) {
                        if (!selections.isEmpty() && (e.isControlDown() || e.isShiftDown())) {
                            addSelectedStencil(s);
                        } else {
                            setSelectedStencil(s);
                        }
                    }
                }
            } catch (Exception t) {
                // Failures are reported rather than rethrown, so the popup check below still runs.
                new UnhandledExceptionHandler().uncaughtException(t);
            }
            
            // pop up menu
            if (e.isPopupTrigger()) {
                // The popup takes over the rest of the gesture, so the held-button state is reset
                // here; otherwise the next press would be seen as a second press of a held button.
                lastButtonPressed = -1;
                new com.wellarel.fastdraw.drawing.FrameEditorPopupMenu(FrameEditor.this).show(FrameEditor.this, e.getX(), e.getY());
            }
        }
        
        /** Updates the location of the just moved Stencil or concludes lasso dragging */
        public void mouseReleased(MouseEvent e) {
            if (FrameEditor.this.getFrame() == null) {
                return;
            }

            // Releases of any button other than the held one are ignored, as are releases with no
            // button held.
            if (lastButtonPressed != e.getButton()) {
                // abandon all additional mouse presses when a mouse
                // button is being held down
                return;
            }
            lastButtonPressed = -1;
            
            if (selectionRectangle != null) {
                // A lasso that captured nothing leaves single mode; one that captured stencils
                // stays in multiple mode.
                selections.setMultipleSelection(!selections.isEmpty());
                selectionRectangle = null;
                repaint();
            } else if (e.getButton() == MouseEvent.BUTTON1) {
                // Nothing to commit without a selection or without a drag since the last release.
                // A drag whose last point is exactly (0, 0) in court units is handled the same
                // way.
                if ((selections.getSelection() == null) || ((frameDragPoint.getX() == 0d) && (frameDragPoint.getY() == 0d))) {
                    return;
                }
                
                // if there is a drag and drop event in progress with 
                // another widget (e.g., the frame is moved out of the 
                // visible bounds), abort mouse release response
                if (FrameEditor.this.dragAndDropAction != null) {
                    // While a drag-and-drop is active, the drop handler decides the outcome
                    // instead.
                    return;
                }
                
                // Determine where the mouse was left off
                try {
                    // The delta is recomputed from the release position rather than from the last
                    // drag event.
                    mouseDragPoint.setLocation(e.getX(), e.getY());
                    inverseTransform(mouseDragPoint, frameDragPoint);
                    
                    // convert drag points to deltas
                    double del_x = frameDragPoint.getX() - framePoint.getX();
                    double del_y = frameDragPoint.getY() - framePoint.getY();
                    
                    if (selections.isControlPoint()) {
                        // restrict the release point to the stencil area, as
                        // the drag does, so the point ends where it was shown
                        Rectangle2D.Double stencilArea = getFrame().getCourt().getStencilRectangle();
                        // Clamped in the same way as the drag preview. Example: with a stencil
                        // area spanning x 0 to 100, a press at x = 40 and a release at x = 110
                        // give del_x = 100 - 40 = 60.
                        del_x = Math.min(Math.max(frameDragPoint.x, stencilArea.x), stencilArea.x + stencilArea.width) - framePoint.getX();
                        del_y = Math.min(Math.max(frameDragPoint.y, stencilArea.y), stencilArea.y + stencilArea.height) - framePoint.getY();
                        
                        // move control point
                        Stencil s = ((ControlPoint) selections.getSelection()).getStencil();
                        selections.setTemporaryTranslation(del_x, del_y);
                        setSelectedStencil(s);
                    } else {
                        // A click without movement records nothing.
                        if ((del_x != 0d) || (del_y != 0d)) {
                            // move entire stencil selection
                            getRestoreManager().modifyingStencils(FrameEditor.this.getFrame(), selections);
                            selections.move(del_x, del_y, FrameEditor.this.getFrame().getCourt().getStencilRectangle());
                            selections.setTemporaryTranslation(0d, 0d);
                            selections.rebuildControlPoints();

                            if (dragUndoMark != null) {
                                // Merges the mark and the recorded move into a single undo step.
                                getRestoreManager().rollupActions(getFrame().getPlay(), dragUndoMark);
                            }
                        }
                        // Reset even when nothing moved, so the next drag takes a fresh mark.
                        dragUndoMark = null;
                    }
                    // Marks that there has been no drag since this release; see the check at the
                    // top of this method.
                    frameDragPoint.setLocation(0d, 0d);
                    getFrame().getPlay().setModified();
                    // The play library is repainted as well as this editor so it reflects the
                    // change.
                    FastDrawGUI.currentPlayLibrary().repaint();
                    FrameEditor.this.repaint();
                } catch (Exception t) {
                    new UnhandledExceptionHandler().uncaughtException(t);
                }
            }
            
            if (e.isPopupTrigger()) {
                new com.wellarel.fastdraw.drawing.FrameEditorPopupMenu(FrameEditor.this).show(FrameEditor.this, e.getX(), e.getY());
            }
        }
        
        public void mouseEntered(MouseEvent e) {
        }
        
        public void mouseExited(MouseEvent e) {
        }
        
        /** Updates the location of the selected Stencil or resizes lasso */
        public void mouseDragged(MouseEvent e) {
            if (FrameEditor.this.getFrame() == null) {
                return;
            }
            
            // While a drag-and-drop or stamp action is running, that action handles the motion.
            if (FrameEditor.this.dragAndDropAction != null) {
                return;
            }
            
            // only respond to button drags that initiated anywhere in a frame component starting with button1
            if (lastButtonPressed != MouseEvent.BUTTON1) {
                return;
            }

            // respond to either the drag handle or control point mouse down
            if (!selections.isControlPoint() && isPointInDragHandle(e.getPoint())) {
                dragFrame(e);
                return;
            }
            
            try {
                mouseDragPoint.setLocation(e.getX(), e.getY());
                inverseTransform(mouseDragPoint, frameDragPoint);
                
                // convert drag points to use deltas from initial drag
                double del_x = frameDragPoint.getX() - framePoint.getX();
                double del_y = frameDragPoint.getY() - framePoint.getY();
                
                if (selectionRectangle != null) {
                    // The lasso spans the press point and the current point, in any direction.
                    selectionRectangle.setFrameFromDiagonal(framePoint.x, framePoint.y, frameDragPoint.x, frameDragPoint.y);
                    // The lasso selection is rebuilt from scratch on every drag event. Multiple
                    // mode is set first so that addSelection only adds the grey read-only points
                    // and does not clear them again. Only stencils fully inside the lasso are
                    // added, and a route already added with its position is not toggled off.
                    selections.clear();
                    // A stencil is captured only when its whole bounding rectangle lies inside the
                    // lasso.
                    selections.setMultipleSelection(true);
                    for (Stencil s : getFrame()) {
                        if (!selections.contains(s) && selectionRectangle.contains(s.getBoundingRectangle(getFrame().getCourt().getOrientation()))) {
                            selections.addSelection(s);
                        }
                    }
                } else if (selections.isControlPoint()) {
                    // restrict bounds of movement of control points
                    // to only points within the stencil area
                    Rectangle2D.Double stencilArea = getFrame().getCourt().getStencilRectangle();

                    // Keeps the dragged handle inside the stencil area, so the preview never shows
                    // a position outside it.
                    if (frameDragPoint.x < stencilArea.x) {
                        frameDragPoint.x = stencilArea.x;
                    }
                    if (frameDragPoint.x > stencilArea.x + stencilArea.width) {
                        frameDragPoint.x = stencilArea.x + stencilArea.width;
                    }
                    if (frameDragPoint.y < stencilArea.y) {
                        frameDragPoint.y = stencilArea.y;
                    }
                    if (frameDragPoint.y > stencilArea.y + stencilArea.height) {
                        frameDragPoint.y = stencilArea.y + stencilArea.height;
                    }
                    
                    del_x = frameDragPoint.getX() - framePoint.getX();
                    del_y = frameDragPoint.getY() - framePoint.getY();
                        
                    // move control point
                    if (!controlPoints.isEmpty()) {
                        // Records undo state for the handle's owner; because controlPoints is
                        // cleared at the end of this branch, only the first drag event of the
                        // gesture records it.
                        getRestoreManager().modifyingStencils(getFrame(), Arrays.asList(((ControlPoint) selections.getSelection()).getStencil()));
                    }

                    // Previews the handle move on the current selection.
                    selections.setTemporaryTranslation(del_x, del_y);

                    controlPoints.clear();
                } else {
                    // The undo mark is taken on the first move event, before anything is recorded.
                    if (dragUndoMark == null) {
                        // create undo mark before move starts
                        dragUndoMark = getRestoreManager().mark(getFrame().getPlay());
                    }
                    Rectangle2D visibleRect = getFrame().getCourt().getVisibleRectangle();
                    // Only the primary's translated bounding box is tested against the visible
                    // court; while it fits, the whole group is previewed in place.
                    if (visibleRect.contains(selections.getSelection().getTranslatedBoundingRectangle(getFrame().getCourt().getOrientation(), del_x, del_y))) {
                        // move entire stencil
                        selections.setTemporaryTranslation(del_x, del_y);
                    } else {
                        // remove stencil from current frame and begin dragdrop action
                        getRestoreManager().removingStencils(getFrame(), selections);
                        selections.move(-framePoint.getX(), -framePoint.getY(), null);
                        selections.setTemporaryTranslation(0d, 0d);
                        for (Stencil s : selections) {
                            getFrame().remove(s);
                        }
                        // The selection stays filled because it is what the drag image shows and
                        // what the drop adds.
                        dragStencil(e);
                    }
                    // Handles are hidden during the drag; the release or the drop rebuilds them.
                    controlPoints.clear();
                }
                FrameEditor.this.repaint();
            } catch (Exception t) {
                new UnhandledExceptionHandler().uncaughtException(t);
            }
        }
        
        /** Change cursor if the current mouse location is over the drag handle */
        public void mouseMoved(MouseEvent e) {
            // Shows a hand cursor over the drag handle, except while a control point is selected,
            // matching the check in mouseDragged.
            if (!selections.isControlPoint() && isPointInDragHandle(e.getPoint())) {
                FrameEditor.this.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            } else {
                FrameEditor.this.setCursor(Cursor.getDefaultCursor());
            }
        }
        
        public void mouseWheelMoved(java.awt.event.MouseWheelEvent e) {
        }
        
        /**
         * Begins a Drag and Drop action for the currently selected stencils
         */
        public void dragStencil(final MouseEvent e) {
            // The play is marked modified as soon as stencils leave the frame.
            getFrame().getPlay().setModified();
            
            // Drag-and-drop with button 1 across every registered editor, starting from this
            // event.
            FrameEditor.this.dragAndDropAction = new DragAndDropAction(FrameEditor.this, FrameEditor.getInstances(), MouseEvent.BUTTON1, e) {
                public void componentDropped(JComponent c, int startX, int startY, int x, int y) {
                    // drop the selected stencils into the target frame
                    try {
                        // The drop point is converted with the target editor's transform, so it
                        // lands in the target's court units.
                        mouseDragPoint.setLocation(x, y);
                        ((FrameEditor) c).inverseTransform(mouseDragPoint, frameDragPoint);
                        
                        if (FrameEditor.this.selections.getSelection() != null) {
                            // Adds the drop point back to the grab-relative coordinates, so the
                            // grab point lands under the pointer, bounded by this editor's stencil
                            // area.
                            FrameEditor.this.selections.move(frameDragPoint.getX(), frameDragPoint.getY(), FrameEditor.this.getFrame().getCourt().getStencilRectangle());
                            Frame frm = ((FrameEditor) c).getFrame();
                            for (Stencil s : selections) {
                                frm.add(s);
                            }
                            // The addition is recorded and then merged with the earlier removal,
                            // from the mark onward, into one undo step; the target then selects a
                            // copy of the dropped set.
                            getRestoreManager().addedStencils(frm, selections);
                            getRestoreManager().rollupActions(getFrame().getPlay(), dragUndoMark);
                            ((FrameEditor) c).setSelection(selections);
                        }
                        
                        FrameEditor.this.dragAndDropAction.dispose();
                        FrameEditor.this.dragAndDropAction = null;
                        dragUndoMark = null;
                        
                        // Focusing the target makes it current, and focusGained then clears every
                        // other editor's selection, this one's included.
                        c.requestFocus();
                    } catch (Exception t) {
                        new UnhandledExceptionHandler().uncaughtException(t);
                    }
                }
                
                public void dragAbandoned() {
                    // Clears this editor's selection and the drag tracking.
                    FrameEditor.this.setSelectedStencil(null);
                    FrameEditor.this.dragAndDropAction.dispose();
                    FrameEditor.this.dragAndDropAction = null;
                    dragUndoMark = null;
                }
            };
        }
        
        /**
         * Begins a Drag and Drop action on the current Frame
         */
        public void dragFrame(final MouseEvent e) {
            // Captured in a final local for the anonymous handlers, since the frame's position in
            // this play is what they change.
            final Play play = getFrame().getPlay();
            play.setModified();
            
            // Switches paintDragImage to drawing the whole frame.
            draggingFrame = true;
            
            FrameEditor.this.dragAndDropAction = new DragAndDropAction(FrameEditor.this, FrameEditor.getInstances(), MouseEvent.BUTTON1, e) {
                @Override
                public void componentDropped(JComponent c, int startX, int startY, int x, int y) {
                    // Dropping a frame onto its own editor changes nothing.
                    if (c != FrameEditor.this) {
                        getRestoreManager().modifyingPlay(play);
                        Frame frm = ((FrameEditor) c).getFrame();
                        // The left half of the target inserts before its frame and the right half
                        // inserts after it. The frame is removed first so indexOf sees the shifted
                        // list. Example: in [A, B, C], dropping A on C's right half gives [B, C]
                        // and index 1 + 1 = 2, so the result is [B, C, A].
                        if (x < c.getWidth()/2) {
                            // insert before
                            play.remove(FrameEditor.this.getFrame());
                            play.add(play.indexOf(frm), FrameEditor.this.getFrame());
                        } else {
                            // insert after
                            play.remove(FrameEditor.this.getFrame());
                            play.add(play.indexOf(frm) + 1, FrameEditor.this.getFrame());
                        }
                        FastDrawGUI.currentPlayEditor().getPlayComponent().updateFrameComponents();
                        // After the components are rebuilt, the editor that now shows the moved
                        // frame takes focus.
                        FastDrawGUI.currentPlayEditor().getPlayComponent().getRendererFor(getFrame()).requestFocus();
                    }

                    FrameEditor.this.dragAndDropAction.dispose();
                    FrameEditor.this.dragAndDropAction = null;
                    draggingFrame = false;
                    // Clears the insert highlight and resets the drag state.
                    FastDrawGUI.currentPlayEditor().getPlayComponent().setDragHighlight(null, false);
                    FastDrawGUI.currentPlayEditor().getPlayComponent().repaint();
                }

                @Override
                protected void componentDragged(JComponent c, int startX, int startY, int x, int y) {
                    // Highlights the target and the side the frame would be inserted on, using the
                    // same half-width test as the drop.
                    FastDrawGUI.currentPlayEditor().getPlayComponent().setDragHighlight(c, (x < c.getWidth()/2));
                    FastDrawGUI.currentPlayEditor().getPlayComponent().repaint();
                }

                @Override
                protected void componentDraggedOffTarget() {
                    FastDrawGUI.currentPlayEditor().getPlayComponent().setDragHighlight(null, false);
                    FastDrawGUI.currentPlayEditor().getPlayComponent().repaint();
                }
                
                @Override
                public void dragAbandoned() {
                    FrameEditor.this.dragAndDropAction.dispose();
                    FrameEditor.this.dragAndDropAction = null;
                    draggingFrame = false;
                    
                    FastDrawGUI.currentPlayEditor().getPlayComponent().setDragHighlight(null, false);
                    FastDrawGUI.currentPlayEditor().getPlayComponent().repaint();
                }
                
            };
            // Without this flag componentDragged would not be called, and no highlight would
            // appear during the drag.
            FrameEditor.this.dragAndDropAction.setNotifyDropTargetDuringDrag(true);
        }
    };
    
    public Rectangle2D getMouseRect(Point2D p, Rectangle2D rect){
        // A null rectangle gets a new one; otherwise the caller's rectangle is filled and
        // returned.
        if (rect == null) {
            rect = new Rectangle2D.Double();
        }
        // a 6 pixel square centered on the point, in court coords
        double dim = 6d / getScale();
        // Example: at scale 2 the side is 3 court units, so the point (10, 10) gives the rectangle
        // (8.5, 8.5, 3, 3).
        rect.setRect(p.getX() - (dim / 2), p.getY() - (dim / 2), dim, dim);
        return rect;
    }
        
    /**
     * Returns the ControlPoint that intersects the specified Rectangle2D, or 
     * NULL if not found. (Rectangle2D assumed to be in court coords).
     */
    public ControlPoint findControlPoint(Rectangle2D rect) {
        // Returns the first hit in list order, so with overlapping handles the earlier one wins:
        // in single mode the primary's real points come before the grey route points.
        for (ControlPoint cp : controlPoints) {
            @SuppressWarnings("deprecation")
            Court.Orientation orientation = getFrame().getCourt().getOrientation();
			
            if (cp.intersects(rect, orientation)) {
                return cp;
            }
        }
        return null;
    }
    
    
    private PropertyChangeListener modeChangeListener = new PropertyChangeListener()
    {
        public void propertyChange(PropertyChangeEvent e) {
            // Bridges the PlayComponent's EditMode property change to the listener swap, using the
            // event's old and new values.
            updateFrameEditorMode((PlayComponent.EditMode) e.getOldValue(), (PlayComponent.EditMode) e.getNewValue());
        }
    };

    private java.awt.event.MouseListener currentMouseListener;
    private java.awt.event.MouseMotionListener currentMouseMotionListener;
    /**
     * The listeners currently installed, kept so the next mode change can remove exactly these.
     */
    private java.awt.event.KeyListener currentKeyListener;
    /**
     * Switches the mouse and key listeners to those of the given edit mode
     */
    private void updateFrameEditorMode(PlayComponent.EditMode oldMode, PlayComponent.EditMode mode) {
        // ignore if already in the right mode
        if (mode == oldMode) {
            // Equal modes, including both null, leave the listeners as they are.
            return;
        }
        
        if (oldMode != null) {
            // Leaving a fast mode cancels its unfinished operation; other modes have nothing to
            // cancel.
            switch (oldMode) {
                case FAST_ADD:
                    playComponent.getPlayEditor().getFastAddComponent().cancel();
                    break;
                case FAST_MOTION:
                    fastMotion.cancel();
                    break;
            }
        }
        
        if (currentMouseListener != null) {
            removeMouseListener(currentMouseListener);
        }
        if (currentMouseMotionListener != null) {
            removeMouseMotionListener(currentMouseMotionListener);
        }
        if (currentKeyListener != null) {
            removeKeyListener(currentKeyListener);
        }
        
        // Any editor other than the current one is forced to GENERAL, so only the current editor
        // reacts to the special modes.
        if (this != getCurrent()) {
            mode = PlayComponent.EditMode.GENERAL;
        }
        
        switch (mode) {
            case FAST_ADD:
                // FAST_ADD installs no mouse listeners on this editor, only the key commands.
                currentMouseListener = null;
                currentMouseMotionListener = null;
                currentKeyListener = keyAdapter;
                break;
            case FAST_MOTION:
                currentMouseListener = fastMotion.getMouseListener();
                currentMouseMotionListener = fastMotion.getMouseMotionListener();
                currentKeyListener = fastMotion.getKeyListener();
                break;
            case GENERAL:
                currentMouseListener = generalMouseAdapter;
                currentMouseMotionListener = generalMouseAdapter;
                currentKeyListener = keyAdapter;
                break;
        }
        
        // AWT ignores null listeners, so the FAST_ADD case adds only the key listener.
        addMouseListener(currentMouseListener);
        addMouseMotionListener(currentMouseMotionListener);
        addKeyListener(currentKeyListener);
    }
    
    
    // Stencil stamping methods
    
    /**
     * Tracks the rubber stamp action, cancelling any drag in progress.
     *
     * @param dragAndDropAction the stamp action.
     */
    public void applyingRubberStamp(RubberStampAction dragAndDropAction) {
        // A stamp cancels any drag in progress and clears the selection.
        if (this.dragAndDropAction != null) {
            // stencil stamping takes over any drag action in progress
            this.dragAndDropAction.cancel();
            setSelectedStencil(null);
        }
        // The stamp is stored in the drag field, so the mouse handlers treat it as an active drag:
        // a button-1 press cancels it and drags are ignored.
        this.dragAndDropAction = dragAndDropAction;
    }
    
    /**
     * Clears the tracked stamp action once stamping is completed.
     */
    public void stampingCompleted() {
        dragAndDropAction = null;
    }

    /** Copies the passed selection into this editor's selection */
    private void setSelection(FrameEditor.SelectionSet selection) {
	    // Used on the drop target so that it selects a copy of the source editor's dropped set.
	    selections.setSelection(selection);
    }

    /* ******************************************************************
     * Stencil Manipulation Options
     ********************************************************************/

	public void mirrorVertical() {
		// The whole frame is recorded first, and the selection is dropped because every handle
		// position changes.
		getRestoreManager().modifyingFrame(getFrame());
		setSelectedStencil(null);
		// Every stencil, yard lines included, is mirrored across the horizontal centre line of the
		// sub-court.
		for(Stencil anyStencil : getFrame()) {
			anyStencil.mirrorTopBottom(
					getFrame().getCourt().getSubCourtRectangle().getCenterY(),
					getFrame().getCourt().getOrientation());
		}
		getFrame().getPlay().setModified();
		repaint();
	}

	public void mirrorHorizontal() {
		// Same steps as mirrorVertical, mirroring across the vertical centre line of the
		// sub-court.
		getRestoreManager().modifyingFrame(getFrame());
		setSelectedStencil(null);
		for(Stencil anyStencil : getFrame()) {
			anyStencil.mirrorLeftRight(
					getFrame().getCourt().getSubCourtRectangle().getCenterX(),
					getFrame().getCourt().getOrientation());
		}
		getFrame().getPlay().setModified();
		repaint();
	}

    /* ******************************************************************
     * Client Operations on the Selections
    ********************************************************************/
        
	/**
	 * Returns the first selected Stencil, or the Stencil owning the 
	 * selected ControlPoint; NULL if nothing is selected.
	 */
	public Stencil getSelectedStencil() {
	    // When a handle is selected, its owner is returned rather than the handle.
	    if (selections.isControlPoint()) {
	        return ((ControlPoint) selections.getSelection()).getStencil();
	    }
	
	    return selections.getSelection();
	}
	
	
	/**
	 * @return All of the selected stencils.
	 */
	public Stencil[] getSelectedStencils() {
	    // A selected handle counts as no stencils, so copy, cut and clipboard work skip it;
	    // otherwise the result is a new array.
	    if ((selections.isControlPoint()) || (selections.isEmpty())) {
            return new Stencil[0];
        }
        return selections.toArray(new Stencil[selections.size()]);
    }
	
	/**
	 * Deletes the stencil; adds undo action to restore it.
	 * @return TRUE if a Stencil was deleted.
	 */
    public boolean deleteSelectedStencils() {
        // Removal is recorded before the stencils leave the frame; setSelectedStencil(null) then
        // clears the handles and repaints.
        if (!selections.isEmpty()) {
            getRestoreManager().removingStencils(getFrame(), selections);
            for (Stencil s : selections) {
                getFrame().remove(s);
            }
            setSelectedStencil(null);
            getFrame().getPlay().setModified();
            // Repaints the play's thumbnail so it matches the frame after the removal.
            getFrame().getPlay().getThumbnail().repaint();
            return true;
        }
        return false;
    }


	
    /* ******************************************************************
     * Rendering
     ********************************************************************/
    
    private static BasicStroke lassoStroke = new BasicStroke(ConversionToFeet.in(2f), BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER, 1f, new float[] {.2f, 1.7f}, 0f);
    
    /** Renders the control points, the lasso and any fast motion overlay */
    public void renderOverlay(Graphics2D g, RenderProperties props) {
        // render any control points before the selection
        for (ControlPoint cp : controlPoints) {
            // Handles are drawn first so the lasso appears over them.
            cp.render(g, props);
        }

        if (selectionRectangle != null) {
            // White on a filled background and black otherwise, so the lasso contrasts with what
            // is behind it.
            g.setColor(props.fillColorBackground ? Color.white : Color.black);
            // The stroke width is 1 / scale court units, which is one pixel on screen; example:
            // scale 4 gives 0.25. The field is static and shared, so editors at different scales
            // rebuild it in turn.
            if (lassoStroke.getLineWidth() != (float) (1d/props.scale)) {
                lassoStroke = new BasicStroke((float) (1d/props.scale), BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER, 1f, new float[] {.2f, 1.7f}, 0f);
            }
            g.setStroke(lassoStroke);
            g.draw(selectionRectangle);
        }
        
        if (fastMotion != null) {
            // Absent under a read-only license.
            fastMotion.paintOverlay(g, props);
        }
    }
    
    /** Paints the image displayed while this frame or its selection is dragged */
    public void paintDragImage(Graphics2D g) {
        if (draggingFrame) {
            // A frame drag shows the whole frame with the current play editor's render settings.
            render(g, FastDrawGUI.currentPlayEditor().renderProps);
        } else {
            double scale = getScale();
            AffineTransform oldXform = g.getTransform();
            
            // Scales court units to pixels. The dragged stencils already hold grab-relative
            // coordinates, so they appear around the image origin; horizontal courts are rotated a
            // quarter turn first, and a failed orientation lookup leaves the image unrotated.
            g.scale(scale, scale);
            if (selections.getSelection() != null) {
                try {
                    if (getFrame().getCourt().getOrientation() == Court.Orientation.Horizontal) {
                        g.rotate(-Math.PI / 2);
                    }
                } catch (Exception e) {
                  
                }
                selections.render(g, FastDrawGUI.currentPlayEditor().renderProps);
            }
            
            // Restores the caller's transform.
            g.setTransform(oldXform);
        }
    }
    
    public Dimension getDragImageSize() {
        // The drag image is always as large as this editor.
        return getSize();
    }
}
