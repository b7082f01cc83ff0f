/*
 * Builds the printable block for one play: the play's frames are laid out in horizontal rows,
 * optionally followed by a coaching-points row, nested inside a copy of the template's play
 * element, which in turn sits inside the topic layout chosen by column count. The constructor
 * opens the first row, addFrame fills the current row, newFrameRow closes it and starts the next,
 * and finishPlay appends coaching points, so rows must exist before frames are added. fillPlay
 * pads the play with blank frames down to a page position. splitImpl decides how the block breaks
 * across pages, preferring to shrink frame rows rather than leave coaching points alone on the
 * next page. Split copies rebuild their row and frame lists through finalizeSplit.
 */
package com.wellarel.fastdraw.print;

import com.wellarel.commons.datatree.DataTree;
import com.wellarel.commons.print.Box;
import com.wellarel.commons.print.Location;
import com.wellarel.commons.util.CancelledException;
import com.wellarel.commons.print.template.ContentBlock;
import com.wellarel.commons.print.template.HorizontalFlow;
import com.wellarel.commons.print.template.LayoutTemplate;
import com.wellarel.commons.print.template.Primitive;
import com.wellarel.commons.print.template.PrimitiveSet;
import com.wellarel.commons.print.template.Resolver;
import com.wellarel.fastdraw.court.Court;
import com.wellarel.fastdraw.drawing.Frame;
import com.wellarel.fastdraw.drawing.Play;
import com.wellarel.fastdraw.print.template.PlayFrame;
import com.wellarel.fastdraw.print.template.PlaybookTemplate;

import java.util.ArrayList;

/**
 * A print block containing a play.
 */
public class PlayBox extends Box
{
    /**
     * The play whose frames and name this box prints; blank frames made by fillPlay are also built
     * against it.
     */
    @Primitive.CopyValidated
	Play play;
	
    @Primitive.CopyValidated
	int startCol;
	
    /**
     * Width of one frame column; with columngap it sets blank frame x positions and the coaching
     * points width.
     */
    @Primitive.CopyValidated
	int frameWidth;
    @Primitive.CopyValidated
	FastDrawPrinter printer;
	
	/**
	 * Every FrameElement placed in this box, in insertion order; getFrame indexes into it and the
	 * scaling methods walk it.
	 */
	@Primitive.NoCopy
	private ArrayList<FrameElement> frames = new ArrayList<FrameElement>();
	
	/**
	 * Row currently receiving frames from addFrame; it is null once finalizeRow has run, until
	 * newFrameRow opens another.
	 */
	private HorizontalFlow row;
	
	/**
	 * Rows stacked vertically inside the innermost content block: frame rows are HorizontalFlows,
	 * and a coaching-points row may come last.
	 */
	@Primitive.NoCopy
	private PrimitiveSet cbPrimitives = new PrimitiveSet();
	
	/**
	 * Page location bound to this box; setLocation keeps the two-way link between them consistent.
	 */
	private Location location;

	private final static String COACHING_POINTS = "CoachingPoints";
	/**
	 * Total height forced by setHeight; 0 means no fixed height, and recomputeBounds then uses the
	 * natural stacked height.
	 */
	private int fixedHeight = 0;

	public PlayBox()
	{
	}
	
	/**
     * Constructs a play box for the given play.
     * 
     * @param printer
     *            The printer providing the current template.
     * @param play
     *            The play to display.
     * @param content
     *            The content data of the play.
     * @param ncolumns
     *            The number of columns the play spans.
     * @param startCol
     *            The column the play starts at.
     * @param frameWidth
     *            The width of a single frame.
     */
    public PlayBox(FastDrawPrinter printer, Play play, DataTree content, int ncolumns, int startCol, int frameWidth)
    {
        this.play = play;
        this.printer = printer;
        this.template = printer.currentTemplate();
        this.ncolumns = ncolumns;
        this.startCol = startCol;
        this.frameWidth = frameWidth;
        this.topicName = play.getName();
        this.content = content;
        
    // Use cbPrimitives as the content block of the play element
        PrimitiveSet playContents = printer.currentTemplate().playElement.copy();
        // If the play element has no content block, only a message is printed and construction
        // carries on.
        try {
            LayoutTemplate.getContentBlock(playContents).primitives = this.cbPrimitives;
        }
        catch (Exception e) {
            System.out.println("playElement: Missing content block");
        }
        
    // Install the play-related layout
        primitives = createPrimitives();
        // The topic layout's content block receives the play element, so rows end up two content
        // blocks deep, which getInnerContentBlock relies on.
        try {
            LayoutTemplate.getContentBlock(primitives).primitives = playContents;
        }
        catch (Exception e) {
            System.out.println("topic: Missing content block");
        }
        
        // Height starts at 0 so the first row is placed at y 0 with no leading topic gap.
        height = 0;
        newFrameRow();
        
    }   // end PlayBox(FastDrawPrinter, Play, DataTree, int, int, int)
    
