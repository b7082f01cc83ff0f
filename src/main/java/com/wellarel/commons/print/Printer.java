/*
 * Abstract base that lays out a template into pages and sends them to a system printer, to image
 * files or to a PDF. Each output entry point clears pages, and subclasses rebuild them in
 * layoutPages for the output's page format. All outputs then draw page by page through print, the
 * Printable callback. print guards against being re-entered, takes the lock without waiting, and
 * delegates drawing to each Page. PDF output also registers the template's font files with the PDF
 * library before layout.
 */
package com.wellarel.commons.print;

import com.wellarel.commons.Commons;
import com.wellarel.commons.print.template.Fontfamily;
import com.wellarel.commons.print.template.LayoutTemplate;
import com.wellarel.commons.print.template.Resolver;
import com.wellarel.commons.text.Renderer;
import com.wellarel.commons.ui.Rendering;
import com.wellarel.commons.util.UnhandledExceptionHandler;
import com.install4j.api.Util;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.DefaultFontMapper;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.awt.FileDialog;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Base class for printing to paper, pdf, or images. Supports multiple pages and
 * contains a LayoutTemplate providing the template for laying out the page.
 *
 */
public abstract class Printer implements Printable {
  /**
   * Used as the print job name and, after filenameSafe, as the image folder and default PDF file
   * name.
   */
  protected String title;

  protected LayoutTemplate template;

  /**
   * Null means not laid out. Each entry point resets it, and layoutPages fills it for the current
   * page format.
   */
  protected ArrayList<Page> pages = null;

  /**
   * print renders only if it can take this lock at once; otherwise it reports NO_SUCH_PAGE.
   */
  protected Lock lock = new ReentrantLock();

  protected Resolver resolver;

  /**
   * Set by the no-argument printToPdf. registerFontsForPdf does nothing unless it is true.
   */
  protected boolean isPDF;

  /**
   * Exists only during printToPdf(File), and is set to null after a normal finish.
   */
  protected DefaultFontMapper fontMap;

  public Printer(final LayoutTemplate template, final String title, final Resolver resolver) {
    this.template = template;
    this.title = title;
    this.resolver = resolver;
  }

  public LayoutTemplate getTemplate() {
    return template;
  }

  public ArrayList<Page> getPages() {
    return pages;
  }

  public void printToPaper() {
    pages = null;

    final PageFormat format = new PageFormat();

    final Paper paper = new Paper();
    // Landscape swaps width and height on the Paper, because PageFormat.LANDSCAPE rotates it back.
    // A 792 × 612 template gives 612 × 792 paper.
    if ("Landscape".equalsIgnoreCase(template.orientation)) {
      format.setOrientation(PageFormat.LANDSCAPE);
      paper.setSize(template.pageheight.intValue(), template.pagewidth.intValue());
      paper.setImageableArea(0.0, 0.0, template.pageheight.intValue(), template.pagewidth.intValue());
    }
    else {
      format.setOrientation(PageFormat.PORTRAIT);
      paper.setSize(template.pagewidth.intValue(), template.pageheight.intValue());
      paper.setImageableArea(0.0, 0.0, template.pagewidth.intValue(), template.pageheight.intValue());
    }

    format.setPaper(paper);
    final PrinterJob printerJob = PrinterJob.getPrinterJob();
    // Failures setting the printable or the job name are ignored, and the print dialog still
    // opens.
    try {
      printerJob.setPrintable(this, format);
    }
    catch (final Exception e) {
    }
    try {
      printerJob.setJobName(title);
    }
    catch (final Exception e) {
    }
    // Prints only if the user confirms the system print dialog.
    if (printerJob.printDialog()) {
      try {
        printerJob.print();
      }
      catch (final PrinterException e) {
        new UnhandledExceptionHandler().uncaughtException(e);
        JOptionPane.showMessageDialog(getAppFrame(), "An error occured while printing. " + e.getMessage(), Commons.getAppName(), JOptionPane.INFORMATION_MESSAGE);
      }
    }
  }

