package com.wellarel.fastdraw.print;

import com.wellarel.commons.print.Location;
import com.wellarel.commons.print.Page;
import com.wellarel.fastdraw.playbook.Stylable;

/**
 * A location of a playbook part that may carry its own print style.
 */
public abstract class FDLocation extends Location
{
	protected FDLocation(Page page, Location parent)
	{
		super(page, parent);
	}

	/**
	 * getStyleForLocation uses this to find the innermost style while it walks up the parents.
	 */
	public abstract Stylable getStylable();
}