    /**
     * Closes any open row, then starts an empty HorizontalFlow below the existing rows, separated
     * by topicgap unless it is the first row.
     */
    public void newFrameRow()
    {
        if (row != null)
            finalizeFrameRow();
        
        int y = height;
        if (y > 0)
            y += template.topicgap.intValue();
    	row = new HorizontalFlow();
    	row.gap = template.columngap;
    	row.setY(y);
    	cbPrimitives.add(row);
    }

    public void finalizeFrameRow()
    {
        // Throws if no row is open, because finalizeRow reads the row's height.
        finalizeRow();
    }

    /**
     * Relays out all rows, then sets every element in the closed row to the row's height so the
     * frames align. Height ends at that row's bottom edge.
     */
    private void finalizeRow()
    {
        recomputeBounds();
        setRowHeight(row, row.getHeight());
    	height = row.getMaxY();
    	row = null;
    }

    /**
     * Stretches or shrinks every element to h and then recomputes the row's own bounds; the row
     * must be a HorizontalFlow.
     */
    private void setRowHeight(HorizontalFlow row, int h)
    {
        for (Primitive p: row.primitives)
            p.setHeight(h);
        row.recomputeBounds();
    }
    
    @Override
    public PlaybookTemplate getTemplate()
    {
        // The cast assumes the printer's current template is a PlaybookTemplate.
        return (PlaybookTemplate) super.getTemplate();
    }

    
    @Override
    protected PrimitiveSet createPrimitives()
    {
        PlaybookTemplate template = getTemplate();
        PrimitiveSet contents = new PrimitiveSet();
        contents.addAll(template.allTopics.copy());
        
        PrimitiveSet columnTemplate;
        // Picks the topic layout by span: 4, 3 and 2 columns get quarter, third and half layouts,
        // and any other count, including 1, gets the full-width layout.
        switch (ncolumns) {
            case 4:
                columnTemplate = template.quarterTopic;
                break;
                
            case 3:
                columnTemplate = template.thirdTopic;
                break;
                
            case 2:
                columnTemplate = template.halfTopic;
                break;
                
            default:
                columnTemplate = template.fullTopic;
                break;
        }
        
        contents.addAll(columnTemplate.copy());
        
        return contents;
    }
    
    /**
     * Adds a frame to the open row, so newFrameRow must have run. Frames whose construction was
     * cancelled are dropped without error.
     */
    public void addFrame(Frame frame, int index, PrintStyle style, Resolver resolver, int maxHeight)
    {
    	FrameElement fe = new FrameElement(this, frame, index, style, resolver);
    	if (!fe.cancelled) {    		
    		// A too-tall frame is constrained on a copy, and the copy is kept only if
    		// constrainHeight reports success; otherwise the unconstrained frame is used.
    		if (maxHeight > 0 && fe.getHeight() > maxHeight) {
    			FrameElement fe2 = fe.copy();
    			if (fe2.constrainHeight(maxHeight))
    				fe = fe2;
    		}
    		frames.add(fe);
    		row.add(fe);
    	}
    }
    
