/*
 * Lays out a playbook as printable pages: an optional playbook cover with a contents list,
 * optional chapter covers with per-chapter contents, then each section's plays placed as rows of
 * frame boxes across columns. layoutPages does the whole pass once, inside a progress window task
 * and under the inherited lock. Styles for the playbook, chapter, section and first row are
 * stacked, and each push or pop reloads resolver data and the active template. Pending boxes
 * collect in rowBoxes until flushRow places them, splitting or moving rows that overflow the
 * content block and applying orphan control. A Location tree built during layout fills contents
 * page numbers in finalizeTOCs and answers later lookups between plays, pages and points; for a
 * non-preview trial license, layout stops once a row would land on a second page.
 */
package com.wellarel.fastdraw.print;

import com.wellarel.commons.datatree.DataTree;
import com.wellarel.commons.dictionary.ProductLevel;
import com.wellarel.commons.license.License;
import com.wellarel.commons.print.ContinuationLocation;
import com.wellarel.commons.print.Location;
import com.wellarel.commons.print.Page;
import com.wellarel.commons.print.Printer;
import com.wellarel.commons.util.CancelledException;
import com.wellarel.commons.print.template.LayoutTemplate;
import com.wellarel.commons.print.template.Primitive;
import com.wellarel.commons.print.template.PrimitiveSet;
import com.wellarel.commons.print.template.Resolver;
import com.wellarel.commons.ui.ProgressWindow;
import com.wellarel.fastdraw.FastDrawGUI;
import com.wellarel.fastdraw.ProgramSettings;
import com.wellarel.fastdraw.Project;
import com.wellarel.fastdraw.SeasonComboBox;
import com.wellarel.fastdraw.drawing.Frame;
import com.wellarel.fastdraw.drawing.Play;
import com.wellarel.fastdraw.playbook.Playbook;
import com.wellarel.fastdraw.playbook.PlaybookChapter;
import com.wellarel.fastdraw.playbook.PlaybookSection;
import com.wellarel.fastdraw.print.template.PlaybookTemplate;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.print.PageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.prefs.Preferences;

import javax.swing.JFrame;

public class FastDrawPrinter extends Printer
{
	private Playbook playbook;
	/**
	 * Page now being filled; each createNewPage call replaces it, and finalizeTOCs reassigns it
	 * while walking contents pages.
	 */
	private Page page;
	private Play currentPlay;
	/**
	 * Number handed to the next page created; it starts at 1 unless the pageNumber constructor set
	 * it.
	 */
	private int pageNumber;
	private int nColumns;
	/**
	 * Location that new PlayLocations attach to; on cover and blank continuation pages it is
	 * wrapped in a ContinuationLocation chained to the previous one.
	 */
	private Location sectionLocation;
	private int colWidth;
	/**
	 * Next free column in the row being built; it may reach nColumns when the row is full, and
	 * flushRow resets it to 0.
	 */
	private int col;
	/**
	 * Boxes built for the current row but not yet put on the page.
	 */
	private ArrayList<PlayBox> rowBoxes;
	private PlaybookLocation playbookLocation;
	/**
	 * True while a section's first-row style sits on top of the section style; layoutPlay pops it
	 * once the first row is flushed.
	 */
	private boolean isFirstRowStyle;

	private boolean isPreview;

	private boolean trialModePrint;

	/**
	 * In trial mode, the first page that received a row.
	 */
	private Page trialContent = null;

	public static final String TRIAL_WATERMARK_TEXT = "SAMPLE created using FastDraw&#174;<br><br>www.vendor.example<br><br>Full Playbook printing available with purchased license.";

	private FastDrawPrinter(LayoutTemplate template, Playbook playbook)
	{
		// The resolver wraps the current project's data tree, or an empty tree when no project is
		// open.
		super(template, playbook.getTitle(), new Resolver(Project.getCurrent() == null ? new DataTree() : Project
				.getCurrent().getDatatree()));
		this.playbook = playbook;
		pageNumber = 1;
	}

	public FastDrawPrinter(Playbook playbook, boolean isPreview)
	{
		this(FDTemplateLibrary.getTemplate(playbook.getStyle().getTemplate()), playbook);
		this.isPreview = isPreview;
	}

	public FastDrawPrinter(Playbook playbook, int pageNumber)
	{
		this(playbook, false);
		// Pages are numbered from this value instead of 1.
		this.pageNumber = pageNumber;
	}

	@Override
	public JFrame getAppFrame()
	{
		return FastDrawGUI.getUI().getFrame();
	}

	@Override
	protected boolean useTextForPDF()
	{
		// The preference asks for text drawn as graphics, so its negation selects real PDF text.
		return !ProgramSettings.getPreferences().getBoolean("print.pdfTextAsGraphics", false);
	}

	/**
	 * Innermost style last. Levels without their own style push null, which keeps pushes and pops
	 * paired while currentStyle skips the null.
	 */
	private ArrayList<PrintStyle> styleStack = new ArrayList<PrintStyle>();

