/*
 * Loads a playbook print layout from XML and keeps its named parts in public fields for the
 * printer. The base template reads the stream; the constructor then looks each part up by name,
 * and createPrimitive turns each playframe element into a PlayFrame with its title and font.
 * convertToTrialTemplate adds a Watermark primitive to the page, cover and blank layouts; the
 * Watermark lays its HTML out centred across the page width and paints it grey.
 */
package com.wellarel.fastdraw.print.template;

import com.wellarel.commons.print.template.Font;
import com.wellarel.commons.print.template.LayoutTemplate;
import com.wellarel.commons.print.template.Primitive;
import com.wellarel.commons.print.template.PrimitiveSet;
import com.wellarel.commons.print.template.Resolver;
import com.wellarel.commons.print.template.TemplateManager;
import com.wellarel.commons.text.Renderer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.w3c.dom.Element;

/**
 * A layout template with the parts of a printed playbook: cover and blank page layouts, the play
 * box layouts per column count ("allTopics" plus "fullTopic", "halfTopic", "thirdTopic" or
 * "quarterTopic"), the play element, the frame element (holding a &lt;playframe title=".."
 * font=".."/&gt;) and the coaching points.
 */
public class PlaybookTemplate extends LayoutTemplate
{
	public PrimitiveSet playbookCoverFirst;
	public PrimitiveSet playbookCoverOther;
	public PrimitiveSet chapterCoverFirst;
	public PrimitiveSet chapterCoverOther;
	public PrimitiveSet blankPage;
	public PrimitiveSet allTopics;
	public PrimitiveSet fullTopic;
	public PrimitiveSet halfTopic;
	public PrimitiveSet thirdTopic;
	public PrimitiveSet quarterTopic;
	public PrimitiveSet playElement;
	public PrimitiveSet frameElement;
	public PrimitiveSet coachingPoints;

	private boolean trial;

	public PlaybookTemplate(InputStream in, File folder, TemplateManager manager) throws IOException
	{
		// The named sets are looked up only after the base constructor has read the stream.
		super(in, folder, manager);
		playbookCoverFirst = getPrimitiveSet("playbookCoverFirst");
		playbookCoverOther = getPrimitiveSet("playbookCoverOther");
		chapterCoverFirst = getPrimitiveSet("chapterCoverFirst");
		chapterCoverOther = getPrimitiveSet("chapterCoverOther");
		blankPage = getPrimitiveSet("blankPage");
		allTopics = getPrimitiveSet("allTopics");
		fullTopic = getPrimitiveSet("fullTopic");
		halfTopic = getPrimitiveSet("halfTopic");
		thirdTopic = getPrimitiveSet("thirdTopic");
		quarterTopic = getPrimitiveSet("quarterTopic");
		playElement = getPrimitiveSet("playElement");
		frameElement = getPrimitiveSet("frameElement");
		coachingPoints = getPrimitiveSet("coachingPoints");
	}

	@Override
	protected Primitive createPrimitive(Element e) throws IOException
	{
		// Any other tag is built by the base template.
		if (!"playframe".equals(e.getTagName()))
			return super.createPrimitive(e);
		PlayFrame frame = new PlayFrame();
		frame.title = e.getAttribute("title");
		// With no font attribute the frame gets a default Font. A named font that getFont cannot
		// find yields null and throws an IOException, which stops the template from loading.
		frame.font = e.hasAttribute("font") ? getFont(e.getAttribute("font")) : new Font();
		if (frame.font == null)
			throw new IOException("Unknown font " + e.getAttribute("font"));
		return frame;
	}

	/**
	 * Puts the watermark over every page made from this template from now on.
	 */
	public void convertToTrialTemplate(String watermark)
	{
		// Without this guard a second call would add a second watermark to each layout.
		if (trial)
			return;
		trial = true;
		// The watermark goes on the base "page" set and on each cover and blank page layout. It
		// starts a third of the way down: a page height of 900 gives y 300.
		for (PrimitiveSet layout : new PrimitiveSet[] { getPrimitiveSet("page"), playbookCoverFirst, playbookCoverOther,
			chapterCoverFirst, chapterCoverOther, blankPage })
			layout.add(new Watermark(watermark, pageheight.intValue() / 3));
	}

	/**
	 * Large grey text across the middle of a page.
	 */
	private static class Watermark extends Primitive
	{
		private String html;
		@NoCopy
		private Renderer renderer;

		Watermark()
		{
		}

		Watermark(String html, int y)
		{
			this.html = html;
			this.y = y;
		}

		@Override
		protected void validateImpl(LayoutTemplate template, Resolver resolver, int width)
		{
			this.width = width;
			renderer = new Renderer(2.4);
			renderer.setHtml(html);
			renderer.setAlignment("center");
			renderer.setWidth(width);
			// Laid out with no height limit, so the whole text fits; the height comes from that
			// layout.
			renderer.layout(Integer.MAX_VALUE);
			height = (int) renderer.getHeight();
		}

		@Override
		public void render(Graphics2D g, LayoutTemplate template)
		{
			// Nothing is drawn until validateImpl has built the renderer.
			if (renderer == null)
				return;
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setColor(new Color(150, 150, 150));
			renderer.draw(g2, x, y);
			g2.dispose();
		}
	}
}
