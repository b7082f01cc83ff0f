package com.wellarel.commons.ui;

import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.JComponent;

/**
 * A drag that stamps a new item onto the target it is released over. Targets that are
 * RubberStampTargets are told when stamping starts and when it has completed.
 */
public abstract class RubberStampAction extends DragAndDropAction {
    private final ArrayList<JComponent> targets;

    public RubberStampAction(JComponent source, ArrayList<JComponent> targets, int button, MouseEvent e) {
        // The drag has already started before the targets are told that stamping began.
        super(source, targets, button, e);
        // A copy of its own, so later changes to the caller's list do not change which targets are
        // told.
        this.targets = new ArrayList<JComponent>(targets);
        for (JComponent t : this.targets) {
            if (t instanceof RubberStampTarget) {
                ((RubberStampTarget) t).applyingRubberStamp(this);
            }
        }
    }

    /**
     * Stamps the item onto the target.
     *
     * @param x the drop point in target coordinates
     */
    protected abstract void stamp(JComponent target, int x, int y);

    public void componentDropped(JComponent target, int startX, int startY, int x, int y) {
        try {
            stamp(target, x, y);
        } finally {
            // Completion runs even when stamp throws, so the listeners are removed and the targets
            // told.
            completed();
        }
    }

    protected void dragAbandoned() {
        completed();
    }

    private void completed() {
        // The listeners are removed, so a stamp action serves one drag only.
        dispose();
        for (JComponent t : targets) {
            if (t instanceof RubberStampTarget) {
                ((RubberStampTarget) t).stampingCompleted();
            }
        }
    }
}
