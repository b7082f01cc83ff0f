package com.wellarel.fastdraw.print.template;

import com.wellarel.commons.print.template.Font;
import com.wellarel.commons.print.template.LayoutTemplate;
import com.wellarel.commons.print.template.Primitive;
import com.wellarel.commons.print.template.Resolver;
import com.wellarel.commons.util.CancelledException;
import com.wellarel.fastdraw.court.RenderProperties;
import com.wellarel.fastdraw.drawing.Frame;
import com.wellarel.fastdraw.drawing.FrameRenderer;

import java.awt.Graphics2D;

/**
 * A template element that draws one frame of a play: the court with its stencils under a title
 * label (template attributes title, with resolver variables, and font). The court may be drawn
 * smaller than the width allows (frame scale), the label smaller (label scale), and the court
 * lower (neg, the space above the court), so that the frames of a row line up.
 */
public class PlayFrame extends Primitive
{
	String title;
	Font font;

	private Frame frame;
	private int index;
	private RenderProperties properties;
	private LayoutTemplate template;
	@CopyValidated
	private String resolvedTitle;
	private double frameScale;
	private float labelScale = 1;
	private float neg;
	@NoCopy
	private FrameRenderer renderer;

	/**
	 * @param index
	 *            the frame's number in its play, from 1; 0 for a blank frame.
	 */
	public void setup(Frame frame, int index, RenderProperties properties)
	{
		this.frame = frame;
		this.index = index;
		this.properties = properties;
		// A new frame needs a new renderer; the next renderer() call builds it.
		renderer = null;
	}

	public int getIndex()
	{
		return index;
	}

	@Override
	protected void validateImpl(LayoutTemplate template, Resolver resolver, int width) throws CancelledException
	{
		this.width = width;
		this.template = template;
		resolvedTitle = resolver.resolve(title);
		// Dropped so that the next renderer() picks up the new title and template.
		renderer = null;
		update();
	}

	/**
	 * The frame's renderer at the current width and scales.
	 */
	private FrameRenderer renderer()
	{
		if (renderer == null)
		{
			renderer = new FrameRenderer();
			renderer.setFrame(frame);
			// the description is a text of the template
			renderer.setOuterBottomLeft(null, null, null, null);
			renderer.setTitle(resolvedTitle, font, null, template);
		}
		renderer.setLabelScale(labelScale);
		renderer.setPreferredWidth(width);
		renderer.computeHeight();
		// frameScale only ever shrinks the court. A value of 0, or one above the scale the width
		// allows, leaves the court as it is.
		if (frameScale > 0 && frameScale < renderer.getScale())
			renderer.setConstrainedScale(frameScale);
		return renderer;
	}

	/** Space added above the court to line it up with a row whose labels are higher. */
	private int extraNeg(FrameRenderer r)
	{
		// Example: labels using 20 above the court with neg 26.3 give ceil(6.3) = 7 extra; with
		// neg 15 there is none.
		return (int) Math.ceil(Math.max(0, neg - r.getNegativeSpaceUsed()));
	}

	private void update()
	{
		// Without a frame or a width the height set earlier stays.
		if (frame == null || width <= 0)
			return;
		FrameRenderer r = renderer();
		height = r.getConstrainedHeight() + extraNeg(r);
	}

	/** Height of the court, without the labels above it. */
	public int getDiagramHeight()
	{
		return frame == null || width <= 0 ? height : (int) renderer().getPositiveSpaceUsed();
	}

	public double getFrameScale()
	{
		return frame == null || width <= 0 ? 1 : renderer().getConstrainedScale();
	}

	public void setFrameScale(double frameScale)
	{
		this.frameScale = frameScale;
		update();
	}

	public float getLabelScale()
	{
		return labelScale;
	}

	public void setLabelScale(float labelScale)
	{
		this.labelScale = labelScale;
		update();
	}

	/** The space the labels take above the court. */
	public float getNeg()
	{
		return frame == null || width <= 0 ? 0 : renderer().getNegativeSpaceUsed();
	}

	public void setNeg(float neg)
	{
		this.neg = neg;
		update();
	}

	@Override
	public boolean constrainHeight(int toHeight)
	{
		if (frame == null || width <= 0)
			return super.constrainHeight(toHeight);
		FrameRenderer r = renderer();
		int extra = extraNeg(r);
		if (r.getConstrainedHeight() + extra > toHeight)
		{
			// The extra space above the court is kept, so only the renderer's part shrinks. The
			// scale it settles on becomes frameScale, so later updates keep it.
			r.constrainHeight(toHeight - extra);
			frameScale = r.getConstrainedScale();
			update();
		}
		// False when even the constrained renderer leaves the frame taller than toHeight.
		return height <= toHeight;
	}

	@Override
	public void render(Graphics2D g, LayoutTemplate template)
	{
		if (frame == null || width <= 0)
			return;
		FrameRenderer r = renderer();
		// Drawn on a copy so the translation and clip don't reach later primitives.
		Graphics2D g2 = (Graphics2D) g.create();
		g2.translate(x, y);
		g2.clipRect(0, 0, width, height);
		properties.xTranslation = 0;
		// The court starts below the larger of the row's label space and this frame's own, as in
		// the height from update().
		properties.yTranslation = Math.max(neg, r.getNegativeSpaceUsed());
		r.render(g2, properties);
		g2.dispose();
	}
}