    public void finishPlay(Resolver resolver, PrintStyle style)
    {
        DataTree coachingContent = this.content.getDataTree("coachingpoints");
        // Coaching points are shown only when the template defines them, the play content has a
        // non-hidden coachingpoints tree and the print style enables them.
        if (getTemplate().coachingPoints.size() > 0 && coachingContent != null
        && !coachingContent.getBoolean("hidden", false) && style.hasCoachingPoints()) {
            ContentBlock compositeContent = new ContentBlock();
            compositeContent.id = COACHING_POINTS;
            compositeContent.primitives = getTemplate().coachingPoints.copy();
            boolean cancel = false;
            try {
                // Width spans all columns plus the gaps between them, e.g. frameWidth 200, 3
                // columns, columngap 10 gives 600 + 20 = 620.
                compositeContent.validate(getTemplate(), resolver, frameWidth * ncolumns + getTemplate().columngap.intValue() * (ncolumns - 1));
                compositeContent.recomputeBounds();
            } catch (CancelledException e) {
            	cancel = true;
            }
            
            // A cancelled validation or empty coaching content adds nothing; otherwise a row is
            // opened if needed.
            if (!cancel && compositeContent.primitives.size() > 0) {
                if (row == null)
                    newFrameRow();
                
                row.add(compositeContent);
                // Height is taken from the row's top plus the coaching block, not by re-stacking
                // all rows.
                height = row.getY() + compositeContent.getHeight();
            }
        }
    }
    
    /**
     * Adds empty frames to this play to fill a column of frames and up to a
     * specified vertical limit.
     * 
     * @param resolver
     *            A resolver for styles and content information.
     * @param pagePos
     *            The vertical location of the next expected content on the
     *            page; no frames are added below it.
     * @param minFrameHeight
     *            The height of frames to be added to the play, or 0 to use
     *            their natural height.
     * 
     * @return Returns the number of frames added.
     */
    public int fillPlay(Resolver resolver, int pagePos, int minFrameHeight)
    {
        // Returns 0 without touching the layout when the style does not print blank frames.
        PrintStyle style = printer.currentStyle();
        if (!style.hasPrintBlankFrames())
            return 0;
        
    // Temporarily unset the current play
        Play tempCurrentPlay = printer.getCurrentPlay();
        // The printer's current play is cleared while blank frames are built and restored before
        // returning.
        printer.setCurrentPlay(null);
    
        int nAdded = 0;

    // Get the court used on the last frame and use that court as the default
    // court for the new frames
        ArrayList<Frame> frames = play.getUsedFrames();
        // Requires at least one used frame, because the last one supplies the court for every
        // blank frame.
        Frame lastFrame = frames.get(frames.size() - 1);
        Court court = lastFrame.getCourt();
        
    // Add as many empty frames, starting at the current row, up to the
    // specified maximum vertical position
        int ri = cbPrimitives.size() - 1;
        PrimitiveSet lastRow = (PrimitiveSet)cbPrimitives.get(ri);
        // A trailing non-frame row (coaching points) stays last: its height and gap are taken from
        // the available space, and filling starts at the frame row above it.
        if (lastRow.size() > 0 && !(lastRow.get(0) instanceof FrameElement)) {
            pagePos -= lastRow.getHeight() + template.topicgap.intValue();
            lastRow = (PrimitiveSet)cbPrimitives.get(--ri);
        }
        assert (lastRow.size() == 0 || lastRow.get(0) instanceof FrameElement);

        int y;
        if (lastRow.size() > 0) {
            FrameElement.Scaling fullWidthScale = getScale();
            Frame blank;
            FrameElement elem;
            
            // Tops up the last frame row until its frames plus startCol reach ncolumns, e.g.
            // startCol 0, 4 columns, 1 frame adds 3 blanks.
            while (startCol + lastRow.size() < ncolumns) {
                blank = new Frame(play, court);
                elem = new FrameElement(this, blank, 0, style, resolver);
                elem.setScale(fullWidthScale);
                // Each blank frame is forced to the row's height, constrained if taller and
                // stretched if shorter, so the row stays even.
                if (elem.getHeight() > lastRow.getHeight())
                    elem.constrainHeight(lastRow.getHeight());
                else
                    elem.setHeight(lastRow.getHeight());
                this.frames.add(elem);
                // X is placed explicitly from the frame's column index, frameWidth and columngap.
                elem.setX(lastRow.size() * (frameWidth + template.columngap.intValue()));
                lastRow.add(elem);
                ++nAdded;
            }

            lastRow.recomputeBounds();
            y = lastRow.getMaxY() + template.topicgap.intValue();
        }
        else {
            // An empty last row is removed and new rows start at y 0; ri becomes -1 so the first
            // new row is inserted at index 0.
            y = 0;
            cbPrimitives.primitives.remove(lastRow);
            assert (ri == 0);
            ri = -1;
        }
        
        // Adds full rows of ncolumns blank frames while a row of at least minFrameHeight still
        // ends above pagePos.
        rows:
        while (y + minFrameHeight <= pagePos) {
            HorizontalFlow row = new HorizontalFlow();
            row.gap = template.columngap;
            row.setY(y);

            Frame blank;
            FrameElement elem;
            while (row.size() < ncolumns) {
                blank = new Frame(play, court);
                elem = new FrameElement(this, blank, 0, style, resolver);
                // With a minimum height every frame gets exactly that height; with 0, a frame
                // whose natural height passes pagePos discards the partial row and ends filling.
                if (minFrameHeight > 0)
                {
                    if (elem.getHeight() > minFrameHeight)
                        elem.constrainHeight(minFrameHeight);
                    else
                        elem.setHeight(minFrameHeight);
                }
                else if (elem.getHeight() + y > pagePos) {
                    // Only frames already placed in this row are subtracted; the rejected element
                    // was never counted.
                    this.frames.removeAll(row.primitives);
                    nAdded -= row.size();
                    break rows;
                }
                this.frames.add(elem);
                row.add(elem);
                ++nAdded;
            }
            
            try {
                // A row that fails validation at page width is discarded along with its frames,
                // and filling stops.
                row.validate(template, resolver, template.pagewidth.intValue());
            } catch (CancelledException e) {                
                this.frames.removeAll(row.primitives);
                nAdded -= row.size();
                break;
            }

            // New rows are inserted right after the previous one, ahead of any coaching row that
            // follows.
            cbPrimitives.primitives.add(++ri, row);
            y = row.getMaxY() + template.topicgap.intValue();
        }
        
    // Now adjust all of the rows' vertical position to account for inserting rows
        while (++ri < cbPrimitives.size()) {
            // Rows after the inserted ones, such as the coaching row, are moved down below the new
            // rows.
            cbPrimitives.get(ri).setY(y + template.topicgap.intValue());
            y = cbPrimitives.get(ri).getMaxY();
        }

        // recomputeBounds restacks every row with topicgap spacing, so the final positions come
        // from it.
        recomputeBounds();
        
    // Restore the current play
        printer.setCurrentPlay(tempCurrentPlay);
        
        return nAdded;
    }
    
