package com.wellarel.commons.ui;

import java.awt.event.MouseAdapter;

/**
 * One adapter for mouse, mouse motion and mouse wheel events; it can be registered as any of the
 * three listener kinds.
 */
public abstract class MouseMultiAdapter extends MouseAdapter {
}
