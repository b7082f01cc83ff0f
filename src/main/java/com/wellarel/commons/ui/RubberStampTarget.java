package com.wellarel.commons.ui;

/**
 * A component that rubber-stamped items can be dropped onto.
 */
public interface RubberStampTarget {

    /** Called when a stamp action starts that may drop onto this target */
    void applyingRubberStamp(RubberStampAction action);

    /** Called once the stamp action has ended, dropped or not */
    void stampingCompleted();
}