    @Override
    public void validateImpl(LayoutTemplate template, Resolver resolver, int width)
            throws CancelledException
    {
        // The width is recorded before the base validation runs.
        this.width = width;
        
        super.validateImpl(template, resolver, width);
    }
    
    /**
     * A single frame's scale is returned as is; otherwise all frame scales are accumulated into a
     * new Scaling, which stays unaccumulated when there are no frames.
     */
    public FrameElement.Scaling getScale()
    {
    	if (frames.size() == 1)
    		return frames.get(0).getScale();
    	
        FrameElement.Scaling scale = new FrameElement.Scaling();
        for (FrameElement child : frames)
            scale.accumulate(child.getScale());
    
        return scale;
    }
    
    /**
     * Applies one scale to every frame; with preserveHeight each frame is reset to its prior
     * height if scaling changed it.
     */
    public void setScale(FrameElement.Scaling scale, boolean preserveHeight)
    {
    	int h;
    	
    	for (FrameElement child : frames) {
    		h = child.getHeight();
    		child.setScale(scale);
    		if (preserveHeight && h != child.getHeight())
    			child.setHeight(h);
    	}
    	
    	recomputeBounds();
    }
    
    @Override
    public void setHeight(int height)
    {
    	// Stored so later recomputeBounds calls keep the box at this height.
    	fixedHeight = height;
    	Primitive firstRow = cbPrimitives.get(0);
    	// The first row absorbs the difference: e.g. total 500, first row 300, target 600 makes
    	// the first row 400.
    	firstRow.setHeight(height - (this.height - firstRow.getHeight()));
    	super.recomputeBounds();
    }
    
