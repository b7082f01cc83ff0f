package com.wellarel.commons.ui;

import java.awt.Component;

/**
 * Component tree helpers.
 */
public class GraphicsUtil {

    /**
     * Returns the nearest ancestor of the component (the component itself included) that is of the
     * given class, or null when there is none.
     */
    public static <T> T getComponentAncestor(Class<T> type, Component c) {
        while (c != null) {
            if (type.isInstance(c)) {
                return type.cast(c);
            }
            // Walks up through getParent, so a component not yet added anywhere can only match
            // itself.
            c = c.getParent();
        }
        return null;
    }
}
