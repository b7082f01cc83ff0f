package com.wellarel.fastdraw.print;

import static org.junit.jupiter.api.Assertions.*;

import com.wellarel.commons.dictionary.Sport;
import com.wellarel.commons.print.ContinuationLocation;
import com.wellarel.commons.print.Page;
import com.wellarel.commons.print.template.Primitive;
import com.wellarel.commons.print.template.TemplateManager;
import com.wellarel.fastdraw.Project;
import com.wellarel.fastdraw.court.Court;
import com.wellarel.fastdraw.drawing.Frame;
import com.wellarel.fastdraw.drawing.Play;
import com.wellarel.fastdraw.playbook.Playbook;
import com.wellarel.fastdraw.playbook.PlaybookChapter;
import com.wellarel.fastdraw.playbook.PlaybookSection;
import com.wellarel.fastdraw.print.template.PlaybookTemplate;
import com.wellarel.fastdraw.stencil.PositionStencil;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import org.junit.jupiter.api.Test;

/**
 * Each helper relies on the previous one: project() makes the plays current, book() builds its
 * playbook from them, and preview() lays that playbook out.
 */
class FastDrawPrinterTest
{
	/** A project of plays with the given numbers of drawn frames, made current. */
	static Project project(int... frames)
	{
		// The project file is only named here; the tests never read it.
		Project project = new Project(Sport.BASKETBALL, new File("target/print-test.fdproject"));
		for (int i = 0; i < frames.length; i++)
		{
			Play play = new Play("Play " + (i + 1), Court.forSport(Sport.BASKETBALL));
			// This only adds frames. A new play that already holds more than asked for keeps its
			// extra frames.
			while (play.size() < frames[i])
				play.add(new Frame(play, play.getCourt()));
			// Each frame gets a stencil at a different x, so the frames are drawn and differ from
			// one another.
			for (int f = 0; f < frames[i]; f++)
				play.get(f).add(new PositionStencil("PG", 10 + f, 20));
			project.getPlays().add(play);
		}
		// Made current so that book() builds its playbook from these plays. Each call replaces the
		// project of the previous test.
		Project.setCurrent(project);
		return project;
	}

	/** The current project's playbook in a style with the given settings (key, value, ...). */
	static Playbook book(Object... settings)
	{
		Playbook book = PlaybookMenu.createPlaybook();
		// Settings come in key, value pairs. An odd count runs past the end of the array, and a
		// key that is not a String fails the cast.
		for (int i = 0; i < settings.length; i += 2)
			book.getStyle().getStyleData().put((String) settings[i], settings[i + 1]);
		return book;
	}

	static FastDrawPrinter preview(Playbook book)
	{
		// The second argument is true for the preview. With false, the trial printout keeps only
		// the first page.
		FastDrawPrinter printer = new FastDrawPrinter(book, true);
		// The default PageFormat is US Letter, 612 x 792 points. The grid numbers asserted below
		// rest on it.
		printer.layoutPages(new PageFormat());
		return printer;
	}

	static List<PlayBox> boxes(Page page)
	{
		List<PlayBox> boxes = new ArrayList<PlayBox>();
		// Only play boxes are collected; table-of-contents lines and other primitives are skipped.
		for (Primitive p : page.getCb().getPrimitives())
			if (p instanceof PlayBox)
				boxes.add((PlayBox) p);
		return boxes;
	}

	/** Numbers of the pages holding frames (blank ones too, when blank) of the play. */
	static Set<Integer> pagesOf(FastDrawPrinter printer, Play play, boolean blank)
	{
		Set<Integer> pages = new HashSet<Integer>();
		for (Page page : printer.getPages())
			for (PlayBox box : boxes(page))
				for (int i = 0; i < box.size(); i++)
					if (box.getPlay() == play && (box.getFrame(i).getIndex() == 0) == blank)
						pages.add(page.getPageNumber());
		return pages;
	}