    @Override
    public void recomputeBounds()
    {
    	// Restacks rows from y 0, each one topicgap below the previous row's bottom, recomputing
    	// nested sets first so their heights are current.
    	height = 0;
    	for (Primitive p: cbPrimitives.getPrimitives()) {
    		p.setY(height == 0 ? 0 : height + template.topicgap.intValue());
    		if (p instanceof PrimitiveSet)
    			((PrimitiveSet)p).recomputeBounds();
    		height = p.getMaxY();
    	}
    	
    	super.recomputeBounds();
    	
    	// With a fixed height the last row absorbs the slack, e.g. fixedHeight 600 and last row at
    	// y 420 gives it height 180.
    	if (fixedHeight > 0 && height != fixedHeight) {
    		Primitive lastRow = cbPrimitives.get(cbPrimitives.size() - 1);
    		lastRow.setHeight(fixedHeight - lastRow.getY());
    		height = fixedHeight;
    	}	
    }
    
    public Play getPlay()
    {
    	return play;
    }
    
    public int getStartCol()
    {
    	return startCol;
    }
    
    public int size()
    {
    	return frames.size();
    }
    
    public PlayFrame getFrame(int i)
    {
    	return frames.get(i).getPlayFrame();
    }
    
    public Location getLocation()
    {
        return location;
    }
    
    public void setLocation(Location location)
    {
        // The old location is unlinked first so it no longer points at this box.
        if (this.location != null)
            this.location.setPrimitive(null);
        
        this.location = location;
        location.setPrimitive(this);
    }

    /**
     * Returns a new row of copied elements at the same y, validation state and gap, with frames
     * constrained to height. The copies replace the originals in frames.
     */
    private PrimitiveSet scaleRow(PrimitiveSet rowToScale, int height)
    {
    	HorizontalFlow scaledRow = new HorizontalFlow();
    	scaledRow.setValidated(rowToScale.isValidated());
    	scaledRow.gap = ((HorizontalFlow)rowToScale).gap;
    	Primitive scaledElement;
    	scaledRow.setY(rowToScale.getY());
    	for (Primitive element: rowToScale.primitives) {
    		scaledElement = element.copy();
    		// Only frame elements are constrained; other elements, such as coaching content, are
    		// copied at their size.
    		if (element instanceof FrameElement) {
    			assert(element.isValidated());
    			scaledElement.constrainHeight(height);
    			frames.remove((FrameElement)element);
    			frames.add((FrameElement)scaledElement);
    		}
    		scaledRow.add(scaledElement);
    	}
    	
    	scaledRow.recomputeBounds();
    	
    	return scaledRow;
    }
    
    private boolean reSplitting = false;
    
