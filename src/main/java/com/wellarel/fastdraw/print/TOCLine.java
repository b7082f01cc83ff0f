package com.wellarel.fastdraw.print;

import com.wellarel.commons.datatree.DataTree;
import com.wellarel.commons.print.template.PrimitiveSet;
import com.wellarel.commons.print.template.Resolver;
import com.wellarel.commons.util.CancelledException;
import com.wellarel.fastdraw.print.template.PlaybookTemplate;

/**
 * A line of a table of contents, laid out from the template's "tocLine" set with the variables
 * ${toc.number}, ${toc.title} and ${toc.page}. The page number shows once it is finalized.
 */
public class TOCLine extends PrimitiveSet
{
	private PlaybookTemplate template;
	private Resolver resolver;
	private String title;
	private String number;
	int pageNumber;

	public TOCLine(PlaybookTemplate template, Resolver resolver, int width, String title, String number)
	{
		this.template = template;
		this.resolver = resolver;
		this.title = title;
		this.number = number;
		this.width = width;
		// First laid out with a blank page number, so the line has a height before the pages are
		// numbered.
		layoutLine("");
	}

	public void setPageNumber(int pageNumber)
	{
		this.pageNumber = pageNumber;
	}

	/**
	 * Lays the line out again, now showing the page number set (none if it was never set).
	 */
	public void finalizePageNumber()
	{
		// A page number of zero or less counts as unset and shows as blank.
		layoutLine(pageNumber > 0 ? String.valueOf(pageNumber) : "");
	}

	private void layoutLine(String page)
	{
		DataTree toc = new DataTree();
		toc.put("number", number);
		toc.put("title", title);
		toc.put("page", page);
		// The resolver is shared, so each layout overwrites its "toc" values before the line
		// resolves them.
		resolver.put("toc", toc);
		// Copied so that validating does not change the template's shared set.
		PrimitiveSet line = template.getPrimitiveSet("tocLine").copy();
		try
		{
			line.validate(template, resolver, width);
		}
		catch (CancelledException e)
		{
			// text layout is not cancelled
		}
		primitives = line.primitives;
		height = line.getHeight();
	}
}
