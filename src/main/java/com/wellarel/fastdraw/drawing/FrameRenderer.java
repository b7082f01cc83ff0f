/*
 * Lays out and draws one court frame with up to ten HTML labels. The title, subtitle and two
 * outer-top labels stack above the court, four inner labels sit just inside its top and bottom
 * edges, and two outer-bottom labels go below it. Layout is done in court units and converted to
 * pixels by getScale, which maps the preferred width, less both borders, onto the court width.
 * computeHeight sets label widths, which lays each label out, and sums the space above and below
 * the court into constrainedHeight; constrainHeight or setConstrainedScale may then shrink the
 * court. render repeats the stacking while drawing, so the title, subtitle and outer labels must
 * already be laid out, by computeHeight or by copying.
 */
package com.wellarel.fastdraw.drawing;

import com.wellarel.commons.print.template.Font;
import com.wellarel.commons.print.template.LayoutTemplate;
import com.wellarel.commons.text.HtmlUtils;
import com.wellarel.commons.text.Renderer;
import com.wellarel.fastdraw.ProgramSettings;
import com.wellarel.fastdraw.SeasonComboBox;
import com.wellarel.fastdraw.court.Court;
import com.wellarel.fastdraw.court.RenderProperties;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.util.prefs.Preferences;

public class FrameRenderer {
    private static final int MIN_POSITIVE_SPACE = 25;
    /**
     * Margin in court units between each inner label and the court's side, top or bottom edge.
     */
    private static final int INNER_LABEL_SPACE = 1;
    /**
     * Starting value of negativeSpaceUsed: the gap in court units between the court's top edge and
     * the lowest label above it.
     */
    private static final float INIT_NEG_SPACE = 0.5F;
    /**
     * Starting value of positiveSpaceUsed: the gap in court units between the court's bottom edge
     * and the outer-bottom labels.
     */
    private static final float INIT_POS_SPACE = 1.0F;

    protected Frame frame;
    /**
     * Pixel border on each side: subtracted twice from the width in getScale and added twice to
     * every computed height.
     */
    protected int borderWidth = 0;
    protected int preferredWidth;
    protected int constrainedHeight;
    /**
     * Fraction of the full court size actually drawn. It is 1 until constrainHeight or
     * setConstrainedScale shrinks it, and computeHeight resets it to 1.
     */
    protected double constrainingScale = 1;
    /**
     * Pixel shift that centres a shrunk court horizontally; render divides it by the scale to get
     * court units.
     */
    protected int courtOffset;
    /**
     * Court-unit extent above the court's top edge (drawn at negative y); recomputed by
     * computeHeight and again by render.
     */
    protected float negativeSpaceUsed;
    /**
     * Court-unit extent from the court's top edge down through the court and the outer-bottom
     * labels.
     */
    protected float positiveSpaceUsed;
    private FrameLabel titleLabel;
    private FrameLabel subtitle;
    private FrameLabel innerTopLeft;
    private FrameLabel innerTopRight;
    private FrameLabel innerBottomLeft;
    private FrameLabel innerBottomRight;
    private FrameLabel outerTopLeft;
    private FrameLabel outerTopRight;
    private FrameLabel outerBottomLeft;
    private FrameLabel outerBottomRight;
    /**
     * Multiplier applied to label text size in FrameLabel.validate; setting it only stores the
     * value, and labels pick it up the next time setWidth lays them out.
     */
    private float labelScale = 1;
    /**
     * Rebuilt on each render: the translation, scale, rotation and visible-rectangle shift used to
     * draw the court, exposed through getCoordinateTransform.
     */
    private AffineTransform coordinateTransform = new AffineTransform();
    private Dimension size = new Dimension();

    public FrameRenderer() {
    }

    public Dimension getSize() {
        return size;
    }

    public void setSize(Dimension size) {
        this.size = size;
    }

    public void setSize(int width, int height) {
        this.size = new Dimension(width, height);
    }

    public int getWidth() {
        return size.width;
    }

    public int getHeight() {
        return size.height;
    }

    public int getBorderWidth() {
        return borderWidth;
    }

    public void setBorderWidth(int borderWidth) {
        this.borderWidth = borderWidth;
    }