    /**
     * Performs the actual work of splitting a play topic, as called by
     * Primitive.split(int, LayoutTemplate, boolean).
     * 
     * @see com.wellarel.commons.print.template.Primitive#split(int, LayoutTemplate, boolean)
     */
    @Override
    protected SplitResult<? extends PlayBox> splitImpl(int sy, LayoutTemplate template, boolean allowScaling)
    {
    	// With less than 72 between the box top and the split line, the whole play moves to the
    	// next page instead of being split.
    	if (sy - y < 72)
    		return makeMoveToNextPage();
    	
        // The base split works on whole content; the cases below refine its result.
        SplitResult<? extends ContentBlock> coarseResult = super.splitImpl(sy, template, allowScaling);
        // While reSplitting, scaling has already been tried once, so the unsplit box is returned
        // as part 2 instead of recursing again.
        if (coarseResult.getPart1() == null) {
            // The play is too long and must be moved to the next page.
        	if (allowScaling && reSplitting == false)
        		return scaleFirstRow(sy);
        	else if (allowScaling && reSplitting == true) {
        		System.err.println("Scaling failed");
        		return new SplitResult<PlayBox>(null, this);
        	}
        	else {
        		PlayBox part2 = (PlayBox)coarseResult.getPart2();
        		part2 = part2.finalizeSplit();
        		return new SplitResult<PlayBox>(null, part2);
        	}
        }
        
        if (coarseResult.getPart2() == null) {
            // The play fits fully on this page
            PlayBox part1 = (PlayBox)coarseResult.getPart1();
            part1 = part1.finalizeSplit();
            return new SplitResult<PlayBox>(part1, null);
        }

    // Only the coaching points spill over to the next page
    	
        if (((ContentBlock)coarseResult.getPart2()).primitives.size() == 1 && reSplitting == false
        &&  LayoutTemplate.getContentBlock(((ContentBlock)coarseResult.getPart2()).primitives, COACHING_POINTS) != null) {
        	// Part 2 holds only the coaching points here. If the box starts below half the
        	// available height, the last frame row goes to the next page with them.
        	if (y > sy / 2) {
        		// This page is at least half full, so we just want to move the row to the next
        		// page.
        		return moveLastRowToNextPage(coarseResult);		
        	}
        	PrimitiveSet bodyRows = cbPrimitives;
        	int topSize = getBoxHeaderSize();
        	Primitive lastRow = bodyRows.get(bodyRows.size() - 1);
        	int lastRowSize = lastRow.getMaxY() - lastRow.getY() + template.topicgap.intValue();
        	Primitive nextRow = bodyRows.get(bodyRows.size() - 2);
        	// Space left for the frame rows is the split position minus the header above the rows
        	// and the coaching row plus its gap.
        	int bodySizeLimit = sy - lastRowSize
        		- topSize;	
        	int bodySize = nextRow.getMaxY();
        	// E.g. sy 700, header 50, coaching 150 gives a limit of 500; rows ending at 600 give a
        	// ratio near 0.833.
        	float scaleRatio = (float)(bodySizeLimit) / (float)(bodySize);
        	// Scales only if rows shrink by less than 40% and the shrink fraction does not exceed
        	// the limit's share of sy; in the example 0.167 <= 0.714, so it scales.
        	if (scaleRatio > .6 && 1 - scaleRatio <= (float)(bodySizeLimit) / (float)sy) {        		
        		PlayBox scaledPlay = (PlayBox)this.copy();
        		PrimitiveSet scaledRows = getInnerContentBlock(scaledPlay.primitives).primitives;
        		scaledPlay.cbPrimitives = scaledRows;
        		int height = 0;
        		// Every row but the last is scaled by the ratio, truncated to whole units, and
        		// restacked with topicgap spacing.
        		for (int ri = 0; ri < scaledPlay.cbPrimitives.size() - 1; ++ri) {
        			PrimitiveSet rowToScale = (PrimitiveSet)scaledPlay.cbPrimitives.get(ri);
        			int scaledHeight = (int)(rowToScale.getHeight() * scaleRatio);
        			rowToScale = scaleRow(rowToScale, scaledHeight);
        			rowToScale.setY(height);
        			height = rowToScale.getMaxY() + template.topicgap.intValue();
        			scaledPlay.cbPrimitives.primitives.set(ri, rowToScale);
        		}
        		// The coaching row keeps its size and is placed right after the scaled rows, so
        		// the whole play stays in part 1.
        		scaledPlay.cbPrimitives.get(scaledPlay.cbPrimitives.size() - 1).setY(height);
        		scaledPlay.primitives.recomputeBounds();
        		scaledPlay = scaledPlay.finalizeSplit();
        		return new SplitResult<PlayBox>(scaledPlay, null);
        	}
        	else {        		
        		// Falls back to moving the last rows when the box is not at the page top or has
        		// more than one frame row; otherwise the first row is shrunk.
        		if (y > 0 || cbPrimitives.size() > 2)
        			return moveLastRowToNextPage(coarseResult);

        		return scaleFirstRow(sy);
        	}
        }
        
        PlayBox part1 = (PlayBox)coarseResult.getPart1();
        PlayBox part2 = (PlayBox)coarseResult.getPart2();
        part1 = part1.finalizeSplit();
        part2 = part2.finalizeSplit();
        
        return new SplitResult<PlayBox>(part1, part2);
    }
    
