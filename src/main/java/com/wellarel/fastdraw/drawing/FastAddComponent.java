/*
 * Turns a switch to fast-add mode into a deferred fill of the current frame. setPlayComponent must
 * be called first: it watches the play component's EDIT_MODE changes, and each change to FAST_ADD
 * raises the pending flag and queues addPending on the event thread. That flag is the state shared
 * by the listener, cancel and addPending, so a cancel before the queued run, or a second queued
 * run, finds it down and does nothing. Once its checks pass, addPending fills the frame if
 * canFastAdd allows and always moves the mode on out of FAST_ADD.
 */
package com.wellarel.fastdraw.drawing;

import com.wellarel.fastdraw.FastDrawGUI;
import com.wellarel.fastdraw.ProgramSettings;
import com.wellarel.fastdraw.Project;
import com.wellarel.fastdraw.position.Positions;
import com.wellarel.fastdraw.stencil.Stencil;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Fast-add control and service. When the current frame editor enters FAST_ADD mode, the sport's
 * positions are put into its empty frame, spread in a row across the court, as one undoable step;
 * editing then goes on in fast motion mode (general mode if fast motion is off).
 */
public class FastAddComponent extends JPanel implements FastAddSource {
    private static final String ENABLED_KEY = "fastAdd.enabled";

    /**
     * The box starts from the saved preference, on when none is stored; each click writes the new
     * state back.
     */
    private final JCheckBox enabled = new JCheckBox("Fast Add on", ProgramSettings.getPreferences().getBoolean(ENABLED_KEY, true));
    private PlayComponent playComponent;
    private boolean pending = false;

    public FastAddComponent() {
        super(new FlowLayout(FlowLayout.LEFT, 0, 0));
        enabled.setFocusable(false);
        enabled.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                ProgramSettings.getPreferences().putBoolean(ENABLED_KEY, enabled.isSelected());
            }
        });
        add(enabled);
    }

    /** Watches the play component's mode; the add runs after every listener has seen the change */
    void setPlayComponent(PlayComponent pc) {
        playComponent = pc;
        pc.addPropertyChangeListener(PlayComponent.EDIT_MODE, new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                if (e.getNewValue() == PlayComponent.EditMode.FAST_ADD) {
                    // Raised before the run is queued, so a cancel in between drops it.
                    pending = true;
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            addPending();
                        }
                    });
                }
            }
        });
    }

    public boolean isFastAddEnabled() {
        return enabled.isSelected();
    }

    public boolean canFastAdd(Frame frame) {
        return isFastAddEnabled() && (frame != null) && frame.isEmpty();
    }

    /** Drops a fast add that has not run yet */
    public void cancel() {
        pending = false;
    }

    private void addPending() {
        if (!pending) {
            return;
        }
        pending = false;
        FrameEditor editor = FrameEditor.getCurrent();
        // The user may have switched editors or modes before the queued run; then nothing is added
        // and the mode is left alone.
        if ((editor == null) || (editor.getPlayComponent() != playComponent)
                || (playComponent.getMode() != PlayComponent.EditMode.FAST_ADD)) {
            return;
        }
        Frame frame = editor.getFrame();
        // A frame that already holds stencils, or fast add switched off, adds nothing here but
        // still leaves FAST_ADD below.
        boolean added = canFastAdd(frame);
        if (added) {
            Positions positions = Project.getCurrent().positions;
            int n = positions.getLabels().size();
            Rectangle2D r = frame.getCourt().getVisibleRectangle();
            List<Stencil> stencils = new ArrayList<Stencil>();
            for (int i = 0; i < n; i++) {
                // Position i of n goes at x + width*(i+1)/(n+1) on the middle line: with n = 3, x
                // = 0 and width 100 the players land at 25, 50 and 75, never on an edge.
                Stencil s = positions.createStencil(i, r.getX() + r.getWidth() * (i + 1) / (n + 1), r.getCenterY());
                frame.add(s);
                stencils.add(s);
            }
            // All the new stencils are recorded together, so one undo removes them all.
            editor.getRestoreManager().addedStencils(frame, stencils);
            frame.getPlay().setModified();
            editor.repaint();
            FastDrawGUI.currentPlayLibrary().repaint();
        }
        // Fast motion follows only when players were added and the fast-motion box is on.
        boolean motion = added && playComponent.getPlayEditor().getFastMotionPanel().getHandler().isFastMotionEnabled();
        playComponent.setMode(motion ? PlayComponent.EditMode.FAST_MOTION : PlayComponent.EditMode.GENERAL);
    }
}