    public String getTitle() {
        return titleLabel == null ? null : titleLabel.getText();
    }

    public void setTitle(String title) {
        // 24 is an Integer point size, so the label takes the SansSerif path in
        // FrameLabel.validate.
        setTitle(title, 24, null, null);
    }

    public String getTeamLabel() {
        return subtitle == null ? null : subtitle.getText();
    }

    public void setTeamLabel(String label) {
        setSubtitle(label, 14, null, null);
    }

    /**
     * Set the subtitle for this frame renderer from the play. This depends on
     * several export options, which are retrieved from ProgramSettings.
     */
    public void setTeamLabel(Play play) {
        final Preferences preferences = ProgramSettings.getPreferences();
        // Only the team name is on by default; every other part must be enabled in the
        // preferences.
        boolean useSeason = preferences.getBoolean("export.season", false),
                useTeamName = preferences.getBoolean("export.teamName", true),
                useSeriesName = preferences.getBoolean("export.seriesName", false),
                useNotes = preferences.getBoolean("export.playNotes", false),
                useCategory = preferences.getBoolean("export.category", false);
        // Enabled parts are joined with " - " only after non-empty text: team "Lions" plus
        // category "Press" gives "Lions - Press". Notes get a separator only when both the text so
        // far and the notes are non-empty, so empty notes add nothing.
        StringBuffer labelText = new StringBuffer();
        if (useSeason)
            labelText.append(SeasonComboBox.getLabel(play.getSeason()));
        if (useTeamName)
            labelText.append(labelText.length() > 0 ? " - " : "").append(
                    play.getTeam().getText());
        if (useCategory && play.getCategory() != null) {
            labelText.append(labelText.length() > 0 ? " - " : "").append(
                    play.getCategory().getText());
        }
        if (useSeriesName)
            labelText.append(labelText.length() > 0 ? " - " : "").append(
                    play.getSeries().getText());
        if (useNotes)
            labelText.append(labelText.length() > 0 && play.getNotes().length() > 0 ? " - "
                    : "").append(play.getNotes());
        // An empty result clears the subtitle, because setSubtitle drops HTML that has no content.
        setTeamLabel(labelText.toString());
    }

    public Frame getFrame() {
        return frame;
    }

    public void setFrame(Frame frame) {
        this.frame = frame;
        setDescription(frame);
    }

    public void setFrame(FrameRenderer renderer) {
        // This runs first because it replaces outerBottomLeft and recomputes heights from this
        // frame; the copies below then overwrite those results with the other renderer's labels
        // and layout values.
        setFrame(renderer.frame);
        titleLabel = renderer.titleLabel == null ? null : new FrameLabel(renderer.titleLabel);
        subtitle = renderer.subtitle == null ? null : new FrameLabel(renderer.subtitle);
        innerTopLeft = renderer.innerTopLeft == null ? null : new FrameLabel(renderer.innerTopLeft);
        innerTopRight = renderer.innerTopRight == null ? null : new FrameLabel(renderer.innerTopRight);
        innerBottomLeft = renderer.innerBottomLeft == null ? null : new FrameLabel(renderer.innerBottomLeft);
        innerBottomRight = renderer.innerBottomRight == null ? null : new FrameLabel(renderer.innerBottomRight);
        outerTopLeft = renderer.outerTopLeft == null ? null : new FrameLabel(renderer.outerTopLeft);
        outerTopRight = renderer.outerTopRight == null ? null : new FrameLabel(renderer.outerTopRight);
        outerBottomLeft = renderer.outerBottomLeft == null ? null : new FrameLabel(renderer.outerBottomLeft);
        outerBottomRight = renderer.outerBottomRight == null ? null : new FrameLabel(renderer.outerBottomRight);
        negativeSpaceUsed = renderer.negativeSpaceUsed;
        positiveSpaceUsed = renderer.positiveSpaceUsed;
        preferredWidth = renderer.preferredWidth;
        constrainedHeight = renderer.constrainedHeight;
        constrainingScale = renderer.constrainingScale;
        courtOffset = renderer.courtOffset;
        labelScale = renderer.labelScale;
        // getPreferredSize recomputes only when the copied constrainedHeight is 0, so a
        // constrained layout copied from the other renderer is kept.
        setSize(renderer.getPreferredSize());
    }