    /**
     * Moves the last frame row and the coaching row together to part 2; with two rows or fewer the
     * whole play moves.
     */
    private SplitResult<? extends PlayBox> moveLastRowToNextPage(SplitResult<? extends ContentBlock> coarseResult)
    {
    	if (cbPrimitives.size() <= 2)
    		return makeMoveToNextPage();
    	PlayBox part1 = (PlayBox)coarseResult.getPart1();
    	PlayBox part2 = (PlayBox)coarseResult.getPart2();

    	part1.cbPrimitives = getInnerContentBlock(part1.primitives).primitives;
    	
    	// Rows from this index to the end go to part 2, e.g. with 4 rows, part 1 keeps rows 0 and
    	// 1.
    	int pageBreakRow = cbPrimitives.size() - 2;
    	
    	while (part1.cbPrimitives.size() > pageBreakRow)
    		part1.cbPrimitives.primitives.remove(pageBreakRow);
    	
    	part2.cbPrimitives = getInnerContentBlock(part2.primitives).primitives;
    	part2.cbPrimitives.primitives.clear();
    	// Moved rows are copied from this box's rows and shifted up so the first one starts at y
    	// 0, e.g. a row at 800 moves to 0.
    	int pageYOffset = cbPrimitives.get(pageBreakRow).getY();
    	for (int ri = pageBreakRow; ri < cbPrimitives.size(); ++ri) {
    		Primitive row = cbPrimitives.get(ri);
    		row = row instanceof PrimitiveSet ? ((PrimitiveSet)row).shallowCopy() : row.copy();
    		row.setY(row.getY() - pageYOffset);
    		part2.cbPrimitives.add(row);
    	}
    	
    	part1.primitives.recomputeBounds();
    	part2.primitives.recomputeBounds();
    	
    	// Part 2 is positioned directly below part 1.
    	part2.setY(part1.getMaxY());
    	
    	part1 = part1.finalizeSplit();
    	part2 = part2.finalizeSplit();
    	
    	return new SplitResult<PlayBox>(part1, part2);
    }
    
    /**
     * Puts a finalized copy of the entire play on the next page, leaving nothing on this one.
     */
    private SplitResult<? extends PlayBox> makeMoveToNextPage()
    {
    	PlayBox result = (PlayBox)this.copy();
    	result = result.finalizeSplit();
    	return new SplitResult<PlayBox>(null, result);
    }
    
    /**
     * Shrinks only the first row to fill the space, then splits the scaled copy again. If that
     * still places nothing on this page, the whole play moves.
     */
    private SplitResult<? extends PlayBox> scaleFirstRow(int sy)
    {
    	// For this case, we want to scale the row as much as possible without splitting,
    	// as long as we can leave the coaching points with the last row.
    	PlayBox scaledPlay = (PlayBox)this.copy();
    	scaledPlay.cbPrimitives = getInnerContentBlock(scaledPlay.primitives).primitives;
    	int headerSize = getInnerCBOffset(scaledPlay.primitives);
    	PrimitiveSet row = (PrimitiveSet)scaledPlay.cbPrimitives.get(0);
    	int filledHeight = 0;
    	// Height left for rows once the header above them is taken from the split position.
    	int availableHeight = sy - headerSize;
    	
    	switch (scaledPlay.cbPrimitives.size()) {
    		case 1:
    			// With a single row, the row may fill the split position minus whatever lies below
    			// the rows inside the box.
    			filledHeight = sy - (scaledPlay.getMaxY() - scaledPlay.cbPrimitives.getMaxY());
    			break;
    			
    		case 2:
        		Primitive lastRow = scaledPlay.cbPrimitives.get(1);
        		if (lastRow instanceof PrimitiveSet) {
        			// When the second row is coaching points, part of the space is left for it,
        			// based on its size.
        			if (LayoutTemplate.getContentBlock((PrimitiveSet)lastRow, COACHING_POINTS) != null)
        				filledHeight = playSpaceAllowance(sy, availableHeight, lastRow);
        			else
        				filledHeight = availableHeight;
        		}
        		else
        			filledHeight = availableHeight;
        		break;
        		
    		default:
    			filledHeight = availableHeight;
    			break;
        }
    	
    	// The scaled row replaces the first row, and the remaining rows are restacked below it
    	// with topicgap spacing.
    	row = scaleRow(row, filledHeight);
    	scaledPlay.cbPrimitives.primitives.set(0, row);
    	int y = row.getMaxY() + template.topicgap.intValue();
    	
		for (int ri = 1; ri < scaledPlay.cbPrimitives.size(); ++ri) {
			scaledPlay.cbPrimitives.get(ri).setY(y);
			y = scaledPlay.cbPrimitives.get(ri).getMaxY() + template.topicgap.intValue();
		}

    	scaledPlay.primitives.recomputeBounds();
    	scaledPlay.height = scaledPlay.primitives.getMaxY();
    	scaledPlay = scaledPlay.finalizeSplit();
    	
    	// The flag stops the nested splitImpl on this copy from scaling again; it takes the
    	// give-up path instead.
    	scaledPlay.reSplitting = true;
    	SplitResult splitResult = scaledPlay.split(sy, template, true);
    	scaledPlay.reSplitting = false;
    	
    	if (splitResult.getPart1() != null)
    		return splitResult;
    	else
    		return makeMoveToNextPage();
    }
    
