package com.wellarel.fastdraw.print;

import com.wellarel.fastdraw.playbook.Playbook;
import com.wellarel.fastdraw.playbook.Stylable;

/**
 * The root location of a printed playbook; its children are the table of contents (when there is
 * a cover) and the chapters.
 */
public class PlaybookLocation extends FDLocation
{
	private Playbook playbook;

	public PlaybookLocation(Playbook playbook)
	{
		// The root takes no page and no parent; its style comes from the playbook.
		super(null, null);
		this.playbook = playbook;
	}

	@Override
	public Stylable getStylable()
	{
		return playbook;
	}
}