	private void pushStyle(PrintStyle style)
	{
		styleStack.add(style);
		if (style != null)
		{
			updateActiveStyle(style);
			if (isPDF())
				registerFontsForPdf(template);
		}
	}

	private void updateActiveStyle(PrintStyle style)
	{
		// The printing and style entries are stored before the field values are computed from the
		// resolver, and the template then follows the style.
		resolver.put("printing", style.getStyleData());
		resolver.put("style", style);

		resolver.put("field", style.getPrintFieldValues(resolver));
		template = FDTemplateLibrary.getTemplate(style.getTemplate());
	}

	private void popStyle()
	{
		PrintStyle pop = styleStack.remove(styleStack.size() - 1);
		if (pop != null)
		{
			// Popping a null entry changes nothing, since the active style was already the one
			// below it.
			updateActiveStyle(currentStyle());
		}
	}

	PrintStyle currentStyle()
	{
		for (int i = styleStack.size() - 1; i >= 0; --i)
		{
			if (styleStack.get(i) != null)
				return styleStack.get(i);
		}

		// With no non-null style on the stack, the current project's default style applies.
		return PrintStyle.getDefaultStyle(Project.getCurrent());
	}

	private int currentRowHeight()
	{
		int rows = currentStyle().getRows();
		if (rows == 0)
			return 0;	// unbounded
		// For example, a content block 700 high with 3 rows and a topic gap of 20 gives (700 - 40)
		// / 3 = 220.
		return (page.getCb().getHeight() - (rows - 1) * template.topicgap.intValue()) / rows;
	}

	public PlaybookTemplate currentTemplate()
	{
		return (PlaybookTemplate) template;
	}

