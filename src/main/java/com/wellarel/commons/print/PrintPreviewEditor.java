/*
 * Puts a PrintPreviewComponent, which gets this editor in its constructor, in a panel with a
 * toolbar holding previous and next buttons, a page label and a zoom choice. Page changes go
 * through showPage, so the label is refreshed after the component moves. A zoom change shows the
 * current page again. The component sits centred inside a scroll pane.
 */
package com.wellarel.commons.print;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Print preview: the page of a printer, a zoom choice and page buttons. Pages missing at paint
 * time are laid out again through rebuildPreview.
 */
public class PrintPreviewEditor extends JPanel {
  /**
   * Each entry ends in a percent sign, which getZoom strips, so new entries must keep that form.
   */
  private static final String[] ZOOMS = { "25%", "50%", "75%", "100%", "150%", "200%" };

  private final PrintPreviewComponent preview = new PrintPreviewComponent(this);

  private final JComboBox<String> zoom = new JComboBox<String>(ZOOMS);

  private final JLabel pageLabel = new JLabel();

  public PrintPreviewEditor(final Printer printer) {
    super(new BorderLayout());
    zoom.setSelectedItem("75%");
    zoom.addActionListener(new ActionListener() {
      public void actionPerformed(final ActionEvent e) {
        // Shows the current page again at the new zoom; the page number is unchanged, so the label
        // is not updated.
        preview.showPage(preview.getPageNumber());
      }
    });
    final JButton previous = new JButton("<");
    previous.addActionListener(new ActionListener() {
      public void actionPerformed(final ActionEvent e) {
        // There is no range check here; the component's showPage receives the number one below the
        // current page.
        showPage(preview.getPageNumber() - 1);
      }
    });
    final JButton next = new JButton(">");
    next.addActionListener(new ActionListener() {
      public void actionPerformed(final ActionEvent e) {
        showPage(preview.getPageNumber() + 1);
      }
    });
    final JPanel bar = new JPanel(new FlowLayout(FlowLayout.LEFT));
    bar.add(previous);
    bar.add(pageLabel);
    bar.add(next);
    bar.add(new JLabel("Zoom:"));
    bar.add(zoom);
    add(bar, BorderLayout.NORTH);
    final JPanel center = new JPanel(new FlowLayout(FlowLayout.CENTER));
    center.add(preview);
    add(new JScrollPane(center), BorderLayout.CENTER);
    // The printer is set after the toolbar and scroll pane are built, and the label is filled only
    // afterwards so it shows that printer's page count.
    preview.setPrinter(printer);
    updatePageLabel();
  }

  /** Zoom in percent; 100 is actual size. */
  public float getZoom() {
    final String z = (String) zoom.getSelectedItem();
    // Drops the trailing percent sign: "75%" becomes 75.0.
    return Float.parseFloat(z.substring(0, z.length() - 1));
  }

  private void showPage(final int number) {
    preview.showPage(number);
    updatePageLabel();
  }

  /**
   * Lays the pages out again when they are missing and shows the current page.
   */
  public void rebuildPreview() {
    // Without a printer there are no pages to lay out or show.
    if (preview.getPrinter() == null) return;
    showPage(preview.getPageNumber());
  }

  private void updatePageLabel() {
    pageLabel.setText("Page " + preview.getPageNumber() + " of " + preview.getPageCount());
  }
}
