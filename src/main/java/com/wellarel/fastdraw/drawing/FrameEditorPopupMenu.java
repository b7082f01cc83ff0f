/*
 * Builds a context menu for one frame editor. Edit items fake a key press to the editor's general
 * key listener, mirror items call the editor directly, and Save Stencil opens a dialog on the
 * selected stencil. Which items are enabled is read once, when the menu is built, from the
 * selection and the clipboard.
 */
package com.wellarel.fastdraw.drawing;

import com.wellarel.fastdraw.palette.SavedStencilDialog;
import com.wellarel.fastdraw.util.Clipboard;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;

/**
 * Context menu of a FrameEditor. The edit commands run through the editor's own key handling,
 * so they behave exactly as their shortcuts do.
 */
public class FrameEditorPopupMenu extends JPopupMenu {
    private final FrameEditor editor;

    public FrameEditorPopupMenu(FrameEditor editor) {
        this.editor = editor;
        boolean selected = editor.getSelectedStencils().length > 0;

        // Undo, Redo and Select All are always enabled, whatever the editor holds.
        addKey("Undo", KeyEvent.VK_Z, InputEvent.CTRL_DOWN_MASK, true);
        addKey("Redo", KeyEvent.VK_Y, InputEvent.CTRL_DOWN_MASK, true);
        addSeparator();
        addKey("Cut", KeyEvent.VK_X, InputEvent.CTRL_DOWN_MASK, selected);
        addKey("Copy", KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK, selected);
        addKey("Paste", KeyEvent.VK_V, InputEvent.CTRL_DOWN_MASK, Clipboard.hasStencils());
        // Delete takes no modifier, matching the bare Delete key.
        addKey("Delete", KeyEvent.VK_DELETE, 0, selected);
        addKey("Select All", KeyEvent.VK_A, InputEvent.CTRL_DOWN_MASK, true);
        addSeparator();
        add(new AbstractAction("Mirror Left-Right") {
            public void actionPerformed(ActionEvent e) {
                FrameEditorPopupMenu.this.editor.mirrorHorizontal();
            }
        });
        add(new AbstractAction("Mirror Top-Bottom") {
            public void actionPerformed(ActionEvent e) {
                FrameEditorPopupMenu.this.editor.mirrorVertical();
            }
        });
        addSeparator();
        JMenuItem saveStencil = add(new AbstractAction("Save Stencil...") {
            public void actionPerformed(ActionEvent e) {
                new SavedStencilDialog(FrameEditorPopupMenu.this.editor.getSelectedStencil());
            }
        });
        // Enabled only when getSelectedStencil returns a stencil.
        saveStencil.setEnabled(editor.getSelectedStencil() != null);
    }

    /** Adds an item that presses the given key in the editor */
    private void addKey(String name, final int keyCode, final int modifiers, boolean enabled) {
        JMenuItem item = add(new AbstractAction(name) {
            public void actionPerformed(ActionEvent e) {
                // The synthetic event has the editor as source, the current time and no key
                // character, so the listener sees the same key code and modifiers as a real
                // shortcut.
                editor.getGeneralKeyListener().keyPressed(new KeyEvent(editor, KeyEvent.KEY_PRESSED,
                        System.currentTimeMillis(), modifiers, keyCode, KeyEvent.CHAR_UNDEFINED));
            }
        });
        // The accelerator shows the matching shortcut beside the item.
        item.setAccelerator(KeyStroke.getKeyStroke(keyCode, modifiers));
        item.setEnabled(enabled);
    }
}