	@Override
	public void layoutPages(final PageFormat format)
	{
		// The null check and the assignment are done together, so layout runs once; any later call
		// returns at once, even while the first is still running.
		synchronized (this)
		{
			if (pages != null)
				return;
			pages = new ArrayList<Page>();
		}

		trialModePrint = License.getInstance().getProductLevel() == ProductLevel.TRIAL && !isPreview;

		new ProgressWindow("Formatting Playbook", true, new ProgressWindow.Task()
		{
			@Override
			public void run(ProgressWindow.Status status) throws Exception
			{
				// The total adds one step for the cover plus the playbook, chapter and section
				// sizes, to be matched by the status.advance calls below.
				int total = 0;
				total += 1;	// playbook cover;
				total += playbook.size();
				for (PlaybookChapter chapter : playbook.getChapters())
				{
					total += chapter.size();
					for (PlaybookSection section : chapter.getSections())
					{
						total += section.size();
					}
				}
				status.setMax(total);

				// If the lock is already held, the task ends without laying anything out.
				if (lock.tryLock())
				{
					try
					{
						page = null;
						int y = 0;
						rowBoxes = new ArrayList<PlayBox>();

						resolver.getDataTree("playbook").put("name", playbook.getTitle());
						Preferences prefs = ProgramSettings.getPreferences();
						resolver.getDataTree("myteam").put("name", prefs.get("myteam.name", ""));
						resolver.getDataTree("myteam").put("logo", prefs.get("myteam.logo", ""));
						resolver.getDataTree("report").put("notice", prefs.get("report.notice", "All Contents Proprietary"));

						// The playbook style is pushed first and stays at the bottom of the stack
						// for the whole pass.
						pushStyle(playbook.getStyle());
						playbookLocation = new PlaybookLocation(playbook);
						if (currentStyle().hasPlaybookCover())
						{
							createNewPage(currentTemplate().playbookCoverFirst);
							// Contents lines are placed now with no page numbers; finalizeTOCs
							// fills them in once every page exists.
							sectionLocation = new TOCLocation(page, playbookLocation);

							for (int i = 0; i < playbook.size(); ++i)
							{
								TOCLine line = new TOCLine(currentTemplate(), resolver, page.getCb().width,
										playbook.get(i).getTitle(), i + 1 + ".");
								// When a line would cross the bottom of the content block,
								// contents continue on a new page using the follow-on cover
								// layout.
								if (y + line.height > page.getCb().height)
								{
									createNewPage(currentTemplate().playbookCoverOther);
									sectionLocation = new ContinuationLocation(page, sectionLocation);
									y = 0;
								}
								line.setY(y);
								page.add(line);
								y += line.height + currentTemplate().topicgap.intValue();
							}
						}
						status.advance();
						chapters:
						for (PlaybookChapter chapter : playbook.getChapters())
						{
							// An odd page count means the next page is even-numbered when counting
							// from 1: with one cover page, a blank page 2 is added so the chapter
							// starts on page 3.
							if (currentStyle().hasOddCover() && pages.size() % 2 == 1)
							{
								createNewPage(currentTemplate().blankPage);
								sectionLocation = new ContinuationLocation(page, sectionLocation);
							}

							resolver.getDataTree("chapter").put("name", chapter.getTitle());
							pushStyle(chapter.getStyle());
							ChapterLocation chapterLocation = new ChapterLocation(playbookLocation, chapter);
							if (currentStyle().hasChapterCover())
							{
								createNewPage(currentTemplate().chapterCoverFirst);
								// Without a chapter cover, the chapter's page is set to its first
								// section page further down.
								chapterLocation.setPage(page);
								sectionLocation = new ChapterTOCLocation(page, chapterLocation);
								y = 0;
								if (currentStyle().hasChapterToc())
								{
									for (PlaybookSection section : chapter.getSections())
									{
										for (Play play : section.getPlays())
										{
											TOCLine line = new TOCLine(currentTemplate(), resolver, page.getCb().width,
													play.getName(), "");
											if (y + line.height > page.getCb().height)
											{
												createNewPage(currentTemplate().chapterCoverOther);
												sectionLocation = new ContinuationLocation(page, sectionLocation);
												y = 0;
											}
											line.setY(y);
											page.add(line);
											y += line.height + currentTemplate().topicgap.intValue();
										}
									}
								}
							}

							status.advance();

							for (PlaybookSection section : chapter.getSections())
							{
								// Each section pushes its own style, plus an optional first-row
								// style on top of it that layoutPlay pops after the first row.
								pushStyle(section.getStyle());
								if (currentStyle().getFirstRowStyle() != null)
								{
									pushStyle(currentStyle().getFirstRowStyle());
									isFirstRowStyle = true;
								}
								// The first play is set before the page is created, so the new
								// page is built with that play's data in the resolver.
								setCurrentPlay(section.size() > 0 ? section.get(0) : null);
								// Every section starts on a new page.
								y = createNewPage();
								if (chapterLocation.getPage() == null)
									chapterLocation.setPage(page);
								sectionLocation = new SectionLocation(section, page, chapterLocation);
								// Columns are computed after the page exists because their width
								// comes from its content block.
								updateColumns();
								col = 0;

								status.advance();

								for (Play play : section.getPlays())
								{
									y = layoutPlay(play, currentTemplate(), y, isPlayPerPage());

									status.advance();

									if (status.isCanceled())
									{
										// The pending row is flushed before leaving, so plays
										// already laid out are kept.
										y = flushRow(rowBoxes, y, currentTemplate(), true);
										break chapters;	// stop laying out the remaining plays
									}
								}

								y = flushRow(rowBoxes, y, currentTemplate(), true);

								// Scaling is evened out across the section's last page before the
								// section style is popped.
								finishDiagramPage();
								popStyle();
							}
							popStyle();
						}

						// An empty playbook still gets one blank page.
						if (pages.size() == 0)
						{
							setCurrentPlay(null);
							createNewPage();
						}
					}
					catch (CancelledException e)
					{
						// A CancelledException, including the one outputRow throws in trial mode,
						// ends layout early, but page numbers are still filled for the pages kept.
						if (pages.size() > 0)
						{
							playbookLocation.setPage(pages.get(0));
							finalizeTOCs();
						}
						lock.unlock();
						return;
					}
					catch (Throwable e)
					{
						if (pages.size() > 0)
						{
							playbookLocation.setPage(pages.get(0));
							finalizeTOCs();
						}
						lock.unlock();
						throw e;
					}

					if (pages.size() > 0)
					{
						playbookLocation.setPage(pages.get(0));
						finalizeTOCs();
					}
					lock.unlock();
				}
			}
		});
	}

	private void finalizeTOCs()
	{
		if (currentStyle().hasPlaybookCover())
		{	// Finalize the Full Playbook TOC:
			// Index starts at 1, so the first child location is paired with no contents line; each
			// later child takes the next TOCLine in page order.
			int index = 1;
			List<? extends Location> children = playbookLocation.getChildren();
			page = pages.get(0);

			while (index < children.size())
			{
				for (Primitive p : page.getCb().primitives.primitives)
				{
					if (p instanceof TOCLine)
					{
						Page childPage = children.get(index).getPage();
						if (childPage != null)
							((TOCLine) p).setPageNumber(childPage.getPageNumber());
						index++;
					}
					// The walk stops once every child has a line, so any further TOCLine on the
					// page is left alone.
					if (index == children.size())
						break;
				}
				try
				{
					// With pages numbered from 1, page n is at index n - 1, so index n is the
					// following page; running past the end stops the walk.
					page = pages.get(page.getPageNumber());
				}
				catch (IndexOutOfBoundsException ex)
				{
					break;
				}
			}
		}

		Location playLoc;
		ChapterLocation cLoc;
		// Each chapter's contents lines are matched in the same way, starting from the chapter
		// cover page and pairing line by line with the chapter's play locations.
		if (currentStyle().hasChapterCover() && currentStyle().hasChapterToc())
		{
			for (Location loc : playbookLocation.getChildren())
			{
				if (!(loc instanceof ChapterLocation))
					continue;
				cLoc = (ChapterLocation) loc;
				int i = 0;
				List<? extends Location> childList = cLoc.getPlayLocations();

				page = cLoc.getPage();
				while (i < childList.size())
				{
					for (Primitive p : page.getCb().primitives.primitives)
					{
						if (p instanceof TOCLine)
						{
							playLoc = childList.get(i++);
							Page childPage = playLoc.getPage();
							if (childPage != null)
								((TOCLine) p).setPageNumber(childPage.getPageNumber());
						}
						if (i == childList.size())
							break;
					}
					if (i < childList.size())
						page = pages.get(page.getPageNumber());
				}
			}
		}

		// Every TOCLine on every page is finalized, including lines that were given no page
		// number.
		for (Page page : pages)
		{
			for (Primitive p : page.getCb().primitives.primitives)
			{
				if (p instanceof TOCLine)
				{
					((TOCLine) p).finalizePageNumber();
				}
			}
		}
	}

