package com.wellarel.fastdraw.playbook;

import com.wellarel.fastdraw.drawing.Play;
import com.wellarel.fastdraw.print.PrintStyle;

import java.util.ArrayList;
import java.util.List;

/**
 * A section of a playbook chapter: an optional style and the plays it prints.
 */
public class PlaybookSection extends ArrayList<Play> implements Stylable
{
	private PrintStyle style;

	public PlaybookSection(PrintStyle style)
	{
		this.style = style;
	}

	public PrintStyle getStyle()
	{
		return style;
	}

	public List<Play> getPlays()
	{
		// The section is itself the play list, so changes made through this list change the
		// section.
		return this;
	}
}