    /**
     * Chooses the first row's target height when a coaching row follows. E.g. sy 650, available
     * 600: a coaching height of 150 gives 500, 300 gives 500, and 450 gives 400 (two thirds of
     * available).
     */
    private int playSpaceAllowance(int sy, int availableHeight, Primitive lastCBRow)
    {
		// The coaching height includes the topic gap above it; integer division truncates the
		// thresholds.
		int lastRowHeight = lastCBRow.getMaxY() - lastCBRow.getY() + template.topicgap.intValue();
		int size = sy;
		
		// Share play space with the coaching points of the last row, depending on their size
		if (lastRowHeight < availableHeight / 3)
			size = sy - lastRowHeight;
		else if (lastRowHeight < availableHeight * 2 / 3)
			size = sy - lastRowHeight / 2;
		else
			size = availableHeight * 2 / 3;
		
		return size;
    }

    /**
     * Re-derives the row list and appends every frame found in the primitive tree, for boxes
     * produced by copy or split, and sets height from the primitives' bottom edge.
     */
    private PlayBox finalizeSplit()
    {
    	cbPrimitives = getInnerContentBlock(primitives).primitives;
    	findPlayFrames(cbPrimitives);
    	height = primitives.getMaxY();
    	
    	return this;
    }
    
    /**
     * The rows live two content blocks deep: the topic layout holds the play element, whose own
     * content block holds the rows.
     */
    private static ContentBlock getInnerContentBlock(PrimitiveSet primitives)
    {
    	return LayoutTemplate.getContentBlock(LayoutTemplate.getContentBlock(primitives).primitives);
    }
    
    /**
     * Combines the rows' offset within the play element with the play element's offset within the
     * topic layout, giving the header height above the rows.
     */
    private static int getInnerCBOffset(PrimitiveSet primitives)
    {
    	PrimitiveSet layoutBox = LayoutTemplate.getContentBlock(primitives).primitives;
    	return LayoutTemplate.getContentBlockOffset(primitives, LayoutTemplate.getContentBlockOffset(layoutBox));
    }
    
    private int getBoxHeaderSize()
    {
    	return getInnerCBOffset(primitives);
    }
    
    /**
     * Recurses into nested sets, so frames inside rows are found at any depth.
     */
    private void findPlayFrames(PrimitiveSet primitives)
    {
    	for (Primitive p: primitives.primitives) {
    		if (p instanceof FrameElement)
    			frames.add((FrameElement)p);
    		else if (p instanceof PrimitiveSet)
    			findPlayFrames((PrimitiveSet)p);
    	}
    }


    public int getRowCount()
    {
        return cbPrimitives.size();
    }
    
    /**
     * Only frame rows are scaled; other rows are left unchanged. The result reports whether the
     * row now fits within height.
     */
    public boolean scaleRow(int row, int height)
    {
        PrimitiveSet rowSet = (PrimitiveSet)cbPrimitives.get(row);
        if (rowSet.get(0) instanceof FrameElement) {
            rowSet = scaleRow(rowSet, height);
            cbPrimitives.primitives.set(row, rowSet);
        }
        
        return rowSet.getHeight() <= height;
    }
    
    public int getRowHeight(int row)
    {
        return cbPrimitives.get(row).getHeight();
    }

    /**
     * The row at this index must be a HorizontalFlow, or the cast fails.
     */
    public void setRowHeight(int row, int height)
    {
        setRowHeight((HorizontalFlow)cbPrimitives.get(row), height);
    }
}
