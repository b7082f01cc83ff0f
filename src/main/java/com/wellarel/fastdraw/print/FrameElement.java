package com.wellarel.fastdraw.print;

import com.wellarel.commons.datatree.DataTree;
import com.wellarel.commons.util.CancelledException;
import com.wellarel.commons.print.template.ContentBlock;
import com.wellarel.commons.print.template.LayoutTemplate;
import com.wellarel.commons.print.template.Primitive;
import com.wellarel.commons.print.template.PrimitiveSet;
import com.wellarel.commons.print.template.Resolver;
import com.wellarel.commons.print.template.Text;
import com.wellarel.commons.util.Predicate;
import com.wellarel.fastdraw.court.RenderProperties;
import com.wellarel.fastdraw.drawing.Frame;
import com.wellarel.fastdraw.print.template.PlayFrame;

import java.awt.Rectangle;
import java.util.List;

/**
 * A ContentBlock that shows a single play frame together with its text
 * labels and description, and can shrink them to fit a given height.
 */
public class FrameElement extends ContentBlock {

	@Primitive.NoCopy
	PlayFrame playFrame;

	@Primitive.NoCopy
	Text description;

	@Primitive.NoCopy
	List<Primitive> textLabels;

	@Primitive.CopyValidated
	float labelBaseScale;

	@Primitive.CopyValidated
	int baseHeight;

	boolean cancelled = false;

	public FrameElement() {
	}

	/**
	 * Constructs a FrameElement holding a PlayFrame for the given Frame,
	 * built from a copy of the template's frame element primitives. The
	 * element is marked as cancelled if validation is cancelled or the
	 * template has no PlayFrame.
	 *
	 * @param box
	 *            , template and playBox context.
	 * @param f
	 *            , indicates the PlayFrame to create.
	 */
	public FrameElement(PlayBox box, Frame f, int num, final PrintStyle style,
			Resolver r) {
		primitives = box.getTemplate().frameElement.copy();
		playFrame = findPlayFrame(primitives);
		if (playFrame != null) {

			RenderProperties renderProperties = new RenderProperties();
			renderProperties.fillColorBackground = style.hasFieldColor();
			renderProperties.drawLineOfScrimmage = style
					.hasLineOfScrimmage();
			renderProperties.drawBallLocation = true;

			playFrame.setup(f, num, renderProperties);

			description = findDescription(primitives);
			if (description != null) {
				// The description font shrinks with the cube root of the column count. For
				// example, 8 columns gives 1.1 / 2 = 0.55.
				description.fontScale = (float) (1.1 / Math.cbrt(box
						.getNcolumns()));
			}

			// find and store elements to be scaled at different rates
			textLabels = findTextLabels(primitives);
			// Labels shrink faster, with the square root. For example, 4 columns gives 0.5, and
			// this base scale also sets the label floor used in constrainHeight.
			labelBaseScale = (float) (1.0 / Math.sqrt(box.getNcolumns()));
			if (textLabels != null) {
				for (Primitive p : textLabels) {
					((Text) p).fontScale = labelBaseScale;
				}
			}

			DataTree fr = r.getDataTree("frame");

			// Frame numbers of 0 or less get an empty default label.
			f.setDefaultLabel(num > 0 ? "Frame " + num : "");
			fr.put("label", f.getLabel());
			fr.put("description", f.getDescription());

			if (style.hasCustomLabelAsPlayName()) {
				r.put("play.name", f.getCustomLabel());
			} else {
				// play.name is cleared explicitly, so a value left by an earlier frame in the same
				// resolver is not reused.
				r.put("play.name", null);
			}

			r.put("field", style.getPrintFieldValues(r));

			width = box.frameWidth;

			try {
				validate(box.getTemplate(), r, box.frameWidth);
			} catch (CancelledException e) {
				cancelled = true;
			}
			// baseHeight records the validated height before any constraining, and this runs even
			// when validation was cancelled.
			baseHeight = height = primitives.getMaxY();
		} else {
			cancelled = true;
		}

	}

	/**
	 * This matches every Text except the one with id "description", which findDescription returns
	 * instead.
	 */
	private List<Primitive> findTextLabels(PrimitiveSet primitives) {
		return findAll(primitives,
				new Predicate<Primitive>() {
					@Override
					public boolean test(Primitive p) {
						if (p instanceof Text) {
							if (((Text) p).getId() != null
									&& ((Text) p).getId().equals("description")) {
								return false;
							}
							return true;
						} else
							return false;
					}
				});
	}

	private Text findDescription(PrimitiveSet primitives) {
		return (Text) find(primitives,
				new Predicate<Primitive>() {
					@Override
					public boolean test(Primitive p) {
						if (p instanceof Text) {
							if (((Text) p).getId() != null
									&& ((Text) p).getId().equals("description")) {
								return true;
							}
						}
						return false;
					}
				});
	}


	private PlayFrame findPlayFrame(PrimitiveSet primitives) {
		return (PlayFrame) find(primitives,
				new Predicate<Primitive>() {
					@Override
					public boolean test(Primitive p) {
						return p instanceof PlayFrame;
					}
				});
	}