  public void printToImages() {
    pages = null;
    if (template == null) {
      JOptionPane.showMessageDialog(getAppFrame(), "Please select a template first.", Commons.getAppName(), JOptionPane.INFORMATION_MESSAGE);
      return;
    }
    final PrintImageDialog dialog = new PrintImageDialog(getAppFrame(), template);
    if (!dialog.pressedOK) { return; }
    final PageFormat pageFormat = dialog.getPageFormat();
    if (pageFormat == null) { return; }
    // Images go into a subfolder named after the sanitized title, under the chosen location.
    final File folder = new File(dialog.getImageLocation(), filenameSafe(title));
    folder.mkdirs();

    layoutPages(pageFormat);
    // One image buffer is reused for every page and cleared to white before each page.
    final BufferedImage image = new BufferedImage(dialog.getImageWidth(), dialog.getImageHeight(), BufferedImage.TYPE_3BYTE_BGR);
    try {
      for (int i = 0; i < pages.size(); i++) {
        final Graphics2D g2 = image.createGraphics();
        g2.setRenderingHints(Rendering.printingRenderingHints);
        g2.setColor(Color.white);
        g2.fillRect(0, 0, image.getWidth(), image.getHeight());
        g2.setColor(Color.black);
        // Maps template points onto image pixels. A 612-point width into a 1224-pixel image scales
        // by 2.0.
        g2.scale(image.getWidth() / (double) template.pagewidth.intValue(), image.getHeight() / (double) template.pageheight.intValue());
        // render page
        print(g2, pageFormat, i);
        g2.dispose();
        // Page index 0 with format "png" writes "Page 001.png".
        ImageIO.write(image, dialog.getImageFormat(), new File(folder, String.format("Page %03d.%s", i + 1, dialog.getImageFormat())));
      }
      JOptionPane.showMessageDialog(getAppFrame(), "Images Saved.", Commons.getAppName(), JOptionPane.INFORMATION_MESSAGE);
    }
    catch (final OutOfMemoryError e) {
      System.gc();
      JOptionPane.showMessageDialog(getAppFrame(), "Image size is too large. Reduce the dimensions.", Commons.getAppName(), JOptionPane.INFORMATION_MESSAGE);
    }
    catch (final Exception e) {
      new UnhandledExceptionHandler().uncaughtException(e);
      JOptionPane.showMessageDialog(getAppFrame(), "An error occured while creating images. " + e.getMessage(), Commons.getAppName(), JOptionPane.INFORMATION_MESSAGE);
    }
  }

  public void printToPdf() {
    pages = null;
    isPDF = true;
    final FileDialog dialog = new FileDialog(getAppFrame(), "Save As PDF...", FileDialog.SAVE);
    dialog.setDirectory(Util.getUserHome());
    dialog.setFile(filenameSafe(title) + ".pdf");
    dialog.setFilenameFilter(new FilenameFilter() {
      public boolean accept(final File dir, final String name) {
        return name.toLowerCase().endsWith(".pdf");
      }
    });
    dialog.setVisible(true);
    try {
      if (dialog.getFile() != null) {
        // ensure file name ends with ".pdf"
        String file = dialog.getFile();
        // The check ignores case: "report" becomes "report.pdf", while "REPORT.PDF" is kept as is.
        if (!file.toLowerCase().endsWith(".pdf")) {
          file = file + ".pdf";
        }
        printToPdf(new File(dialog.getDirectory(), file));
        JOptionPane.showMessageDialog(getAppFrame(), "PDF Created.", Commons.getAppName(), JOptionPane.INFORMATION_MESSAGE);
      }
    }
    catch (final Exception e) {
      new UnhandledExceptionHandler().uncaughtException(e);
      JOptionPane.showMessageDialog(getAppFrame(), "An error occured while creating PDF. " + e.getMessage(), Commons.getAppName(), JOptionPane.INFORMATION_MESSAGE);
    }
    finally {
      dialog.dispose();
    }
  }