	private void updateColumns()
	{
		nColumns = currentStyle().getColumns();
		// For example, width 600, 3 columns and a gap of 15 give (600 - 30) / 3 = 190.
		colWidth = (page.getCb().width - (nColumns - 1) * currentTemplate().columngap.intValue()) / nColumns;
	}

	private int layoutPlay(Play play, PlaybookTemplate template, int y, boolean newPage)
		throws CancelledException
	{
		return layoutPlay(play, template, y, newPage, 1);
	}

	/**
	 * Frames from firstFrameIndex (counted from 1) fill columns one per column, so a play may span
	 * several PlayBoxes and rows; the new y is returned.
	 */
	private int layoutPlay(Play play, PlaybookTemplate template, int y, boolean newPage, int firstFrameIndex)
		throws CancelledException
	{
		boolean nonEmptyPlay = false;
		DataTree data = setCurrentPlay(play);
		ArrayList<Frame> frames = play.getUsedFrames();

		// The inner loop advances i. The loop's update step marks that the play already has a box,
		// so later boxes become continuations.
		for (int i = firstFrameIndex - 1; i < frames.size(); nonEmptyPlay = true)
		{
			// A new row starts on a forced page break, a full row, a play-per-line layout with a
			// started row, or under orphan-line control when the play does not fit the remaining
			// columns: with 4 columns, col 2 and 3 frames, 2 + 3 > 4.
			if (newPage || col >= nColumns || (col > 0 && (isPlayPerLine()
				|| (currentStyle().hasOrphanLineControl() && col + frames.size() > nColumns))))
			{
				// Empty columns left in the row are filled with blank frames from the last box
				// before the row is written.
				if (currentStyle().hasPrintBlankFrames() && rowBoxes.size() > 0 && col < nColumns)
				{
					rowBoxes.get(rowBoxes.size() - 1).fillPlay(resolver, 0, currentRowHeight());
				}
				y = flushRow(rowBoxes, y, template, false);
				// A negative y means flushRow laid the row's plays out again on a new page; if
				// this play already had a box, it was among them and is already done.
				if (y < 0)
				{
					y = -y;
					if (nonEmptyPlay)
						return y;
					if (col >= nColumns)	// the row laid out again is full: this play starts the next one
						y = flushRow(rowBoxes, y, template, false);
				}
				// A y of 0 means the page is still empty, so a forced break only adds a page when
				// something is already on it.
				if (newPage && y > 0)
					y = createNewPage();
				newPage = false;
			}
			PlayBox dp = new PlayBox(this, play, data, nColumns, col, colWidth);
			// For example, column 2 with width 190 and gap 15 starts at x = 410.
			dp.setX((colWidth + template.columngap.intValue()) * col);
			// Only the box that holds frame 1 registers a PlayLocation in the section; every other
			// box continues the section's last child.
			if (firstFrameIndex == 1 && !nonEmptyPlay)
				dp.setLocation(new PlayLocation((SectionLocation) sectionLocation, play));
			else
				dp.setLocation(new ContinuationLocation(null, sectionLocation.getLastChild()));

			resolver.put("play", data);
			resolver.put("playObject", play);

			// In play-per-line mode, outside the first-row style, frames keep wrapping into new
			// frame rows of the same box; otherwise the box stops when the columns run out.
			for (; i < frames.size() && ((isPlayPerLine() && !isFirstRowStyle) || col < nColumns); i++)
			{
				if (col == nColumns && isPlayPerLine())
				{
					dp.newFrameRow();
					col = 0;
				}
				dp.addFrame(frames.get(i), i + 1, currentStyle(), resolver, currentRowHeight());
				col++;
			}

			dp.finalizeFrameRow();

			// The play is finished only when the box holds its last frame.
			if (i == frames.size())
				dp.finishPlay(resolver, currentStyle());

			boolean tooHigh = false;
			try
			{
				// Column mode passes the width spanned: startCol 0 to col 2 with width 190 and gap
				// 15 gives 380 + 15 = 395.
				dp.validate(template, resolver, isPlayPerLine() ? page.getCb().width
					: (col - dp.startCol) * colWidth + (col - dp.startCol - 1) * template.columngap.intValue());
			}
			catch (CancelledException ex)
			{
				tooHigh = true;
			}
			// A box that fails validation, or that is empty, is not added to the row.
			if (!tooHigh && dp.size() > 0)
			{
				if (isPlayPerLine() && currentStyle().hasPrintBlankFrames())
					dp.fillPlay(resolver, isPlayPerPage() ? page.getCb().getHeight() : 0, currentRowHeight());
				rowBoxes.add(dp);
			}

			// The first-row style covers only one row: it is flushed, popped, and the template and
			// columns are reloaded from the section style.
			if (isFirstRowStyle)
			{
				y = flushRow(rowBoxes, y, template, true);
				popStyle();
				template = currentTemplate();
				isFirstRowStyle = false;
				updateColumns();
			}
		}
		// In play-per-line mode each play ends its own row.
		if (isPlayPerLine())
			y = flushRow(rowBoxes, y, template, true);

		return y;
	}