    public void setDescription(Frame frame) {
        try {
            // A null frame throws before the label is touched. If the frame's court is missing,
            // computeHeight throws after the new label has been stored, leaving the heights stale.
            setOuterBottomLeft(frame.getDescription(), 10, null, null);
            computeHeight();
        } catch (NullPointerException e) {
            // Purposely ignore
        }
    }

    public void setAlternateDescription() {
        // The placeholder description is installed only when there is no bottom-left text, so a
        // real description is never replaced.
        if (outerBottomLeft == null) {
            setOuterBottomLeft(
                    "<html>\n"
                            + "  <head>\n"
                            + "    \n"
                            + "  </head>\n"
                            + "  <body>\n"
                            + "    <p style=\"margin-top: 0in; margin-right: 0in; margin-left: 0in; margin-bottom: 0in\">\n"
                            + "      Double-click here to edit\n"
                            + "    </p>\n"
                            + "    <p style=\"margin-top: 0in; margin-right: 0in; margin-left: 0in; margin-bottom: 0in\">\n"
                            + "      Frame Description\n"
                            + "    </p>\n"
                            + "  </body>\n"
                            + "</html>", 10, null, null);
            computeHeight();
        }
    }

    public void setInnerBottomLeft(String html, Object font, Color color, LayoutTemplate template) {
        // Null HTML or HTML with no content clears the slot, so render and computeHeight skip it.
        // Each setter fixes the alignment for its position: left, right, or center for the title
        // and subtitle.
        if (html == null || !HtmlUtils.hasContent(html))
            innerBottomLeft = null;
        else
            innerBottomLeft = new FrameLabel(html, font, color, "left", template);
    }

    public void setInnerBottomRight(String html, Object font, Color color, LayoutTemplate template) {
        if (html == null || !HtmlUtils.hasContent(html))
            innerBottomRight = null;
        else
            innerBottomRight = new FrameLabel(html, font, color, "right", template);
    }

    public void setInnerTopLeft(String html, Object font, Color color, LayoutTemplate template) {
        if (html == null || !HtmlUtils.hasContent(html))
            innerTopLeft = null;
        else
            innerTopLeft = new FrameLabel(html, font, color, "left", template);
    }

    public void setInnerTopRight(String html, Object font, Color color, LayoutTemplate template) {
        if (html == null || !HtmlUtils.hasContent(html))
            innerTopRight = null;
        else
            innerTopRight = new FrameLabel(html, font, color, "right", template);
    }

    public void setOuterBottomLeft(String html, Object font, Color color, LayoutTemplate template) {
        if (html == null || !HtmlUtils.hasContent(html))
            outerBottomLeft = null;
        else
            outerBottomLeft = new FrameLabel(html, font, color, "left", template);
    }

    public void setOuterBottomRight(String html, Object font, Color color, LayoutTemplate template) {
        if (html == null || !HtmlUtils.hasContent(html))
            outerBottomRight = null;
        else
            outerBottomRight = new FrameLabel(html, font, color, "right", template);
    }

    public void setOuterTopLeft(String html, Object font, Color color, LayoutTemplate template) {
        if (html == null || !HtmlUtils.hasContent(html))
            outerTopLeft = null;
        else
            outerTopLeft = new FrameLabel(html, font, color, "left", template);
    }

    public void setOuterTopRight(String html, Object font, Color color, LayoutTemplate template) {
        if (html == null || !HtmlUtils.hasContent(html))
            outerTopRight = null;
        else
            outerTopRight = new FrameLabel(html, font, color, "right", template);
    }

    public void setSubtitle(String html, Object font, Color color, LayoutTemplate template) {
        if (html == null || !HtmlUtils.hasContent(html))
            subtitle = null;
        else
            subtitle = new FrameLabel(html, font, color, "center", template);
    }

    public void setTitle(String html, Object font, Color color, LayoutTemplate template) {
        if (html == null || !HtmlUtils.hasContent(html))
            titleLabel = null;
        else
            titleLabel = new FrameLabel(html, font, color, "center", template);
    }

    public float getLabelScale() {
        return labelScale;
    }

    public void setLabelScale(float labelScale) {
        this.labelScale = labelScale;
    }

