package com.wellarel.fastdraw.drawing;

/**
 * The fast-add service: fills an empty frame with the sport's player positions in one step.
 */
public interface FastAddSource {

    /** TRUE if the user has fast add switched on */
    boolean isFastAddEnabled();

    /** TRUE if fast add is on and the frame is empty */
    boolean canFastAdd(Frame frame);
}
