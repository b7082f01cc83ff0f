package com.wellarel.commons.ui;

import java.awt.Dimension;
import java.awt.Graphics2D;

/**
 * A drag source that paints its own drag image. DragAndDropAction paints the image with its
 * origin at the mouse pointer.
 */
public interface DragAndDropPaintable {

    Dimension getDragImageSize();

    /**
     * g is already translated to the pointer and drawn 60% opaque.
     */
    void paintDragImage(Graphics2D g);
}