    /**
     * Pixels per court unit. For example, a preferred width of 500, a border of 0 and a court
     * width of 50 give 10. It returns 1 when there is no frame.
     */
    public double getScale() {
        if (frame == null)
            return 1;
        return (preferredWidth - 2 * borderWidth) / frame.getCourt().getWidth();
    }

    public void render(Graphics2D g, RenderProperties options) {
        // Space used by the labels above the court
        negativeSpaceUsed = INIT_NEG_SPACE;

        // Space used by the court and the labels below it
        positiveSpaceUsed = INIT_POS_SPACE;
        if (frame == null)
            return;
        options.frame = frame;
        options.court = frame.getCourt();
        // The transform is rebuilt from identity, so repeated renders do not compound
        // translations.
        coordinateTransform.setToIdentity();
        coordinateTransform.translate(options.xTranslation, options.yTranslation);
        options.scale = getScale();
        coordinateTransform.scale(options.scale, options.scale);
        g.transform(coordinateTransform);
        final float pageWidth = (float) frame.getCourt().getWidth();

        // Negative space above the court
        if (outerTopLeft != null) {
            // Both outer-top labels sit just above the court, 0.5 units above its top edge, and
            // only the taller one counts toward the space used. For example, heights 3 and 5 give
            // negativeSpaceUsed 5.5.
            if (outerTopRight != null) {
                negativeSpaceUsed += Math.max(outerTopLeft.getHeight(), outerTopRight
                        .getHeight());
                outerTopRight.draw(g, pageWidth - outerTopRight.getWidth(),
                        -(outerTopRight.getHeight() + INIT_NEG_SPACE));
            } else
                negativeSpaceUsed += outerTopLeft.getHeight();
            outerTopLeft.draw(g, 0, -(outerTopLeft.getHeight() + INIT_NEG_SPACE));
        } else if (outerTopRight != null) {
            negativeSpaceUsed += outerTopRight.getHeight();
            outerTopRight.draw(g, pageWidth - outerTopRight.getWidth(),
                    -(outerTopRight.getHeight() + INIT_NEG_SPACE));
        }
        // The subtitle is placed directly above the outer-top row, and the title above the
        // subtitle. With a subtitle of height 2 after the example above, it is drawn at y = -7.5.
        if (subtitle != null) {
            negativeSpaceUsed += subtitle.getHeight();
            subtitle.draw(g, 0, -negativeSpaceUsed);
        }
        if (titleLabel != null) {
            negativeSpaceUsed += titleLabel.getHeight();
            titleLabel.draw(g, 0, -negativeSpaceUsed);
        }

        // The clip is copied into an Area and restored after the court is drawn, so anything the
        // court drawing does to the clip does not affect the labels.
        Shape clipShape = g.getClip();
        if (clipShape != null) {
            clipShape = new Area(clipShape);
        }
        final AffineTransform transform = new AffineTransform(g.getTransform());
        // The court alone is shifted by courtOffset and shrunk by constrainingScale; restoring the
        // saved transform later puts the labels back in unconstrained court units.
        g.translate(courtOffset / options.scale, 0);
        g.scale(constrainingScale, constrainingScale);
        // Rotating by -90 degrees and then shifting by -length sends court point (x, y) to (y,
        // length - x). This turns a horizontal court upright inside the frame.
        if (options.court.getOrientation() == Court.Orientation.Horizontal) {
            g.rotate(-Math.PI / 2);
            g.translate(-options.court.getLength(), 0);
            coordinateTransform.rotate(-Math.PI / 2);
            coordinateTransform.translate(-options.court.getLength(), 0);
        }

        // The shift makes the court's visible rectangle start at the frame origin.
        final Rectangle2D.Double visibleRect = frame.getCourt().getVisibleRectangle();
        g.translate(-visibleRect.x, -visibleRect.y);
        coordinateTransform.translate(-visibleRect.x, -visibleRect.y);

        frame.render(g, options);

        g.setTransform(transform);
        g.setClip(clipShape);
        // Only the shrunk court length is added, so the inner-bottom and outer-bottom labels
        // follow a constrained court upward.
        positiveSpaceUsed += frame.getCourt().getLength() * constrainingScale;

        // Inside the court (at the top)
        if (innerTopLeft != null) {
            if (innerTopRight != null) {
                // Two labels in a row each get half the width less the margin; a single label gets
                // the full width less both margins. Setting the width re-lays out the label on
                // every render.
                innerTopLeft.setWidth(pageWidth / 2 - INNER_LABEL_SPACE);
                innerTopRight.setWidth(pageWidth / 2 - INNER_LABEL_SPACE);
            } else
                innerTopLeft.setWidth(pageWidth - 2 * INNER_LABEL_SPACE);
            innerTopLeft.draw(g, INNER_LABEL_SPACE, INNER_LABEL_SPACE);
        }
        if (innerTopRight != null) {
            if (innerTopLeft == null) {
                innerTopRight.setWidth(pageWidth - 2 * INNER_LABEL_SPACE);
            }

            innerTopRight.draw(g, pageWidth - INNER_LABEL_SPACE - innerTopRight.getWidth(),
                    INNER_LABEL_SPACE);
        }

        // Inside the court (near the bottom)
        if (innerBottomLeft != null) {
            if (innerBottomRight != null) {
                innerBottomLeft.setWidth(pageWidth / 2 - INNER_LABEL_SPACE);
                innerBottomRight.setWidth(pageWidth / 2 - INNER_LABEL_SPACE);
            } else
                innerBottomLeft.setWidth(pageWidth - 2 * INNER_LABEL_SPACE);
            // The label's bottom edge ends up one margin inside the court's bottom edge. For
            // example, with court length 94, height 4 and positiveSpaceUsed 95, it is drawn at y =
            // 89 and ends at 93.
            float bottom = positiveSpaceUsed;
            innerBottomLeft.draw(g, INNER_LABEL_SPACE, bottom
                    - innerBottomLeft.getHeight() - INNER_LABEL_SPACE - INNER_LABEL_SPACE);
        }
        if (innerBottomRight != null) {
            if (innerBottomLeft == null) {
                innerBottomRight.setWidth(pageWidth - 2 * INNER_LABEL_SPACE);
            }
            float bottom = positiveSpaceUsed;
            innerBottomRight.draw(g, pageWidth - INNER_LABEL_SPACE
                    - innerBottomRight.getWidth(), bottom
                    - innerBottomRight.getHeight() - INNER_LABEL_SPACE - INNER_LABEL_SPACE);
        }

        // Positive space below the court
        if (outerBottomLeft != null) {
            // Outer-bottom labels start one unit below the court, and only the taller one is added
            // to positiveSpaceUsed.
            outerBottomLeft.draw(g, 0, positiveSpaceUsed);
        }
        if (outerBottomRight != null) {
            outerBottomRight.draw(g, pageWidth - outerBottomRight.getWidth(), positiveSpaceUsed);
        }
        if (outerBottomLeft != null) {
            if (outerBottomRight != null) {
                positiveSpaceUsed += Math.max(outerBottomLeft.getHeight(),
                        outerBottomRight.getHeight());
            } else
                positiveSpaceUsed += outerBottomLeft.getHeight();
        } else if (outerBottomRight != null) {
            positiveSpaceUsed += outerBottomRight.getHeight();
        }
    }

