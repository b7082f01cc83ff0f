package com.wellarel.fastdraw.print;

import com.wellarel.commons.print.Location;
import com.wellarel.commons.print.Page;

/**
 * The location of the playbook's table of contents, on its cover.
 */
public class TOCLocation extends Location
{
	/**
	 * The parent is the location of the playbook whose cover holds this table of contents.
	 */
	public TOCLocation(Page page, PlaybookLocation parent)
	{
		super(page, parent);
	}
}