	/**
	 * Scales of all boxes on the page are combined and then applied to each box, so frames on a
	 * page share one scale, quantized when the style fixes a row count.
	 */
	private void finishDiagramPage()
	{
		FrameElement.Scaling scaling = new FrameElement.Scaling();
		for (Primitive dp : page.getCb().getPrimitives())
		{
			if (dp instanceof PlayBox)
			{
				PlayBox d = (PlayBox) dp;
				scaling.accumulate(d.getScale());
			}
		}
		for (Primitive dp : page.getCb().getPrimitives())
		{
			if (dp instanceof PlayBox)
			{
				PlayBox d = (PlayBox) dp;
				d.setScale(scaling, currentStyle().getRows() > 0);
			}
		}

		if (currentStyle().hasPrintBlankFrames())
			fillPageWithLastPlay();
	}

	/**
	 * A null play gets empty strings for each field, so templates resolve those fields to blanks.
	 */
	DataTree setCurrentPlay(Play play)
	{
		this.currentPlay = play;
		DataTree data;
		if (play != null)
		{
			data = play.getPlayData();
			data.put("name", play.getName());
			data.put("notes", play.getNotes());
			data.put("series", play.getSeries().getText());
			data.put("season", SeasonComboBox.getLabel(play.getSeason()));
			data.put("team", play.getTeam().getText());
			data.put("category", play.getCategory() == null ? "" : play.getCategory().getText());
		}
		else
		{
			data = new DataTree();
			data.put("name", "");
			data.put("notes", "");
			data.put("series", "");
			data.put("season", "");
			data.put("team", "");
			data.put("category", "");
		}

		resolver.put("play", data);
		resolver.put("playObject", play);

		resolver.put("field", currentStyle().getPrintFieldValues(resolver));
		return data;
	}

	Play getCurrentPlay()
	{
		return currentPlay;
	}