	@Test
	void previewShowsEveryPlayOnItsPages() throws Exception
	{
		// 3 + 4 + 2 + 5 + 1 + 3 + 4 = 22 frames, which is the count asserted below.
		Project project = project(3, 4, 2, 5, 1, 3, 4);
		FastDrawPrinter printer = preview(book());
		assertTrue(printer.getPages().size() > 1);
		int frames = 0;
		for (Page page : printer.getPages())
			for (PlayBox box : boxes(page))
				frames += box.size();
		assertEquals(22, frames);
		for (Play play : project.getPlays())
			assertEquals(Set.of(printer.getPageNumber(play)), pagesOf(printer, play, false));
		// The image is one pixel per point of the default page and is filled white, so any other
		// pixel counts as drawn.
		BufferedImage image = new BufferedImage(612, 792, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(java.awt.Color.white);
		g.fillRect(0, 0, 612, 792);
		assertEquals(Printable.PAGE_EXISTS, printer.print(g, new PageFormat(), 0));
		// Page indexes start at 0, so the page count is one past the last page.
		assertEquals(Printable.NO_SUCH_PAGE, printer.print(g, new PageFormat(), printer.getPages().size()));
		int drawn = 0;
		for (int x = 0; x < 612; x++)
			for (int y = 60; y < 300; y++)
				drawn += image.getRGB(x, y) != 0xffffffff ? 1 : 0;
		assertTrue(drawn > 1000, "the first frames are drawn");
	}

	@Test
	void trialPrintoutKeepsTheFirstPageWithTheWatermark() throws Exception
	{
		project(3, 4, 2, 5, 1, 3, 4);
		File pdf = new File("target/trial-playbook.pdf");
		// A printed trial keeps only the first page, marked SAMPLE.
		new FastDrawPrinter(book(), false).printToPdf(pdf);
		PdfReader reader = new PdfReader(pdf.getPath());
		assertEquals(1, reader.getNumberOfPages());
		String text = new PdfTextExtractor(reader).getTextFromPage(1);
		assertTrue(text.contains("SAMPLE") && text.contains("Play 1"), text);
		// The preview of the same book still has several pages, so the cut comes from printing,
		// not from layout.
		assertTrue(preview(book()).getPages().size() > 1);
	}

	@Test
	void columnsAndRowsPlaceBoxesOnTheGrid()
	{
		project(1, 1, 1, 1, 1, 1);
		// Six one-frame plays on a 2 x 2 grid make four boxes per page, so two pages.
		FastDrawPrinter printer = preview(book("columns", 2, "rows", 2, "playPerLine", false));
		assertEquals(2, printer.getPages().size());
		Set<Integer> xs = new HashSet<Integer>(), ys = new HashSet<Integer>();
		for (PlayBox box : boxes(printer.getPages().get(0)))
		{
			xs.add(box.getX());
			ys.add(box.getY());
			assertEquals(346, box.getHeight());	// (704 - 12) / 2 rows
		}
		assertEquals(Set.of(0, 276), xs);	// column width (540 - 12) / 2 plus the gap
		// 358 = 346 row height + 12 gap.
		assertEquals(Set.of(0, 358), ys);
	}

	@Test
	void coversListChaptersAndPlaysWithTheirPageNumbers()
	{
		Project project = project(4, 4, 4, 2, 3);
		Playbook book = book("playbookCover", true, "chapterCover", true, "chapterToc", true, "oddCover", true);
		PlaybookChapter defense = new PlaybookChapter("Defense", null);
		defense.add(new PlaybookSection(null));
		// Plays 4 and 5 (indexes 3 and 4) move to the new chapter. They are copied before the view
		// is cleared, because clearing the view removes them from the first section.
		defense.get(0).addAll(book.get(0).get(0).subList(3, 5));
		book.get(0).get(0).subList(3, 5).clear();
		book.add(defense);
		FastDrawPrinter printer = preview(book);
		// Chapters are listed before plays, in book order, as the table of contents is expected to
		// list them.
		List<Integer> listed = new ArrayList<Integer>(), expected = new ArrayList<Integer>();
		for (Page page : printer.getPages())
			for (Primitive p : page.getCb().getPrimitives())
				if (p instanceof TOCLine)
					listed.add(((TOCLine) p).pageNumber);
		for (PlaybookChapter chapter : book)
		{
			expected.add(printer.getPageNumber(chapter));
			assertEquals(1, printer.getPageNumber(chapter) % 2, "chapters start on odd pages");
		}
		for (Play play : project.getPlays())
			expected.add(printer.getPageNumber(play));
		assertEquals(expected, listed);
		assertEquals(List.of(3, 7), expected.subList(0, 2));	// a blank page puts the first after the cover on 3
	}

	@Test
	void orphanControlMovesAPlayStartedAtThePageEnd()
	{
		Project project = project(2, 4, 5, 1, 4);
		Play third = project.getPlays().get(2);
		FastDrawPrinter printer = preview(book("playPerLine", false));
		// Play 3 has 5 frames; with orphan control none of them stays at the foot of page 1.
		assertEquals(Set.of(2), pagesOf(printer, third, false));
		assertEquals(2, printer.getPageNumber(project.getPlays().get(3)));	// laid out after the moved play
		List<String> located = new ArrayList<String>();
		for (PlayLocation location : ((ChapterLocation) printer.getPlaybookLocation().getChildren().get(0)).getPlayLocations())
			located.add(location.getPlay().getName());
		assertEquals(List.of("Play 1", "Play 2", "Play 3", "Play 4", "Play 5"), located);	// one location each
		// Without orphan control, play 3 starts on page 1 and continues on page 2.
		assertEquals(Set.of(1, 2), pagesOf(preview(book("playPerLine", false, "orphanControl", false)), third, false));
	}

	@Test
	void blankFramesFillTheRowAndThePage()
	{
		Project project = project(2, 2);
		Play last = project.getPlays().get(1);
		// No blank frames are printed unless printBlankFrames is set.
		assertEquals(Set.of(), pagesOf(preview(book()), last, true));
		FastDrawPrinter printer = preview(book("printBlankFrames", true));
		assertEquals(Set.of(1), pagesOf(printer, last, true));
		int blanks = 0;
		for (PlayBox box : boxes(printer.getPages().get(0)))
			for (int i = 0; i < box.size(); i++)
				blanks += box.getFrame(i).getIndex() == 0 ? 1 : 0;
		assertTrue(blanks >= 2 + 3, "the rows are padded and the page is filled");
	}

	@Test
	void aPlayTallerThanAPageIsSplit()
	{
		// Sixteen frames in two columns need three pages.
		Project project = project(16);
		FastDrawPrinter printer = preview(book("columns", 2));
		Play play = project.getPlays().get(0);
		assertEquals(Set.of(1, 2, 3), pagesOf(printer, play, false));
		PlayBox rest = boxes(printer.getPages().get(1)).get(0);
		// The part on page 2 is a continuation, so the play's own page number stays 1.
		assertTrue(rest.getLocation() instanceof ContinuationLocation);
		assertEquals(1, printer.getPageNumber(play));
	}

	@Test
	void aPlayStillTooTallAfterScalingIsNotKeptAboveTheSplit() throws Exception
	{
		project(2);
		// A box layout whose heading sits below the split line: no shrinking brings the box above it.
		String xml = new String(FDTemplateLibrary.class.getResourceAsStream("templates/playbook.xml").readAllBytes(), "UTF-8")
			.replace("<set name=\"allTopics\"/>", "<set name=\"allTopics\"><text top=\"100\" font=\"title\">${topic}</text></set>");
		PlaybookTemplate tall = new PlaybookTemplate(new ByteArrayInputStream(xml.getBytes("UTF-8")), null, new TemplateManager(new File("templates")));
		// The override makes layout and the split below both use the tall template.
		FastDrawPrinter printer = new FastDrawPrinter(book(), true)
		{
			@Override
			public PlaybookTemplate currentTemplate()
			{
				return tall;
			}
		};
		printer.layoutPages(new PageFormat());
		PlayBox box = boxes(printer.getPages().get(0)).get(0);
		// The box is placed at the top, so the split at 80 lies above the heading at 100.
		box.setY(0);
		Primitive.SplitResult<? extends Primitive> split = box.split(80, tall, true);
		// Nothing fits above the split, so the whole box goes to the second part.
		assertNull(split.getPart1());
		assertNotNull(split.getPart2());
	}
}
