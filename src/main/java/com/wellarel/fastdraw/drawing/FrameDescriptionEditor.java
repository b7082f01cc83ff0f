/*
 * Lets the user edit a frame's HTML description in a modal dialog. The caller loads text with
 * setText, shows the dialog, and after it closes reads isOk and getText; only the OK button sets
 * the flag, so Cancel or closing the window leaves it false.
 */
package com.wellarel.fastdraw.drawing;

import com.wellarel.fastdraw.FastDrawGUI;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.text.StyledEditorKit;

/**
 * Modal editor for the HTML description of a frame: setVisible(true) returns when the dialog is
 * closed, then isOk() tells whether the text was accepted.
 */
public class FrameDescriptionEditor extends JDialog {
    private final JEditorPane editor = new JEditorPane("text/html", "");
    private boolean ok = false;

    public FrameDescriptionEditor() {
        // The dialog has no owner when the program's main window is absent; the last argument
        // makes it modal.
        super(FastDrawGUI.getUI() == null ? null : FastDrawGUI.getUI().getFrame(), "Frame Description", true);

        JPanel styles = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 2));
        // StyledEditorKit actions work on the focused text component, so these toggle bold, italic
        // and underline on the pane's selection.
        styles.add(styleButton(new StyledEditorKit.BoldAction(), "B"));
        styles.add(styleButton(new StyledEditorKit.ItalicAction(), "I"));
        styles.add(styleButton(new StyledEditorKit.UnderlineAction(), "U"));

        JButton okButton = new JButton("OK");
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Raised before dispose, so the flag is already set when setVisible returns to the
                // caller.
                ok = true;
                dispose();
            }
        });
        JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(okButton);
        buttons.add(cancelButton);

        JScrollPane scroller = new JScrollPane(editor);
        scroller.setPreferredSize(new Dimension(420, 200));
        JPanel content = new JPanel(new BorderLayout(4, 4));
        content.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        content.add(styles, BorderLayout.NORTH);
        content.add(scroller, BorderLayout.CENTER);
        content.add(buttons, BorderLayout.SOUTH);
        setContentPane(content);
        getRootPane().setDefaultButton(okButton);
        pack();
        setLocationRelativeTo(getOwner());
    }

    private static JButton styleButton(Action action, String label) {
        JButton b = new JButton(action);
        b.setText(label);
        // Kept out of focus so a click leaves focus in the text pane, which the style actions then
        // act on.
        b.setFocusable(false);
        return b;
    }

    public void setText(String html) {
        editor.setText(html == null ? "" : html);
        // The caret goes to the end so typing continues the existing text.
        editor.setCaretPosition(editor.getDocument().getLength());
    }

    public String getText() {
        return editor.getText();
    }

    public boolean isOk() {
        return ok;
    }
}