    public void setPreferredWidth(int width) {
        preferredWidth = width;
        // Zeroing constrainedHeight marks the cached height as stale for getPreferredHeight.
        constrainedHeight = 0;
    }

    public int getPreferredHeight(int width) {
        if (frame == null)
            return 1;
        // The cached height is reused while the width is unchanged; a new width or a zeroed height
        // forces a full recompute.
        if (constrainedHeight == 0 || width != preferredWidth) {
            setPreferredWidth(width);
            computeHeight();
        }
        return constrainedHeight;
    }

    /**
     * This mirrors render's stacking but uses the full court length. It also sets every outer
     * label's width, which creates the label renderers that render and getHeight rely on; a frame
     * is required.
     */
    public void computeHeight() {
        negativeSpaceUsed = INIT_NEG_SPACE;
        positiveSpaceUsed = INIT_POS_SPACE;
        final float pageWidth = (float) frame.getCourt().getWidth();
        if (titleLabel != null) {
            titleLabel.setWidth(pageWidth);
            negativeSpaceUsed += titleLabel.getHeight();
        }
        if (subtitle != null) {
            subtitle.setWidth(pageWidth);
            negativeSpaceUsed += subtitle.getHeight();
        }
        if (outerTopLeft != null) {
            if (outerTopRight != null) {
                outerTopLeft.setWidth(pageWidth / 2);
                outerTopRight.setWidth(pageWidth / 2);
                negativeSpaceUsed += Math.max(outerTopLeft.getHeight(), outerTopRight
                        .getHeight());
            } else {
                outerTopLeft.setWidth(pageWidth);
                negativeSpaceUsed += outerTopLeft.getHeight();
            }
        } else if (outerTopRight != null) {
            outerTopRight.setWidth(pageWidth);
            negativeSpaceUsed += outerTopRight.getHeight();
        }
        positiveSpaceUsed += frame.getCourt().getLength();
        if (outerBottomLeft != null) {
            if (outerBottomRight != null) {
                outerBottomLeft.setWidth(pageWidth / 2);
                outerBottomRight.setWidth(pageWidth / 2);
                positiveSpaceUsed += Math.max(outerBottomLeft.getHeight(), outerBottomRight
                        .getHeight());
            } else {
                outerBottomLeft.setWidth(pageWidth);
                positiveSpaceUsed += outerBottomLeft.getHeight();
            }
        } else if (outerBottomRight != null) {
            outerBottomRight.setWidth(pageWidth);
            positiveSpaceUsed += outerBottomRight.getHeight();
        }
        // For example, title 3 plus subtitle 2 gives negative space 5.5, and court 94 plus a
        // bottom label of 4 gives positive space 99. At scale 10 with border 0, that is (int)
        // 1045.0 = 1045 pixels.
        constrainedHeight = (int) ((negativeSpaceUsed + positiveSpaceUsed) * getScale()
                + 2 * borderWidth);
        // Any earlier shrink is discarded, so each constraining call starts from the full-size
        // layout.
        constrainingScale = 1;
        courtOffset = 0;
    }

