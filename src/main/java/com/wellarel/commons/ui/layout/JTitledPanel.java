/*
 * Builds a BorderLayout panel whose NORTH slot holds a bold white-on-dark-blue title label and
 * whose CENTER slot holds the given content.
 */
package com.wellarel.commons.ui.layout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Panel with a dark blue title bar above its content.
 */
public class JTitledPanel extends JPanel {
    public static final Color darkBlue = new Color(0x1F, 0x3A, 0x68);

    public JTitledPanel(String title, Component content) {
        super(new BorderLayout());
        JLabel label = new JLabel(title);
        // A JLabel is not opaque by default, so without this its dark blue background would not be
        // painted behind the title.
        label.setOpaque(true);
        label.setBackground(darkBlue);
        label.setForeground(Color.white);
        label.setFont(label.getFont().deriveFont(Font.BOLD));
        label.setBorder(BorderFactory.createEmptyBorder(3, 6, 3, 6));
        add(label, BorderLayout.NORTH);
        add(content, BorderLayout.CENTER);
    }
}