  public void printToPdf(final File file) throws DocumentException, FileNotFoundException, PrinterException {
    // Page size matches the template in points, with no margins, and is used for both layout and
    // drawing.
    final PageFormat pageFormat = new PageFormat() {
      public double getWidth() { return template.pagewidth.intValue(); }

      public double getHeight() { return template.pageheight.intValue(); }

      public double getImageableWidth() { return template.pagewidth.intValue(); }

      public double getImageableHeight() { return template.pageheight.intValue(); }

      public double getImageableX() { return 0; }

      public double getImageableY() { return 0; }
    };

    // The font mapper must exist before registerFontsForPdf, because registerFont adds directories
    // to it.
    FontFactory.registerDirectories();
    fontMap = new DefaultFontMapper();
    registerFontsForPdf(template);

    layoutPages(pageFormat);
    // Zero margins on all sides, so each page's graphics cover the full template size.
    final Document document = new Document(new Rectangle(template.pagewidth.intValue(), template.pageheight.intValue()), 0, 0, 0, 0);
    final PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(file));
    document.open();
    try {
      final PdfContentByte directContent = writer.getDirectContent();
      for (int i = 0; i < pages.size(); i++) {
        document.newPage();
        final Graphics2D g2 = directContent.createGraphics(template.pagewidth.intValue(), template.pageheight.intValue(), fontMap);

        // When the subclass opts in, Renderer gets this page's graphics. The finally block clears
        // it even if drawing fails.
        if (useTextForPDF()) {
          Renderer.setPdfPage(g2);
        }
        g2.setRenderingHints(Rendering.printingRenderingHints);

        // render page
        try {
          print(g2, pageFormat, i);
        }
        finally {
          g2.dispose();
        }
      }
    }
    finally {
      Renderer.setPdfPage(null);
      document.close();
    }
    fontMap = null;
  }

  protected abstract boolean useTextForPDF();

  protected void registerFontsForPdf(final LayoutTemplate template) {
    if (!isPDF) { return; }

    for (final Fontfamily fontfamily : template.fontfamilies) {
      registerFont(template, fontfamily.regular);
      registerFont(template, fontfamily.bold);
      registerFont(template, fontfamily.italic);
      registerFont(template, fontfamily.bolditalic);
    }
  }

  /**
   * Null names are skipped. The file is resolved through the template's manager and folder, and
   * both the font file and its directory are registered.
   */
  private void registerFont(final LayoutTemplate template, final String fontName) {
    if (fontName == null) { return; }
    final File file = template.getTemplateManager().getFile(fontName, template.getTemplateFolder());
    if (file != null) {
      FontFactory.register(file.getAbsolutePath());
      fontMap.insertDirectory(file.getParent());
    }
  }

  public boolean isPDF() {
    return isPDF;
  }

  public abstract void layoutPages(PageFormat format);

  /**
   * Stops re-entry: a nested call to print during rendering or layout returns NO_SUCH_PAGE at
   * once.
   */
  private boolean printing = false;

  /**
   * This implements the Printable interface. This works for both the printer as
   * well as rendering to an image.
   */
  public int print(final Graphics graphics, final PageFormat format, final int pageIndex) throws PrinterException {
    if (printing) { return Printable.NO_SUCH_PAGE; }
    try {
      printing = true;
      // Lays out lazily, for callers such as the system print job that call print without laying
      // out first.
      if (pages == null) {
        layoutPages(format);
      }
      if (!lock.tryLock()) { return Printable.NO_SUCH_PAGE; }
      try {
        // If layout still produced no pages, this reports PAGE_EXISTS without drawing anything.
        if (pages == null) return Printable.PAGE_EXISTS;
        if (pageIndex >= pages.size() || pageIndex < 0) { return Printable.NO_SUCH_PAGE; }
        final Page page = pages.get(pageIndex);

        ((Graphics2D) graphics).setRenderingHints(Rendering.printingRenderingHints);
        // The template's page width is passed along with the template to each page's render.
        page.render((Graphics2D) graphics, template, template.pagewidth);
        return Printable.PAGE_EXISTS;
      }
      finally {
        lock.unlock();
      }
    }
    finally {
      printing = false;
    }
  }

  /**
   * Trims, then replaces path, wildcard, quote and dot characters with underscores. "Game 3: A/B
   * v1.2" becomes "Game 3_ A_B v1_2". A null text throws NullPointerException.
   */
  public static String filenameSafe(final String text) {
    return text.trim().replace('/', '_').replace('\\', '_').replace('?', '_').replace('%', '_').replace('*', '_').replace(':', '_').replace('|', '_').replace('"', '_').replace('\'', '_').replace('<', '_').replace('>', '_').replace('.', '_');
  }

  public abstract JFrame getAppFrame();
}
