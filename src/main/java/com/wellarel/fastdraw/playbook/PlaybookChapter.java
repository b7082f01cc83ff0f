package com.wellarel.fastdraw.playbook;

import com.wellarel.fastdraw.print.PrintStyle;

import java.util.ArrayList;
import java.util.List;

/**
 * A chapter of a playbook: a title, an optional style and its sections.
 */
public class PlaybookChapter extends ArrayList<PlaybookSection> implements Stylable
{
	private String title;
	private PrintStyle style;

	public PlaybookChapter(String title, PrintStyle style)
	{
		this.title = title;
		this.style = style;
	}

	public String getTitle()
	{
		return title;
	}

	public PrintStyle getStyle()
	{
		return style;
	}

	public List<PlaybookSection> getSections()
	{
		// The chapter is itself the section list, so changes made through this list change the
		// chapter.
		return this;
	}
}