    public Dimension getPreferredSize() {
        return new Dimension(preferredWidth, getPreferredHeight(preferredWidth));
    }

    /**
     * Returns the unconstrained height when it already fits in the requested height; otherwise it
     * shrinks only the court, keeping every label at full size.
     */
    public int constrainHeight(int height) {
        int width = preferredWidth;
        computeHeight();
        if (height < constrainedHeight) {
            final double usedSpace = frame.getCourt().getLength();
            // Court units left for the court after the labels and the bottom gap. With height 800,
            // scale 10, negative space 5.5 and 5 non-court positive units, that is 80 - 5.5 - 5 =
            // 69.5, giving a scale of about 0.739 for a court length of 94.
            final double availableSpace = height / getScale() - negativeSpaceUsed
                    - (positiveSpaceUsed - usedSpace);
            // The factor never drops below 0.01, even when the labels alone exceed the requested
            // height.
            if (availableSpace < usedSpace * .01) {
                constrainingScale = .01;
            } else {
                constrainingScale = availableSpace / usedSpace;
            }
            // Continuing the example, 94 * 0.261 ≈ 24.5 units are removed, leaving 74.5, so the
            // total of 80 units becomes 800 pixels.
            positiveSpaceUsed -= usedSpace * (1 - constrainingScale);
            // Half the pixel width freed by shrinking centres the court. For example, width 500 at
            // 0.5 gives an offset of 125.
            courtOffset += (int) (width * (1 - constrainingScale) / 2);
            constrainedHeight = (int) ((positiveSpaceUsed + negativeSpaceUsed) * getScale())
                    + 2 * borderWidth;
        }
        return constrainedHeight;
    }

    public double getConstrainedScale() {
        return getScale() * constrainingScale;
    }

    /**
     * Takes an absolute pixels-per-unit scale. When the court is already shrunk, the layout is
     * recomputed first so that positiveSpaceUsed and courtOffset start from their full-size
     * values; at a factor of 1 they are assumed to be unconstrained already.
     */
    public void setConstrainedScale(double scale) {
        assert scale <= getScale();
        if (constrainingScale != 1)
            computeHeight();
        // For example, scale 5 against getScale 10 gives 0.5, which removes 47 units of a 94-unit
        // court and shifts a 500-pixel frame by 125.
        constrainingScale = scale / getScale();
        positiveSpaceUsed -= frame.getCourt().getLength() * (1 - constrainingScale);
        courtOffset += (int) (preferredWidth * (1 - constrainingScale) / 2);
        constrainedHeight = (int) ((positiveSpaceUsed + negativeSpaceUsed) * getScale())
                + 2 * borderWidth;
    }