	/**
	 * Returns cancelled. It's "true" if validation was cancelled in the
	 * constructor or no PlayFrame was found.
	 */
	public boolean isCancelled() {
		return cancelled;
	}

	/**
	 * @return the playFrame
	 */
	public PlayFrame getPlayFrame() {
		return playFrame;
	}

	private int getLabelHeight() {
		return playFrame.getHeight() - playFrame.getDiagramHeight();
	}

	private int getDescriptionHeight() {
		return description == null ? 0 : description.getHeight();
	}

	/**
	 * Reduces the height of this element, if necessary. First the description
	 * and labels are scaled down step by step, then the description is
	 * truncated or clipped, and finally the play frame itself is constrained.
	 * Returns whether the element now fits the given height.
	 */
	@Override
	public boolean constrainHeight(int toHeight) {
		if (getHeight() > toHeight) {
			FrameDimensions frame = new FrameDimensions();
			boolean descStacked = frame.isDescStacked();
			// Only shrink the text when it takes a large share of the height,
			// or when a side-by-side description does not fit.
			if (frame.getOuterHeight() > (toHeight * 0.15)
					|| (!descStacked && getDescriptionHeight() > (toHeight - frame
							.getOuterHeight()))) {
				boolean hasLabels = textLabels != null;
				// Per-step decrements are proportional to the text's share of the target height
				// but never below 0.01 for labels and 0.02 for the description, so the loop always
				// makes progress. For example, labels 60 high with toHeight 300 step by 0.02.
				float labelDelta = Math.max((0.1f * (descStacked ? getLabelHeight()
						: frame.getOuterHeight())) / toHeight, 0.01f);
				float descDelta = Math.max((0.1f * getDescriptionHeight()) / toHeight,
						0.02f);
				float labelScaling = 1;
				float descScaling = 1;
				boolean labelReady = false;
				boolean descReady = description == null;
				// Loop exits when the element fits, the text is within its limit, or both kinds of
				// text have hit their minimum scale.
				int rHeightLimit = (int) (toHeight * (descStacked ? 0.4 : 0.2));
				while ((getHeight() > toHeight)
						&& (frame.getOuterHeight() > rHeightLimit)
						&& !(labelReady && descReady)) {
					if (!descReady) {
						descScaling -= descDelta;
						// The effective description font scale is not allowed below 0.6 of its
						// nominal size, and labels not below 0.5. Reaching the floor marks that
						// text as done rather than applying the smaller scale.
						if (descScaling * description.fontScale < 0.6) {
							descReady = true;
						} else {
							description.setConstraintScale(descScaling);
							recomputeBounds();
							// Break right after the description step so labels are not shrunk when
							// the description alone made the element fit.
							if (getHeight() <= toHeight) {
								break;
							}
						}
					}
					if (!labelReady) {
						labelScaling -= labelDelta;
						if (labelScaling * labelBaseScale < 0.5) {
							labelReady = true;
						} else {
							playFrame.setLabelScale(labelScaling);
							if (hasLabels) {
								scaleTextLabels(labelScaling);
							}
							recomputeBounds();
						}
					}
					// The outer height must be refreshed after every scaling step, because the
					// loop condition and the side-by-side check read it.
					frame.update();
					// A side-by-side description that now fits needs no more
					// scaling.
					if (!descStacked
							&& (getDescriptionHeight() + frame.getOuterHeight() <= toHeight)) {
						descReady = true;
					}
				}

				if (getHeight() > toHeight) {
					// Description beside the frame: clip its height to the
					// remaining space.
					if (!descStacked) {
						if (frame.getDescriptionExtent() + frame.getOuterHeight() > toHeight) {
							// The clipped height also subtracts the description's offset below the
							// frame top, so description and frame end within toHeight.
							description.setHeight(toHeight
									- frame.getOuterHeight()
									- (frame.descBounds.y - frame.frameBounds.y));
							recomputeBounds();
							frame.update();
						}
					}

					// Still too big with the description stacked, so
					// truncate the description.
					if (descStacked) {
						if (getLabelHeight() + getDescriptionHeight() > toHeight * .4) {
							// Truncation is skipped once the description is 5 units tall or less,
							// so a nearly empty description is left alone.
							if (getDescriptionHeight() > 5) {
								description.truncate(1);
								recomputeBounds();
								frame.update();
							}
						}
					}
				}
			}

			// Still too big, so constrain the play frame itself.
			if (getHeight() > toHeight) {
				// Only the excess is taken from the play frame. For example, a frame 400 high in
				// an element 450 high with toHeight 420 gets a target of 370.
				int targetHeight = playFrame.getHeight()
						- (getHeight() - toHeight);
				playFrame.constrainHeight(targetHeight);
				recomputeBounds();
				frame.update();
			}
			return getHeight() <= toHeight;
		} else {
			// Already fits by getHeight(), but a stored height larger than the limit is still cut
			// down to toHeight.
			if (height > toHeight) {
				primitives.setHeight(toHeight);
				height = toHeight;
			}
			return true;
		}

	}

