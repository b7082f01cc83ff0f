package com.wellarel.fastdraw.drawing.undo;

import com.wellarel.fastdraw.drawing.Frame;
import com.wellarel.fastdraw.drawing.FrameEditor;
import com.wellarel.fastdraw.drawing.FrameUIRenderer;
import com.wellarel.fastdraw.drawing.Play;
import com.wellarel.fastdraw.drawing.PlayComponent;
import com.wellarel.fastdraw.stencil.Stencil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Undo and redo for the selected play. Before each change the editor reports what it is about
 * to change; the manager keeps a copy of those frames (or of the frame order) as one undo step.
 * Steps recorded after a mark can be rolled up into one. Choosing another play clears the
 * history.
 */
public class RestoreManager {

    /** A position in the undo history. */
    public static class Mark {
        private final Play play;
        /**
         * The number of undo steps at the time of the mark; rollupActions merges the steps above
         * it.
         */
        private final int position;

        private Mark(Play play, int position) {
            this.play = play;
            this.position = position;
        }
    }

    /** What a frame held: copies of its stencils, its label and its description. */
    private static class FrameState {
        final ArrayList<Stencil> stencils = new ArrayList<Stencil>();
        final String customLabel;
        final String description;

        /**
         * Stencils are copied so later edits do not alter the saved state. leaveOut is matched by
         * identity, not equals.
         */
        FrameState(Frame frame, Collection<? extends Stencil> leaveOut) {
            for (Stencil s : frame) {
                if ((leaveOut == null) || !containsSame(leaveOut, s)) {
                    stencils.add(s.copy());
                }
            }
            customLabel = frame.getCustomLabel();
            description = frame.getDescription();
        }

        /**
         * Hands its own stencil copies to the frame. Each state is restored once and then
         * discarded, so the copies are never shared.
         */
        void restore(Frame frame) {
            frame.clear();
            frame.addAll(stencils);
            frame.setCustomLabel(customLabel);
            frame.setDescription(description);
        }
    }

    /** One undo step: earlier states of some frames and perhaps of the frame order. */
    private static class Action {
        final Play play;
        /**
         * Keyed by identity, so frames that compare equal remain separate entries.
         */
        final Map<Frame, FrameState> frames = new IdentityHashMap<Frame, FrameState>();
        List<Frame> order = null;
        /** Stencils of the last single record, so repeated records of them make one step. */
        Collection<? extends Stencil> stencils = null;
        Frame frame = null;

        Action(Play play) {
            this.play = play;
        }

        /** The state of the same things now, for going back the other way. */
        Action current() {
            // stencils is not carried over, so a step moved to the other stack never merges with
            // later records.
            Action a = new Action(play);
            for (Frame f : frames.keySet()) {
                a.frames.put(f, new FrameState(f, null));
            }
            if (order != null) {
                a.order = new ArrayList<Frame>(play);
            }
            a.frame = frame;
            return a;
        }

        void restore() {
            // The order is put back before the frame contents are restored.
            if (order != null) {
                play.clear();
                play.addAll(order);
            }
            for (Map.Entry<Frame, FrameState> e : frames.entrySet()) {
                e.getValue().restore(e.getKey());
            }
        }
    }

    private final LinkedList<Action> undo = new LinkedList<Action>();
    private final LinkedList<Action> redo = new LinkedList<Action>();
    private Play play;
    private Frame currentFrame;
    /** TRUE while the last step may take further records of the same stencils. */
    private boolean open = false;
    private long lastRecord;

    /** Records of the same stencils closer together than this (a drag, a held key) are one step. */
    private static final long SAME_STEP_MILLIS = 500;

    /** Starts a fresh history when another play is chosen. */
    public void playSelected(Play play) {
        // Compared by identity; choosing the same play again keeps its history.
        if (play != this.play) {
            undo.clear();
            redo.clear();
            open = false;
            this.play = play;
        }
    }

    /** Notes the frame being edited; undo and redo return the focus to it. */
    public void frameSelected(Frame frame) {
        currentFrame = frame;
        if (frame != null) {
            playSelected(frame.getPlay());
        }
    }

