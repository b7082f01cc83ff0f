package com.wellarel.fastdraw.print;

import com.wellarel.commons.print.Location;
import com.wellarel.fastdraw.playbook.PlaybookChapter;
import com.wellarel.fastdraw.playbook.Stylable;

import java.util.ArrayList;
import java.util.List;

/**
 * The location of a chapter; its children are its cover's table of contents and its sections.
 */
public class ChapterLocation extends FDLocation
{
	private PlaybookChapter chapter;

	public ChapterLocation(PlaybookLocation parent, PlaybookChapter chapter)
	{
		// There is no page yet. The layout later sets it to the chapter cover, or to the chapter's
		// first section page.
		super(null, parent);
		this.chapter = chapter;
	}

	public PlaybookChapter getChapter()
	{
		return chapter;
	}

	@Override
	public Stylable getStylable()
	{
		return chapter;
	}

	/**
	 * The play locations of all the chapter's sections, in order.
	 */
	public List<PlayLocation> getPlayLocations()
	{
		List<PlayLocation> plays = new ArrayList<PlayLocation>();
		// Only two levels are walked. Children that are not PlayLocation, such as continuations
		// and TOC entries, are skipped.
		for (Location section : getChildren())
			for (Location child : section.getChildren())
				if (child instanceof PlayLocation)
					plays.add((PlayLocation) child);
		return plays;
	}
}