	private void scaleTextLabels(float value) {
		if (textLabels != null) {
			for (Primitive t : textLabels) {
				((Text) t).setConstraintScale(value);
			}
		}
	}

	public static class Scaling {
		private float neg;

		private double frameScale;

		private float descScale;

		private float labelScale;

		public Scaling() {
			neg = NO_NEG;
			frameScale = NO_FRAME;
			descScale = NO_TEXT;
			labelScale = NO_TEXT;
		}

		private Scaling(float neg, double f, float d, float l) {
			this.neg = neg;
			frameScale = f;
			descScale = d;
			labelScale = l;
		}

		public float getNeg() {
			return neg;
		}

		public double getFrameScale() {
			return frameScale;
		}

		public float getDescScale() {
			return descScale;
		}

		public float getLabelScale() {
			return labelScale;
		}

		/**
		 * Updates this scaling record with the most conservative values from
		 * this and scaling.
		 */
		void accumulate(Scaling scaling) {
			// Merges by taking the largest neg and the smallest scale of each kind. The defaults
			// are 0 and MAX_VALUE, so the first accumulate takes the other record's values
			// unchanged.
			neg = Math.max(neg, scaling.neg);
			frameScale = Math.min(frameScale, scaling.frameScale);
			descScale = Math.min(descScale, scaling.descScale);
			labelScale = Math.min(labelScale, scaling.labelScale);
		}

		private static final int NO_NEG = 0;

		private static final double NO_FRAME = Double.MAX_VALUE;

		private static final float NO_TEXT = Float.MAX_VALUE;
	}

	public void setScale(Scaling scaling) {
		playFrame.setFrameScale(scaling.getFrameScale());
		// The description scale is applied only if the description was validated.
		if (description != null && description.isValidated()) {
			description.setConstraintScale(scaling.getDescScale());
		}
		playFrame.setLabelScale(scaling.getLabelScale());
		scaleTextLabels(scaling.getLabelScale());
		playFrame.setNeg(scaling.getNeg());
		recomputeBounds();
	}

	public Scaling getScale() {
		// The description scale reports 1 when there is no description.
		return new Scaling(playFrame.getNeg(), playFrame.getFrameScale(),
				description != null ? description.getConstraintScale() : 1,
				playFrame.getLabelScale());
	}

	@Override
	protected SplitResult<? extends ContentBlock> splitImpl(int height,
			LayoutTemplate template, boolean fitToPage) {
		// Fit to page works on a copy. If the copy cannot be made to fit, the unchanged original
		// is returned whole.
		if (fitToPage) {
			FrameElement trimmed = copy();
			if (trimmed.constrainHeight(height)) {
				return new SplitResult<FrameElement>(trimmed, null);
			} else {
				return new SplitResult<FrameElement>(this, null);
			}
		} else {
			return new SplitResult<FrameElement>(this);
		}
	}

	@Override
	public FrameElement copy() {
		FrameElement record = (FrameElement) super.copy();
		// Copied primitives are new objects, so the cached references are looked up again in the
		// copy.
		record.playFrame = findPlayFrame(record.primitives);
		record.description = findDescription(record.primitives);
		record.textLabels = findTextLabels(record.primitives);
		return record;
	}

	private class FrameDimensions {

		private boolean descStacked;

		private int topHeight;

		private int bottomHeight;

		private Rectangle frameBounds;

		private Rectangle descBounds;

		public FrameDimensions() {
			updateBounds();
			// The description counts as stacked when it is absent or its vertical span does not
			// overlap the frame's.
			if ((descBounds == null)
					|| (descBounds.getMaxY() <= frameBounds.getY())
					|| (frameBounds.getMaxY() <= descBounds.getY())) {
				descStacked = true;
			}
			update();
		}

		public int getTopHeight() {
			return topHeight;
		}

		public int getBottomHeight() {
			return bottomHeight;
		}

		public int getOuterHeight() {
			return topHeight + bottomHeight;
		}

		public boolean isDescStacked() {
			return descStacked;
		}

		public FrameDimensions update() {
			if (descStacked) {
				topHeight = getLabelHeight();
				bottomHeight = getDescriptionHeight();
			} else {
				// Side by side, outer height means the space above the higher top and below the
				// lower bottom of frame and description.
				updateBounds();
				topHeight = Math.min(frameBounds.y, descBounds.y);
				bottomHeight = getHeight()
						- (int) Math.max(frameBounds.getMaxY(),
								descBounds.getMaxY());
			}
			return this;
		}

		/*
		 * Does *not* call recompute bounds.
		 */
		private void updateBounds() {
			frameBounds = primitives.getBoundsOf(playFrame);
			descBounds = primitives.getBoundsOf(description);
		}

		public int getDescriptionExtent() {
			// Measured from topHeight, not from the element top.
			return (int) descBounds.getMaxY() - topHeight;
		}
	}

}
