/*
 * Builds a modal Swing form, blocks in setVisible until OK or Cancel disposes it, and then lets
 * the caller read the choices. Only the OK button sets pressedOK; Cancel or closing the window
 * leaves it false, so getPageFormat returns null. The width spinner drives the height spinner
 * through a change listener that uses the template's height to width ratio. The height spinner is
 * disabled, so the user sets only the width. The getters read the current widget values.
 */
package com.wellarel.commons.print;

import com.wellarel.commons.print.template.LayoutTemplate;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Modal dialog asking where and how to save pages as images: folder, pixel size (kept in the
 * page's proportions) and format. Shows itself in the constructor.
 */
public class PrintImageDialog extends JDialog {
  /**
   * Package-visible flag, set only by the OK button just before dispose.
   */
  boolean pressedOK = false;

  private final LayoutTemplate template;

  /**
   * Starts at the user's home folder, 24 columns wide.
   */
  private final JTextField folder = new JTextField(new File(System.getProperty("user.home")).getAbsolutePath(), 24);

  private final JSpinner width;

  private final JSpinner height;

  private final JComboBox<String> format = new JComboBox<String>(new String[] { "png", "jpg", "bmp" });

  public PrintImageDialog(final JFrame owner, final LayoutTemplate template) {
    super(owner, "Print to Images", true);
    this.template = template;
    // Computed once from the template. Example: a 600 by 800 page gives a ratio of 1.333, so an
    // image width of 1200 yields a height of 1600.
    final double ratio = template.pageheight.intValue() / (double) template.pagewidth.intValue();
    // Starts at twice the page width, limited to 16 through 20000 pixels in steps of 1.
    width = new JSpinner(new SpinnerNumberModel(template.pagewidth.intValue() * 2, 16, 20000, 1));
    // Starts at twice the page height, which already keeps the ratio; after that only the width
    // listener sets it.
    height = new JSpinner(new SpinnerNumberModel(template.pageheight.intValue() * 2, 16, 20000, 1));
    // The height follows the width so the page keeps its shape.
    width.addChangeListener(new ChangeListener() {
      public void stateChanged(final ChangeEvent e) {
        // Reads the new width back through getImageWidth and rounds: a width of 1001 with a ratio
        // of 1.5 gives 1501.5, which rounds to 1502.
        height.setValue(Integer.valueOf((int) Math.round(getImageWidth() * ratio)));
      }
    });
    // Disabled so the user cannot edit the height and break the page's proportions.
    height.setEnabled(false);

    final JButton browse = new JButton("Browse...");
    browse.addActionListener(new ActionListener() {
      public void actionPerformed(final ActionEvent e) {
        // Opens at the folder currently typed and accepts only directories.
        final JFileChooser chooser = new JFileChooser(folder.getText());
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        if (chooser.showOpenDialog(PrintImageDialog.this) == JFileChooser.APPROVE_OPTION) {
          folder.setText(chooser.getSelectedFile().getAbsolutePath());
        }
      }
    });
    final JPanel folderRow = new JPanel(new BorderLayout(4, 4));
    folderRow.add(folder, BorderLayout.CENTER);
    folderRow.add(browse, BorderLayout.EAST);

    final JPanel fields = new JPanel(new GridLayout(0, 2, 6, 6));
    fields.add(new JLabel("Folder:"));
    fields.add(folderRow);
    fields.add(new JLabel("Width (pixels):"));
    fields.add(width);
    fields.add(new JLabel("Height (pixels):"));
    fields.add(height);
    fields.add(new JLabel("Format:"));
    fields.add(format);

    final JButton ok = new JButton("OK");
    ok.addActionListener(new ActionListener() {
      public void actionPerformed(final ActionEvent e) {
        pressedOK = true;
        // Disposing ends the modal setVisible call in the constructor and hands control back to
        // the code that made the dialog.
        dispose();
      }
    });
    final JButton cancel = new JButton("Cancel");
    cancel.addActionListener(new ActionListener() {
      public void actionPerformed(final ActionEvent e) {
        // Leaves pressedOK false, so getPageFormat reports the cancel with null.
        dispose();
      }
    });
    final JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    buttons.add(ok);
    buttons.add(cancel);

    final JPanel panel = new JPanel(new BorderLayout(8, 8));
    panel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
    panel.add(fields, BorderLayout.CENTER);
    panel.add(buttons, BorderLayout.SOUTH);
    setContentPane(panel);
    // Pressing Enter in the dialog triggers OK.
    getRootPane().setDefaultButton(ok);
    pack();
    setLocationRelativeTo(owner);
    // Blocks here because the dialog is modal; the constructor returns only after the dialog has
    // closed.
    setVisible(true);
  }

  /** The page format of the template in points, or null when the dialog was cancelled. */
  public PageFormat getPageFormat() {
    if (!pressedOK) return null;
    final PageFormat pageFormat = new PageFormat();
    final Paper paper = new Paper();
    // The paper takes the template's page size, and the imageable area covers the whole sheet, so
    // no margins are added.
    paper.setSize(template.pagewidth.intValue(), template.pageheight.intValue());
    paper.setImageableArea(0, 0, template.pagewidth.intValue(), template.pageheight.intValue());
    pageFormat.setPaper(paper);
    return pageFormat;
  }

  public File getImageLocation() {
    // Trimmed so spaces typed around the path do not become part of the folder name.
    return new File(folder.getText().trim());
  }

  public int getImageWidth() {
    // Spinner values come back as Number; intValue works for whichever Number type the model
    // holds.
    return ((Number) width.getValue()).intValue();
  }

  public int getImageHeight() {
    return ((Number) height.getValue()).intValue();
  }

  /** ImageIO format name, also the file extension. */
  public String getImageFormat() {
    return (String) format.getSelectedItem();
  }
}
