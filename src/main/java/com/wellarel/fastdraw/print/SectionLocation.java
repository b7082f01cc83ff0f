package com.wellarel.fastdraw.print;

import com.wellarel.commons.print.Page;
import com.wellarel.fastdraw.playbook.PlaybookSection;
import com.wellarel.fastdraw.playbook.Stylable;

/**
 * The location of a chapter's section; its children are the locations of its plays.
 */
public class SectionLocation extends FDLocation
{
	private PlaybookSection section;

	/**
	 * Takes the page where the section starts and its chapter's location as the parent.
	 */
	public SectionLocation(PlaybookSection section, Page page, ChapterLocation parent)
	{
		super(page, parent);
		this.section = section;
	}

	@Override
	public Stylable getStylable()
	{
		return section;
	}
}
