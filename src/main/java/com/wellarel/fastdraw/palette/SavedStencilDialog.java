/*
 * Shows a modal dialog that saves a copy of a stencil into the current project's saved-stencil
 * store under a chosen group and name. All of the work happens in the constructor: it wires the
 * three buttons, lays out the form, centers the dialog and makes it visible. Because the dialog is
 * modal, that last call blocks until Ok or Cancel hides it. The group list is read from the
 * saved-stencil manager when the dialog is created, and is rebuilt from the manager whenever a
 * group is added here.
 */
package com.wellarel.fastdraw.palette;

import com.wellarel.commons.ui.Focus;
import com.wellarel.commons.ui.layout.BorderPanel;
import com.wellarel.commons.ui.layout.FlowPanel;
import com.wellarel.commons.ui.layout.MatrixPanel;
import com.wellarel.commons.ui.text.TextLimitDocument;
import com.wellarel.commons.util.UnhandledExceptionHandler;
import com.wellarel.fastdraw.FastDrawGUI;
import com.wellarel.fastdraw.Project;
import com.wellarel.fastdraw.stencil.Stencil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

public class SavedStencilDialog extends JDialog {

    JButton okButton = new JButton("Ok");
    JButton cancelButton = new JButton("Cancel");
    /**
     * Filled once from the manager's group names; the Add button replaces this model rather than
     * editing it.
     */
    JComboBox groups = new JComboBox(Project.getCurrent().getSavedStencilManager().getGroupNames());
    JButton addGroup = new JButton("Add...");
    /**
     * Starts empty and 25 columns wide; the document passed in governs what text the field
     * accepts.
     */
    JTextField name = new JTextField(new TextLimitDocument(20), "", 25);


   
    public SavedStencilDialog(final Stencil original) {
        super(FastDrawGUI.getUI().getFrame(), "Save Stencil", true);

        addGroup.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                String grp = (String) JOptionPane.showInputDialog(FastDrawGUI.getUI().getFrame(),
                    "Add New Stencil Group:",
                    "FastDraw",
                    JOptionPane.PLAIN_MESSAGE,
                    null,
                    null,
                    "");
                // Cancel returns null and a blank entry trims to nothing, so both are ignored
                // without a message; the name is trimmed before the duplicate check, so ' Walls '
                // clashes with an existing 'Walls'.
                if (grp != null && grp.trim().length() > 0) {
                    grp = grp.trim();
                    if (Project.getCurrent().getSavedStencilManager().getGroupNames().contains(grp)) {
                        JOptionPane.showMessageDialog(FastDrawGUI.getUI().getFrame(),
                            "A group named '" + grp + "' already exists.",
                            "FastDraw", JOptionPane.INFORMATION_MESSAGE);
                    } else {
                        Project.getCurrent().getSavedStencilManager().addGroup(grp);
                        // A new model is built from the manager's updated names so the added group
                        // appears, and it is then selected so Ok files the stencil under it.
                        groups.setModel(new DefaultComboBoxModel(
                            Project.getCurrent().getSavedStencilManager().getGroupNames()));
                        groups.setSelectedItem(grp);
                    }
                }
            }
        });

        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The name is checked and stored as raw, untrimmed text; each failed check sends
                // focus back to the control that needs input.
                if (name.getText().length() == 0) {
                    JOptionPane.showMessageDialog(FastDrawGUI.getUI().getFrame(),
                        "Please enter a name for the stencil.",
                        "FastDraw", JOptionPane.INFORMATION_MESSAGE);
                    Focus.request(name);
                    return;
                }

                if (groups.getSelectedItem() == null) {
                    JOptionPane.showMessageDialog(FastDrawGUI.getUI().getFrame(),
                        "Please select (or add) a group fpr the stencil.",
                        "FastDraw", JOptionPane.INFORMATION_MESSAGE);
                    Focus.request(groups);
                    return;
                }

                // The result of the stencil's copy() is stored, not the stencil itself; an
                // IOException goes to the shared handler, and the dialog is hidden either way.
                try {
                    Project.getCurrent().getSavedStencilManager().add(
                        (String) groups.getSelectedItem(), name.getText(), original.copy());
                } catch (IOException ex) {
                    new UnhandledExceptionHandler().uncaughtException(ex);
                }
                setVisible(false);
            }
        });

        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setVisible(false);
            }
        });

        MatrixPanel form = new MatrixPanel(2, 2, 5, 5, new Object[]{
                "Grouping", new BorderPanel(5, 5, new Component[]{
                groups,
                null,
                null,
                null,
                addGroup
            }),
                "Name", name,
            });

        FlowPanel flow = new FlowPanel(FlowLayout.CENTER, 10, 10, new Object[]{
            okButton, cancelButton
        });

        getContentPane().setLayout(new BorderLayout(20, 20));
        getContentPane().add(form, BorderLayout.CENTER);
        getContentPane().add(flow, BorderLayout.SOUTH);

        // Packing first gives the dialog its real size, which the centering below needs; for a
        // 1920x1080 screen and a 300x120 dialog the top-left corner lands at (810, 480).
        pack();

        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        setLocation((screen.width - getWidth()) / 2, (screen.height - getHeight()) / 2);
        setResizable(false);
        // Blocks here until a button handler hides the modal dialog, so the constructor returns
        // only after the user has finished.
        setVisible(true);
    }
}