    public int getConstrainedHeight() {
        return constrainedHeight;
    }

    public float getNegativeSpaceUsed() {
        // Converts court units to pixels; the border is not included.
        return negativeSpaceUsed * (float) getScale();
    }

    public float getPositiveSpaceUsed() {
        return positiveSpaceUsed * (float) getScale();
    }

    public AffineTransform getCoordinateTransform() {
        return coordinateTransform;
    }

    /**
     * Holds one label's HTML and style; its renderer exists only after validate, so getHeight and
     * draw need a prior setWidth or a copied renderer.
     */
    private class FrameLabel {
        String html;
        float width;
        Renderer renderer;
        String align;
        Object font;
        LayoutTemplate template;
        Color color;

        public FrameLabel(final String html, final Object font, Color color, final String align,
                          final LayoutTemplate template) {
            this.html = html;
            this.font = font;
            this.align = align;
            this.template = template;
            this.color = color;
            // Null colour means black.
            if (color == null)
                this.color = Color.black;
        }

        public FrameLabel(final FrameLabel label) {
            this.html = label.html;
            this.font = label.font;
            this.align = label.align;
            this.template = label.template;
            this.color = label.color;
            this.width = label.width;
            // Copying the laid-out renderer lets a copied label report height and draw without
            // running validate again.
            if (label.renderer != null)
                renderer = label.renderer.copy();
        }

        /**
         * Builds a fresh renderer at the current scale and lays it out at the stored width. The
         * font must be a template Font or an Integer point size.
         */
        public void validate() {
            if (font instanceof Font) {
                double scale;
                // For a scalable font, court width 50 with page width 500 and preferred width 500
                // gives 1.09 * 50 / (500 * 1) = 0.109. A preferred width of 2000 doubles the
                // square root, which halves this to 0.0545.
                if (((Font) font).scalable) {
                    scale = 1.09 * (frame.getCourt().getWidth() / (template.pagewidth
                            .intValue() * Math.sqrt((1.0 * preferredWidth / template.pagewidth
                            .intValue())))) * labelScale;
                } else {
                    // This is the inverse of getScale, so multiplied by the scale render applies
                    // to the graphics, it leaves only labelScale.
                    scale = 1 / getScale() * labelScale;
                }
                renderer = new Renderer(scale);
                renderer.setFont((Font) font, template);
            } else {
                // The zero-width case skips getScale, which would be zero here.
                if (preferredWidth == 0)
                    renderer = new Renderer();
                else
                    renderer = new Renderer(1. / getScale()
                            * labelScale
                            * (Toolkit.getDefaultToolkit().getScreenResolution() / 72.0));
                // The integer is a point size; screen resolution divided by 72 converts it from
                // points to screen pixels.
                renderer.setRegular(new java.awt.Font("SansSerif", java.awt.Font.PLAIN, ((Integer) font)
                        .intValue()));
            }
            renderer.setHtml(html);
            renderer.setAlignment(align);
            renderer.setWidth(width);
            // Laying out with an unbounded height makes getHeight report the full text height.
            renderer.layout(Integer.MAX_VALUE);
        }

        public Color getColor() {
            return color;
        }

        public void setColor(Color color) {
            this.color = color;
        }

        public float getWidth() {
            return width;
        }

        public String getText() {
            return html;
        }

        /**
         * Every width change re-validates, so widths set in computeHeight and render always
         * rebuild the renderer.
         */
        public void setWidth(float width) {
            this.width = width;
            validate();
        }

        public float getHeight() {
            return renderer.getHeight();
        }

        /**
         * The graphics colour is restored afterwards, so label colours do not affect later
         * drawing.
         */
        public void draw(Graphics2D g, float x, float y) {
            Color origColor = g.getColor();
            g.setColor(color);
            renderer.draw(g, x, y);
            g.setColor(origColor);
        }
    }
}
