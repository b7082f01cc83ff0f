package com.wellarel.fastdraw.print;

import com.wellarel.commons.print.template.TemplateManager;
import com.wellarel.fastdraw.print.template.PlaybookTemplate;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * The playbook print templates shipped with FastDraw (resources templates/NAME.xml beside this
 * class). Template fonts are looked for in the folder "templates" of the working folder.
 */
public class FDTemplateLibrary
{
	/**
	 * Every template read here shares this manager. The folder is resolved once, when the class
	 * loads.
	 */
	private static final TemplateManager manager = new TemplateManager(new File("templates").getAbsoluteFile());

	/**
	 * A newly read copy of the named template, so that a printer may change its own copy.
	 */
	public static PlaybookTemplate getTemplate(String name)
	{
		InputStream in = FDTemplateLibrary.class.getResourceAsStream("templates/" + name + ".xml");
		try
		{
			try
			{
				// A fresh template is parsed on every call. The stream is closed even when parsing
				// fails.
				return new PlaybookTemplate(in, null, manager);
			}
			finally
			{
				in.close();
			}
		}
		catch (IOException e)
		{
			// Read failures become unchecked, so callers do not handle IOException.
			throw new IllegalStateException("Cannot read the print template " + name, e);
		}
	}
}
