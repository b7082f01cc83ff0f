/*
 * Prints a small two-font template through a Printer subclass and checks the PDF, image and
 * preview outputs. TopicPrinter stacks one Topic box per notes string in the page's content block.
 * A box that crosses the block's bottom is split, and the rest carries to a new page marked with a
 * continuation. The PDF test reads pages back with a PDF text extractor, the image test answers
 * the export dialog from a Swing timer, and the preview test checks the page counter before any
 * layout.
 */
package com.wellarel.commons.print;

import static org.junit.jupiter.api.Assertions.*;

import com.wellarel.commons.datatree.DataTree;
import com.wellarel.commons.print.template.LayoutTemplate;
import com.wellarel.commons.print.template.Primitive;
import com.wellarel.commons.print.template.PrimitiveSet;
import com.wellarel.commons.print.template.Resolver;
import com.wellarel.commons.print.template.TemplateManager;
import com.wellarel.commons.util.CancelledException;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PrinterTest {
  /**
   * Pages are 300 by 240 units, with a 6-unit gap between topics. The page set holds a centred
   * title, the content block and a page number. The topic set holds a heading above a content
   * block for the notes.
   */
  static final String TEMPLATE = "<template pagewidth='300' pageheight='240' topicgap='6'>"
      + "<fontfamily name='Sans' regular='DejaVuSans.ttf' bold='DejaVuSans-Bold.ttf'/>"
      + "<font name='title' family='Sans' size='14' bold='true'/><font name='body' family='Sans' size='10'/>"
      + "<set name='page'><text font='title' align='center'>${playbook.name}</text>"
      + "<contentblock top='4' height='170'/><text top='4' font='body' align='right'>Page ${page}</text></set>"
      + "<set name='topic'><text font='title'>${topic}</text><contentblock top='2'><text font='body'>${notes}</text></contentblock></set>"
      + "</template>";

  /**
   * Fonts load from the DejaVu directory, so these tests need those TrueType files installed
   * there.
   */
  static LayoutTemplate template() throws Exception {
    return new LayoutTemplate(new ByteArrayInputStream(TEMPLATE.getBytes("UTF-8")), null,
        new TemplateManager(new File("/usr/share/fonts/truetype/dejavu")));
  }

  static class Topic extends Box {
    Topic() {
    }

    /**
     * The template must be set before createPrimitives runs, because that method copies the
     * template's "topic" set. The copy gives each topic its own primitives.
     */
    Topic(final LayoutTemplate template, final String name) {
      this.template = template;
      topicName = name;
      primitives = createPrimitives();
    }

    @Override
    protected PrimitiveSet createPrimitives() {
      return template.getPrimitiveSet("topic").copy();
    }
  }

  /** Lays topics out one below the other, splitting a topic that runs over the page. */
  static class TopicPrinter extends Printer {
    final String[] notes;

    TopicPrinter(final LayoutTemplate template, final String title, final String... notes) {
      super(template, title, new Resolver(new DataTree()));
      this.notes = notes;
      // Sets the value that ${playbook.name} in the page title resolves to.
      resolver.getDataTree("playbook").put("name", title);
    }

    @Override
    public void layoutPages(final PageFormat format) {
      pages = new ArrayList<Page>();
      Page page = new Page(1, template, resolver);
      pages.add(page);
      int y = 0;
      for (int i = 0; i < notes.length; i++) {
        // notes is set on the shared resolver before the box is validated, so this topic's
        // ${notes} resolves to its own text.
        resolver.put("notes", notes[i]);
        Primitive box = new Topic(template, "Topic " + (i + 1));
        try {
          // Validation at the content block's width fixes the box height, which the overflow check
          // below relies on.
          box.validate(template, resolver, page.getCb().width);
        }
        catch (final CancelledException e) {
          fail(e);
        }
        // While the box would cross the block's bottom, it is split at the block height. The part
        // that fits goes on the current page, and the remainder continues at the top of a new
        // page. A null second part ends the loop with nothing left to place.
        while (y + box.getHeight() > page.getCb().height) {
          box.setY(y);
          final Primitive.SplitResult<? extends Primitive> r = box.split(page.getCb().height, template, false);
          if (r.getPart1() != null) ((Box) r.getPart1()).putOnPage(page);
          page = new Page(pages.size() + 1, template, resolver);
          // The new page gets a continuation marker before it is added to the list.
          new ContinuationLocation(page, null);
          pages.add(page);
          y = 0;
          box = r.getPart2();
          if (box == null) break;
        }
        if (box != null) {
          box.setY(y);
          ((Box) box).putOnPage(page);
          // The next topic starts topicgap below this one's bottom; for example, a box ending at
          // 60 puts the next topic at 66.
          y = box.getMaxY() + template.topicgap.intValue();
        }
      }
    }

    @Override
    protected boolean useTextForPDF() {
      return true;
    }

    @Override
    public JFrame getAppFrame() {
      return null;
    }
  }

  /**
   * Numbers each line, so the PDF test can look for the first and the last line.
   */
  static String lines(final int n) {
    final StringBuilder sb = new StringBuilder();
    for (int i = 1; i <= n; i++) sb.append("Line ").append(i).append(" of the notes\n");
    return sb.toString();
  }

  @Test
  void printsTemplatedPagesToPdf(@TempDir final File dir) throws Exception {
    final TopicPrinter printer = new TopicPrinter(template(), "Drills", "Warm up & stretch", lines(12));
    printer.isPDF = true;
    final File pdf = new File(dir, "book.pdf");
    printer.printToPdf(pdf);
    final PdfReader reader = new PdfReader(pdf.getAbsolutePath());
    // Twelve note lines do not fit under topic 2's heading on page 1, so the layout makes two
    // pages.
    assertEquals(2, reader.getNumberOfPages());
    final PdfTextExtractor text = new PdfTextExtractor(reader);
    final String page1 = text.getTextFromPage(1);
    final String page2 = text.getTextFromPage(2);
    assertTrue(page1.contains("Drills") && page1.contains("Topic 1") && page1.contains("Warm up & stretch") && page1.contains("Page 1"), page1);
    // The notes of topic 2 cannot be cut, so they move whole below its heading on page 2.
    assertTrue(page1.contains("Topic 2") && !page1.contains("Line 1 "), page1);
    assertTrue(page2.contains("Line 1 of") && page2.contains("Line 12 of") && page2.contains("Page 2") && !page2.contains("Topic 2"), page2);
  }

  static <T extends Component> T find(final Container c, final Class<T> type, final String text) {
    for (final Component child : c.getComponents()) {
      // The text match casts to JButton, so a non-null text only works when looking for buttons.
      // With a null text, the first component of the type found depth-first wins.
      if (type.isInstance(child) && (text == null || text.equals(((JButton) child).getText()))) return type.cast(child);
      if (child instanceof Container) {
        final T found = find((Container) child, type, text);
        if (found != null) return found;
      }
    }
    return null;
  }

  @Test
  void printsPagesToImagesChosenInTheDialog(@TempDir final File dir) throws Exception {
    Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
    // Runs on the event thread every 100 ms. It fills the image dialog's folder field with the
    // temp folder and presses OK, and it closes any window holding an option pane so that
    // printToImages can return.
    final javax.swing.Timer answer = new javax.swing.Timer(100, e -> {
      for (final Window w : Window.getWindows()) {
        if (w instanceof PrintImageDialog && w.isShowing()) {
          find((PrintImageDialog) w, JTextField.class, null).setText(dir.getPath());
          find((PrintImageDialog) w, JButton.class, "OK").doClick();
        }
        else if (w.isShowing() && find((Container) w, JOptionPane.class, null) != null) {
          w.dispose();
        }
      }
    });
    SwingUtilities.invokeAndWait(answer::start);
    try {
      new TopicPrinter(template(), "Set/Plays", "Short", lines(12)).printToImages();
    }
    finally {
      answer.stop();
    }
    // The title "Set/Plays" names the output folder with the slash replaced by an underscore.
    // Pages are numbered with three digits.
    final File folder = new File(dir, "Set_Plays");
    final String[] files = folder.list();
    java.util.Arrays.sort(files);
    assertArrayEquals(new String[] { "Page 001.png", "Page 002.png" }, files);
    final BufferedImage page = ImageIO.read(new File(folder, "Page 001.png"));
    // Images are twice the page size: 300 × 2 = 600 wide and 240 × 2 = 480 high.
    assertEquals(600, page.getWidth());
    assertEquals(480, page.getHeight());
    int dark = 0;
    // Counts pixels in the top 40 rows whose blue component is below 128.
    for (int y = 0; y < 40; y++) for (int x = 0; x < 600; x++) if ((page.getRGB(x, y) & 0xff) < 128) dark++;
    assertTrue(dark > 50, "title drawn at the top");
  }

  @Test
  void previewNotShownHasNoPageToShowYet() throws Exception {
    final PrintPreviewEditor editor = new PrintPreviewEditor(new TopicPrinter(template(), "Drills", "Short"));
    editor.rebuildPreview(); // queued by paint; by now the preview may be hidden, so nothing is laid out
    // The page label reads "Page 0 of 0" because no page has been laid out.
    assertEquals("Page 0 of 0", find(editor, JLabel.class, null).getText());
  }
}