	/**
	 * Writes the pending row at y and returns the y below it plus the topic gap. A negative result
	 * means orphan control laid the row's plays out again on a new page.
	 */
	private int flushRow(ArrayList<PlayBox> rowBoxes, int y, PlaybookTemplate template, boolean endOfPlay)
		throws CancelledException
	{
		int rowHeight = 0;
		if (rowBoxes.size() > 0)
		{
			// Scales are evened out first; with fixed rows, frame heights are quantized and the
			// scales are evened out again in quantized form.
			applyUniformScalingToRow(rowBoxes, false);
			if (currentStyle().getRows() > 0)
			{
				applyUniformFrameHeightToRow(rowBoxes);
				applyUniformScalingToRow(rowBoxes, true);
			}

			if (rowBoxes.size() > 1)
				rowHeight = applyUniformHeightToRow(rowBoxes);
			else
				rowHeight = rowBoxes.get(0).getHeight();

			while (y + rowHeight > page.getCb().height)
			{
				// orphan control
				if (y > 0 && currentStyle().hasOrphanControl())
				{
					if (isPlayPerLine())
					{
						finishDiagramPage();
						y = createNewPage();
						continue;
					}
					else
					{
						// test first picture on the page for orphan control (picture 1)
						Play firstPlay = rowBoxes.get(0).getPlay();
						// When the row's first box continues a play that started earlier on a page
						// shared with other plays, that play's boxes here are removed and the
						// row's plays are laid out again from a new page.
						if (rowBoxes.get(0).getFrame(0).getIndex() > 1 && pageContainsOtherPlays(firstPlay))
						{
							removePlayFromPage(firstPlay);
							finishDiagramPage();
							ArrayList<Play> plays = new ArrayList<Play>();
							for (PlayBox box : rowBoxes)
								plays.add(box.getPlay());
							rowBoxes.clear();
							col = 0;
							boolean newPageForFirstPlay = true;
							for (Play play : plays)
							{
								y = layoutPlay(play, template, y, newPageForFirstPlay);
								newPageForFirstPlay = false;
							}
							if (endOfPlay)
								y = flushRow(rowBoxes, y, template, false);
							return -y;
						}
					}
				}
				// orphan control done..
				if (page.getCb().height - y < 72 || (!isPlayPerLine() && y > 0))
				{
					Play play = this.currentPlay;
					// The row's play is made current while the page is closed and the new one
					// created, then the previous play is restored.
					setCurrentPlay(rowBoxes.get(0).getPlay());
					finishDiagramPage();
					y = createNewPage();
					setCurrentPlay(play);
				}
				else
				{
					ArrayList<PlayBox> leadingParts = new ArrayList<PlayBox>();
					ArrayList<PlayBox> trailingParts = new ArrayList<PlayBox>();
					boolean hasLeadingParts = false;
					int prevRowHeight = calcRowHeight(rowBoxes, true);
					for (PlayBox dp : rowBoxes)
					{
						dp.setY(y);
						// Each box is split at the bottom of the content block. A leading part
						// keeps the box's location and a trailing part continues it; a box with no
						// leading part moves whole and keeps its location.
						Primitive.SplitResult split = dp.split(page
							.getCb().height, template, y == 0);
						if (split.getPart1() != null)
						{
							hasLeadingParts = true;
							leadingParts.add((PlayBox) split.getPart1());
							((PlayBox) split.getPart1()).setLocation(dp.getLocation());
							if (split.getPart2() != null)
								((PlayBox) split.getPart2())
									.setLocation(new ContinuationLocation(null, dp.getLocation()));
						}
						else
						{
							((PlayBox) split.getPart2()).setLocation(dp.getLocation());
						}
						if (split.getPart2() != null)
							trailingParts.add((PlayBox) split.getPart2());
					}
					rowBoxes.clear();
					if (hasLeadingParts)
						outputRow(leadingParts, y, page.getCb().height - y);
					for (PlayBox dp : trailingParts)
					{
						// Trailing parts with an empty content block are dropped.
						if (dp != null && LayoutTemplate.getContentBlock(dp.primitives).primitives.size() > 0)
							rowBoxes.add(dp);
					}
					if (rowBoxes.size() == 0)
					{
						// Everything fit on this page, so y moves below the leading parts.
						col = 0;
						return y + calcRowHeight(leadingParts, true);
					}
					// it's possible that applying uniform frame heights changes the height we get, in which case we need
					// to avoid a potential infinite loop and just solve the problem the best we can, by putting it on a new page
					rowHeight = calcRowHeight(rowBoxes, true);
					if (y == 0 && rowHeight == prevRowHeight)
						break;
					Play play = this.currentPlay;
					setCurrentPlay(rowBoxes.get(0).getPlay());
					finishDiagramPage();
					y = createNewPage();
					if (isPlayPerPage() && currentStyle().hasPrintBlankFrames())
						rowBoxes.get(0).fillPlay(resolver, page.getCb().getHeight(), currentRowHeight());
					setCurrentPlay(play);
				}
			}
			outputRow(rowBoxes, y, rowHeight);
			if (rowHeight > 0)
				y += rowHeight + template.topicgap.intValue();
		}
		rowBoxes.clear();
		col = 0;
		return y;
	}

	/**
	 * Each frame row is first shrunk toward 55% of its height, rounded up to whole fixed rows, and
	 * then rounded up to whole rows. With row height 220 and gap 20, 500 becomes 460; 200 stays
	 * unshrunk and rounds up to 220.
	 */
	private void applyUniformFrameHeightToRow(ArrayList<PlayBox> rowBoxes)
	{
		int rowHeight = currentRowHeight();
		int height = calcRowHeight(rowBoxes, false);
		for (PlayBox dp : rowBoxes)
		{
			for (int i = 0; i < dp.getRowCount(); ++i)
			{
				// Several boxes share the row's tallest height.
				int v = rowBoxes.size() == 1 ? dp.getRowHeight(i) : height; // a single box keeps its own row height

				int scaled = quantizeRowHeight(v * 55 / 100, rowHeight, currentTemplate().topicgap);
				// The shrunk height is capped at the content block height.
				if (scaled > page.getCb().getHeight())
					scaled = page.getCb().getHeight();

				if (scaled < v)
				{
					dp.scaleRow(i, scaled);
					v = dp.getRowHeight(i);
				}

				int quantized = quantizeRowHeight(v, rowHeight, currentTemplate().topicgap);
				if (quantized != v)
					dp.setRowHeight(i, quantized);
			}
			dp.recomputeBounds();
		}
	}

