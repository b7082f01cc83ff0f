package com.wellarel.fastdraw.print;

import com.wellarel.commons.datatree.DataTree;
import com.wellarel.commons.print.template.Resolver;
import com.wellarel.fastdraw.Project;

/**
 * A playbook print style. Its settings live in a DataTree (put into the template resolver as
 * "printing"); settings missing from the tree take their defaults (DEFAULTS). printFields names
 * the play fields printed under the play name; the child tree "firstRow" is the style of the
 * first row of a section.
 */
public class PrintStyle
{
	/**
	 * Pairs of key and default value: even indexes are keys and odd indexes their values, so keep
	 * every pair together.
	 */
	private static final Object[] DEFAULTS = { "template", "playbook", "columns", 3, "rows", 0,
		"playbookCover", false, "chapterCover", false, "chapterToc", false, "oddCover", false,
		"playPerLine", true, "playPerPage", false, "orphanControl", true, "orphanLineControl", false,
		"printBlankFrames", false, "coachingPoints", true, "fieldColor", false, "lineOfScrimmage", true,
		"customLabelAsPlayName", false, "printFields", "team,series,season,category,notes" };

	private DataTree data;

	public PrintStyle()
	{
		this(new DataTree());
	}

	/**
	 * Wraps the given style data, adding the defaults it lacks.
	 */
	public PrintStyle(DataTree data)
	{
		this.data = data;
		// Only missing keys are filled. The defaults are written into the given tree itself, so
		// the caller's tree gains them, and values already set are kept.
		for (int i = 0; i < DEFAULTS.length; i += 2)
			if (data.get((String) DEFAULTS[i]) == null)
				data.put((String) DEFAULTS[i], DEFAULTS[i + 1]);
	}

	/**
	 * The project's style, kept in its data tree under "printstyle"; a new style without a project.
	 */
	public static PrintStyle getDefaultStyle(Project project)
	{
		if (project == null)
			return new PrintStyle();
		DataTree tree = project.getDatatree().getDataTree("printstyle");
		// On first use an empty tree is stored in the project, and the constructor then fills it
		// with the defaults.
		if (tree == null)
			project.getDatatree().put("printstyle", tree = new DataTree());
		return new PrintStyle(tree);
	}

	public DataTree getStyleData()
	{
		return data;
	}

	/**
	 * The style of the first row of a section, kept as the child tree "firstRow", or null.
	 */
	public PrintStyle getFirstRowStyle()
	{
		DataTree first = data.getDataTree("firstRow");
		// The row style takes its own defaults, written into the child tree; it does not fall back
		// to this style's values.
		return first == null ? null : new PrintStyle(first);
	}

	/**
	 * The play's values for the template (put as "field"): name, the play name (or the custom
	 * label put as "play.name"), and info, the style's print fields of the play joined by " - ".
	 */
	public DataTree getPrintFieldValues(Resolver resolver)
	{
		DataTree fields = new DataTree();
		StringBuilder info = new StringBuilder();
		// Blank values are skipped, so no separator is doubled. For example, team "Eagles", a
		// blank series and notes "Quick" give "Eagles - Quick".
		for (String field : data.getString("printFields").split(","))
		{
			String value = resolver.resolve("${play." + field + "}");
			if (value.trim().length() > 0)
				info.append(info.length() > 0 ? " - " : "").append(value);
		}
		// resolved text is HTML already; as a document it is put into the template unchanged
		fields.put("name", "<html><body>" + resolver.resolve("${play.name}") + "</body></html>");
		fields.put("info", "<html><body>" + info + "</body></html>");
		return fields;
	}

	public String getTemplate()
	{
		return data.getString("template");
	}

	public int getColumns()
	{
		return getInt("columns");
	}

	public int getRows()
	{
		return getInt("rows");
	}

	private int getInt(String key)
	{
		// The constructor puts defaults for columns and rows, so the value is present unless it is
		// removed later; a stored value that is not a Number throws ClassCastException.
		return ((Number) data.get(key)).intValue();
	}

	/**
	 * These fallbacks repeat the values in DEFAULTS, so change both together when a default
	 * changes.
	 */
	public boolean hasPlaybookCover()
	{
		return data.getBoolean("playbookCover", false);
	}

	public boolean hasChapterCover()
	{
		return data.getBoolean("chapterCover", false);
	}

	public boolean hasChapterToc()
	{
		return data.getBoolean("chapterToc", false);
	}

	public boolean hasOddCover()
	{
		return data.getBoolean("oddCover", false);
	}

	public boolean isPlayPerLine()
	{
		return data.getBoolean("playPerLine", true);
	}

	public boolean isPlayPerPage()
	{
		return data.getBoolean("playPerPage", false);
	}

	public boolean hasOrphanControl()
	{
		return data.getBoolean("orphanControl", true);
	}

	public boolean hasOrphanLineControl()
	{
		return data.getBoolean("orphanLineControl", false);
	}

	public boolean hasPrintBlankFrames()
	{
		return data.getBoolean("printBlankFrames", false);
	}

	public boolean hasCoachingPoints()
	{
		return data.getBoolean("coachingPoints", true);
	}

	public boolean hasFieldColor()
	{
		return data.getBoolean("fieldColor", false);
	}

	public boolean hasLineOfScrimmage()
	{
		return data.getBoolean("lineOfScrimmage", true);
	}

	public boolean hasCustomLabelAsPlayName()
	{
		return data.getBoolean("customLabelAsPlayName", false);
	}
}
