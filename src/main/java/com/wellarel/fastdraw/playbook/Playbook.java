/*
 * A printable playbook that is itself the list of its chapters, with a title and a style that
 * parts with a null style fall back to.
 */
package com.wellarel.fastdraw.playbook;

import com.wellarel.fastdraw.print.PrintStyle;

import java.util.ArrayList;
import java.util.List;

/**
 * A printable playbook: a title, an optional style and its chapters.
 */
public class Playbook extends ArrayList<PlaybookChapter> implements Stylable
{
	private String title;
	private PrintStyle style;

	public Playbook(String title, PrintStyle style)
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

	public List<PlaybookChapter> getChapters()
	{
		// Returns the playbook itself, so changing this list changes the playbook.
		return this;
	}
}
