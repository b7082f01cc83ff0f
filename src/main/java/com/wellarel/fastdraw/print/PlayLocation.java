package com.wellarel.fastdraw.print;

import com.wellarel.commons.print.Location;
import com.wellarel.fastdraw.drawing.Play;

/**
 * The location of a play: the page and the box where it starts.
 */
public class PlayLocation extends Location
{
	private Play play;

	public PlayLocation(SectionLocation parent, Play play)
	{
		// The first argument is null here; the section location is the parent.
		super(null, parent);
		this.play = play;
	}

	public Play getPlay()
	{
		return play;
	}
}