	/**
	 * Every box in the row gets the tallest quantized height, which is returned.
	 */
	private int applyUniformHeightToRow(ArrayList<PlayBox> rowBoxes)
	{
		int height = calcRowHeight(rowBoxes, true);

		for (PlayBox dp : rowBoxes)
			dp.setHeight(height);
		return height;
	}

	private void applyUniformScalingToRow(ArrayList<PlayBox> rowBoxes, boolean quantize)
	{
		FrameElement.Scaling scaling = new FrameElement.Scaling();
		for (PlayBox dp : rowBoxes)
			scaling.accumulate(dp.getScale());
		for (PlayBox dp : rowBoxes)
			dp.setScale(scaling, quantize);
	}

	private void outputRow(ArrayList<PlayBox> rowBoxes, int y, int rowHeight) throws CancelledException
	{
		// The first page to receive a row is kept; a row meant for any other page removes that
		// page and cancels layout.
		if (trialModePrint)
		{
			if (trialContent == null)
				trialContent = page;
			else if (trialContent != page)
			{
				pages.remove(page);
				throw new CancelledException();
			}
		}

		for (PlayBox dp : rowBoxes)
		{
			dp.setY(y);
			dp.height = rowHeight;
			dp.putOnPage(page);
			if (dp.size() > 0)
			{
				// Only boxes with content record this page on their location.
				dp.getLocation().setPage(page);
			}
		}
	}

	/**
	 * Tallest computed box height, rounded up to whole fixed rows when quantize is set.
	 */
	private int calcRowHeight(ArrayList<PlayBox> rowBoxes, boolean quantize)
	{
		int height = 0;
		for (PlayBox dp : rowBoxes)
			height = Math.max(height, dp.computeHeight(template, resolver));
		if (quantize)
			height = quantizeRowHeight(height, currentRowHeight(), template.topicgap);
		return height;
	}

	/**
	 * Returns 0, the y of the new page's first row; in trial mode the template is converted to the
	 * watermarked version first.
	 */
	protected int createNewPage()
	{
		if (trialModePrint)
			currentTemplate().convertToTrialTemplate(TRIAL_WATERMARK_TEXT);
		pages.add(page = new Page(pageNumber++, template, resolver));
		return 0;
	}

	protected int createNewPage(PrimitiveSet content)
	{
		if (trialModePrint)
			currentTemplate().convertToTrialTemplate(TRIAL_WATERMARK_TEXT);
		pages.add(page = new Page(pageNumber++, template, resolver, content));
		return 0;
	}

	private boolean pageContainsOtherPlays(Play play)
	{
		for (Primitive pd : page.getCb().primitives.primitives)
		{
			if (pd instanceof PlayBox && ((PlayBox) pd).getPlay() != play)
				return true;
		}
		return false;
	}

	/**
	 * Walks backwards from the end, skipping primitives that are not PlayBoxes, removing the
	 * play's boxes until it removes the box holding frame 1 or meets another play's box, and then
	 * drops the section's last child location.
	 */
	private void removePlayFromPage(Play play)
	{
		List<Primitive> list = page.getCb().primitives.primitives;
		ListIterator<Primitive> it = list.listIterator(list.size());
		while (it.hasPrevious())
		{
			Primitive pd = it.previous();
			if (!(pd instanceof PlayBox))
				continue;
			else if (((PlayBox) pd).getPlay() != play)
				break;
			it.remove();
			if (((PlayBox) pd).getFrame(0).getIndex() == 1)
				break;
		}
		sectionLocation.removeChild(sectionLocation.getLastChild());
	}

	/**
	 * In column mode the last box's row is filled and a new box below it is filled to the page
	 * bottom; in play-per-line mode the last box itself is filled to the bottom.
	 */
	private void fillPageWithLastPlay()
	{
		if (currentStyle().hasPrintBlankFrames() && page.getCb().primitives.size() != 0)
		{
			Primitive p = page.getCb().primitives.get(page.getCb().primitives.size() - 1);
			if (!(p instanceof PlayBox))
				return;
			PlayBox dp = (PlayBox) p;
			if (!isPlayPerLine())
			{
				dp.fillPlay(resolver, 0, currentRowHeight());
				int y = dp.getMaxY() + template.topicgap.intValue();
				dp = new PlayBox(this, dp.getPlay(), null, nColumns, 0, colWidth);
				dp.setY(y);
			}
			int h = dp.fillPlay(resolver, page.getCb().getHeight() - dp.getY(), currentRowHeight());
			// The new box goes on the page only if filling gave it some height.
			if (dp != p && h > 0)
			{
				dp.putOnPage(page);
			}
		}
	}

	boolean isPlayPerLine()
	{
		// Play-per-page also counts as play-per-line.
		return currentStyle().isPlayPerLine() || currentStyle().isPlayPerPage();
	}

	boolean isPlayPerPage()
	{
		return currentStyle().isPlayPerPage();
	}