    public void modifyingStencils(Frame frame, Collection<? extends Stencil> stencils) {
        // a drag reports the same stencils at every step: that is one change
        long now = System.currentTimeMillis();
        // open is true only right after a record, so the undo list is not empty here. Each merged
        // record moves lastRecord forward. For example, records at 0, 200 and 400 ms make one
        // step; a record at 900 ms (500 ms after 400) starts a new step.
        if (open && (now - lastRecord < SAME_STEP_MILLIS) && (undo.getLast().frame == frame)
                && sameStencils(undo.getLast().stencils, stencils)) {
            lastRecord = now;
            return;
        }
        Action a = record(frame.getPlay(), frame, null);
        // Copied so the identities match those reported at this moment.
        a.stencils = new ArrayList<Stencil>(stencils);
        open = true;
        lastRecord = now;
    }

    /** Records a frame after stencils were added to it, as it was without them. */
    public void addedStencils(Frame frame, Collection<? extends Stencil> stencils) {
        // Saves the frame without the added stencils, so undo removes them.
        record(frame.getPlay(), frame, stencils);
    }

    public void removingStencils(Frame frame, Collection<? extends Stencil> stencils) {
        record(frame.getPlay(), frame, null);
    }

    /** Records a frame before its label or description or all its stencils change. */
    public void modifyingFrame(Frame frame) {
        record(frame.getPlay(), frame, null);
    }

    /** Records the order of the play's frames. */
    public void modifyingPlay(Play play) {
        Action a = record(play, null, null);
        // The order is copied after record(), which stores no frame for a null frame.
        a.order = new ArrayList<Frame>(play);
    }

    public Mark mark(Play play) {
        // Closes the open step so later records are not merged into a step recorded before the
        // mark.
        open = false;
        return new Mark(play, undo.size());
    }

    /** Rolls every step recorded since the mark into one, keeping the earliest state of each thing. */
    public void rollupActions(Play play, Mark mark) {
        open = false;
        // Fewer than two steps after the mark leaves nothing to merge.
        if ((mark == null) || (mark.play != play) || (play != this.play) || (undo.size() - mark.position < 2)) {
            return;
        }
        Action rolled = new Action(play);
        while (undo.size() > mark.position) {
            Action a = undo.removeLast();
            // going backwards, so later (earlier in time) states replace the ones found before
            rolled.frames.putAll(a.frames);
            if (a.order != null) {
                rolled.order = a.order;
            }
            // Ends as the frame of the earliest step, which is the one iterated last.
            rolled.frame = a.frame;
        }
        undo.add(rolled);
    }

    public void doUndo(Play play) {
        step(play, undo, redo);
    }

    public void doRedo(Play play) {
        step(play, redo, undo);
    }

    private void step(Play play, LinkedList<Action> from, LinkedList<Action> to) {
        open = false;
        if ((play != this.play) || from.isEmpty()) {
            return;
        }
        Action a = from.removeLast();
        // The present state is stored on the opposite stack before the restore overwrites it.
        to.add(a.current());
        a.restore();
        if (a.frame != null) {
            currentFrame = a.frame;
        }
        play.setModified();
        refresh(play);
    }

    private Action record(Play play, Frame frame, Collection<? extends Stencil> leaveOut) {
        // Recording into another play discards the history of the previous play.
        playSelected(play);
        open = false;
        // Any new change makes the redo steps invalid.
        redo.clear();
        Action a = new Action(play);
        if (frame != null) {
            a.frames.put(frame, new FrameState(frame, leaveOut));
            a.frame = frame;
        }
        undo.add(a);
        return a;
    }

    /** Shows the restored play in the editors that show it, focusing the current frame. */
    private void refresh(Play play) {
        List<PlayComponent> done = new ArrayList<PlayComponent>();
        for (javax.swing.JComponent c : FrameEditor.getInstances()) {
            PlayComponent pc = ((FrameEditor) c).getPlayComponent();
            // Several frame editors can share one PlayComponent; each component is refreshed only
            // once.
            if ((pc.getCurrentPlay() == play) && !done.contains(pc)) {
                done.add(pc);
                pc.updateFrameComponents();
                FrameUIRenderer r = pc.getRendererFor(currentFrame);
                if (r != null) {
                    r.requestFocusInWindow();
                }
            }
        }
        play.getThumbnail().repaint();
    }

    private static boolean sameStencils(Collection<? extends Stencil> a, Collection<? extends Stencil> b) {
        // Only the first argument may be null; b must not be null.
        if ((a == null) || (a.size() != b.size())) {
            return false;
        }
        for (Stencil s : b) {
            if (!containsSame(a, s)) {
                return false;
            }
        }
        return true;
    }

    private static boolean containsSame(Collection<? extends Stencil> c, Stencil s) {
        for (Stencil t : c) {
            if (t == s) {
                return true;
            }
        }
        return false;
    }
}
