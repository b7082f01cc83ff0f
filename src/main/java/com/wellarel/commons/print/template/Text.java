package com.wellarel.commons.print.template;

import com.wellarel.commons.text.Renderer;
import com.wellarel.commons.util.CancelledException;

import java.awt.Graphics2D;

/**
 * A block of template HTML whose ${...} variables are filled in by the Resolver when it is laid
 * out. Its font size is the template font times fontScale times the constraint scale, an extra
 * shrink used to fit a height.
 */
public class Text extends Primitive {
  /**
   * Key of the text; only read through getId.
   */
  protected String id;

  protected String html;

  protected Font font;

  protected String align = "left";

  public float fontScale = 1;

  private float constraintScale = 1;

  @CopyValidated
  private String resolved;

  @CopyValidated
  private int droppedLines;

  /** Height the text was cut down to; null = none. */
  @CopyValidated
  private Integer limit;

  @NoCopy
  private Renderer renderer;

  /** The template of the last layout, for laying out again. */
  private LayoutTemplate template;

  public Text() {
  }

  public String getId() {
    return id;
  }

  public float getConstraintScale() {
    return constraintScale;
  }

  /** Sets the extra shrink factor; a laid-out text is laid out again at once. */
  public void setConstraintScale(final float constraintScale) {
    this.constraintScale = constraintScale;
    // Before the first layout (resolved is null) the scale is only stored and takes effect at
    // validation.
    if (resolved != null) relayout(null);
  }

  /** Drops the given number of lines from the end. */
  public void truncate(final int lines) {
    // Dropped lines add up across calls, and the count survives a later validation.
    droppedLines += lines;
    if (resolved != null) relayout(null);
  }

  @Override
  protected void validateImpl(final LayoutTemplate template, final Resolver resolver, final int width) throws CancelledException {
    this.width = width;
    resolved = resolver.resolve(html);
    relayout(template);
  }

  private void relayout(final LayoutTemplate layoutTemplate) {
    // A null template keeps the one from the last layout, so relayouts from setters use the same
    // fonts.
    if (layoutTemplate != null) template = layoutTemplate;
    renderer = new Renderer(fontScale * constraintScale);
    if (font != null) renderer.setFont(font, template);
    renderer.setHtml(resolved);
    renderer.setAlignment(align);
    renderer.setWidth(width);
    // Height cap: first a limit from setHeight or constrainHeight, then fixedHeight, otherwise
    // unbounded.
    renderer.layout(limit != null ? limit.intValue() : fixedHeight != null ? fixedHeight.intValue() : Integer.MAX_VALUE);
    if (droppedLines > 0) renderer.truncate(droppedLines);
    // Rounded up so the box is never shorter than the text, e.g. 12.2 becomes 13.
    height = (int) Math.ceil(renderer.getHeight());
  }

  /** A smaller height shows only the whole lines that fit. */
  @Override
  public void setHeight(final int height) {
    super.setHeight(height);
    // Kept so that later relayouts, from setConstraintScale or truncate, keep the same cut.
    limit = Integer.valueOf(height);
    if (renderer != null) renderer.layout(height);
  }

  /** Keeps the lines that fit in the height. */
  @Override
  public boolean constrainHeight(final int toHeight) {
    // Already fits: nothing is laid out again and no limit is set.
    if (getHeight() <= toHeight) return true;
    // Without a layout there is nothing to shrink.
    if (renderer == null) return false;
    limit = Integer.valueOf(toHeight);
    renderer.layout(toHeight);
    height = (int) Math.ceil(renderer.getHeight());
    // False when the whole lines kept, rounded up, still exceed toHeight.
    return getHeight() <= toHeight;
  }

  @Override
  public Text copy() {
    final Text copy = (Text) super.copy();
    // The renderer is not copied by super.copy; the copy gets its own only once this text is
    // validated.
    if (renderer != null && isValidated()) copy.renderer = renderer.copy();
    return copy;
  }

  @Override
  public void render(final Graphics2D g, final LayoutTemplate template) {
    // A text never laid out draws nothing.
    if (renderer != null) renderer.draw(g, x, y);
  }
}