	public Playbook getPlaybook()
	{
		return playbook;
	}

	/**
	 * Searches chapter, then section, then play locations; a play that is not found gives page 1.
	 */
	public int getPageNumber(Play play)
	{
		for (Location cLoc : playbookLocation.getChildren())
		{
			for (Location sLoc: cLoc.getChildren())
			{
				for (Location pLoc: sLoc.getChildren())
				{
					if (pLoc instanceof PlayLocation && ((PlayLocation) pLoc).getPlay() == play)
						return pLoc.getPage().getPageNumber();
				}
			}
		}
		return 1;
	}

	public int getPageNumber(PlaybookChapter chapter)
	{
		for (Location child : playbookLocation.getChildren())
		{
			if (child instanceof ChapterLocation && ((ChapterLocation) child).getChapter() == chapter)
				return child.getPage().getPageNumber();
		}
		return 1;
	}

	public int getPageNumber(Location location)
	{
		return getLocation(location).getPage().getPageNumber();
	}

	/**
	 * Maps a location from another tree onto this printer's tree by resolving its parents first
	 * and then finding the matching child, falling back to the nearest ancestor found.
	 */
	public Location getLocation(Location select)
	{
		if (select == null || select instanceof PlaybookLocation)
			return playbookLocation;
		Location parentLoc = getLocation(select.getParent());
		if (parentLoc == null)
			return playbookLocation;
		Location child = parentLoc.findChild(select);
		return child != null ? child : parentLoc;
	}

	public Location getLocation(int pageIndex, Point pt)
	{
		if (pageIndex < 0 || pageIndex >= pages.size())
			return null;
		return getLocation(playbookLocation, pages.get(pageIndex), pt);
	}

	/**
	 * Depth-first search: a location whose primitive on this page contains the point is returned
	 * before its children are searched.
	 */
	public Location getLocation(Location parent, Page page, Point pt)
	{
		if (parent.getPage() == page && parent.getPrimitive() != null)
		{
			Rectangle bounds = page.getBoundsOf(parent.getPrimitive());
			if (bounds != null && bounds.contains(pt))
				return parent;
		}
		for (Location child : parent.getChildren())
		{
			Location loc = getLocation(child, page, pt);
			if (loc != null)
				return loc;
		}
		return null;
	}

	public Location getToc()
	{
		return playbookLocation;
	}

	/**
	 * pageIndex counts from 1. A page without its own location gets a continuation of the previous
	 * page's, recursively: page 3 with none after page 2 with one gives ContinuationLocation(page
	 * 3, page 2's location).
	 */
	public Location getTocLocation(int pageIndex)
	{
		if (pages == null)
			return null;
		// Find the TOC information for the last preceding page that has it
		if (pageIndex > pages.size() || pageIndex < 1)
			return playbookLocation;
		Page page = pages.get(pageIndex - 1);
		Location loc = page.getLocation();
		if (loc == null)
		{
			loc = new ContinuationLocation(page, getTocLocation(pageIndex - 1));
		}
		return loc;
	}

	public PlaybookLocation getPlaybookLocation()
	{
		return playbookLocation;
	}

	/**
	 * Walks up the parents to the first FDLocation whose stylable has a style, or else uses the
	 * project default.
	 */
	public static PrintStyle getStyleForLocation(Location loc)
	{
		while (loc != null)
		{
			if (loc instanceof FDLocation)
			{
				PrintStyle style = ((FDLocation) loc).getStylable().getStyle();
				if (style != null)
					return style;
			}
			loc = loc.getParent();
		}
		return PrintStyle.getDefaultStyle(Project.getCurrent());
	}

	/**
	 * Rounds a height up to a whole number of fixed rows plus the gaps between them. With
	 * rowHeight 100 and gap 10, a value of 150 gives 100 + (159 / 110) * 110 = 210, which is two
	 * rows and one gap. Any value from 1 to 100 gives 100. Values from 101 to 210 give 210. When
	 * rowHeight is 0 (unbounded rows), the value is returned unchanged.
	 */
	private int quantizeRowHeight(int val, int rowHeight, int gap)
	{
		if (rowHeight > 0)
			val = rowHeight + ((val + gap - 1) / (rowHeight + gap)) * (rowHeight + gap);
		return val;
	}

	@Override
	protected void registerFontsForPdf(LayoutTemplate template)
	{
		super.registerFontsForPdf(template);
		for (String dir : new String[] { System.getenv("WINDIR") + "/Fonts", "/Library/Fonts", "/System/Library/Fonts", "/usr/share/fonts", System.getProperty("user.home") + "/.fonts" })
			fontMap.insertDirectory(dir); // the platform font folders (sun.font.FontManager.getFontPath is gone in Java 17)
		// The template manager's global folder is added after the platform font folders.
		fontMap.insertDirectory(template.getTemplateManager().getGlobalFolder().getAbsolutePath());
	}
}
