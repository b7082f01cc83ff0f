package com.wellarel.fastdraw.print;

import com.wellarel.commons.print.Location;
import com.wellarel.commons.print.Page;

/**
 * The location of a chapter's cover with its table of contents.
 */
public class ChapterTOCLocation extends Location
{
	public ChapterTOCLocation(Page page, ChapterLocation parent)
	{
		// It is created on the chapter's first cover page, under the chapter location.
		super(page, parent);
	}
}
