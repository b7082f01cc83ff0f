package com.wellarel.fastdraw.util;

import com.wellarel.fastdraw.drawing.Frame;
import com.wellarel.fastdraw.drawing.FrameEditor;
import com.wellarel.fastdraw.stencil.Stencil;

import java.util.ArrayList;
import java.util.List;

/**
 * The application's stencil clipboard. It holds copies, so later edits of the originals don't
 * change what is pasted, and every paste adds fresh copies.
 */
public class Clipboard {
    private static Stencil[] stencils = new Stencil[0];

    /**
     * A null array or a null element throws. An empty array empties the clipboard, so hasStencils
     * becomes false.
     */
    public static void copy(Stencil[] selection) {
        Stencil[] copies = new Stencil[selection.length];
        for (int i = 0; i < selection.length; i++) {
            copies[i] = selection[i].copy();
        }
        // The array is replaced only after every copy succeeds, so a failing copy leaves the
        // previous contents in place.
        stencils = copies;
    }

    public static boolean hasStencils() {
        return stencils.length > 0;
    }

    /** Adds copies of the clipboard to the frame where they were copied, kept on its court. */
    public static void pasteStencils(Frame frame) {
        List<Stencil> pasted = new ArrayList<Stencil>();
        for (Stencil s : stencils) {
            Stencil copy = s.copy();
            copy.move(0, 0, frame.getCourt().getStencilRectangle());
            frame.add(copy);
            pasted.add(copy);
        }
        // the paste is one undo step of the editor showing the frame
        FrameEditor fe = FrameEditor.getCurrent();
        // This is an identity check. The undo step is recorded only when the current editor shows
        // this exact frame; otherwise the paste has no undo entry.
        if ((fe != null) && (fe.getFrame() == frame)) {
            fe.getRestoreManager().addedStencils(frame, pasted);
        }
    }
}
