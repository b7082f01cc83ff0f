package com.wellarel.commons.print.template;

import com.wellarel.commons.util.CancelledException;

import java.awt.Graphics2D;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * A positioned element of a page layout. x and y are relative to the parent. A primitive is laid
 * out once for a width (validate), can be copied, shrunk to a height (constrainHeight) and split
 * at a height into the part that stays on the page and the part that goes to the next.
 * <p>
 * top is the space above the primitive when its set stacks it below the previous one; null means
 * the primitive stays where it is put (template "y" attribute, or setY by code).
 */
public abstract class Primitive {
  /** Field marker: copy() leaves this field at its initial value. */
  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.FIELD)
  public @interface NoCopy {
  }

  /** Field marker: state of a laid-out primitive; copy() takes it only from a validated one. */
  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.FIELD)
  public @interface CopyValidated {
  }

  /**
   * Result of a split: part1 stays above the split line, part2 goes to the next page; either may
   * be null.
   */
  public static class SplitResult<T extends Primitive> {
    private final T part1;

    private final T part2;

    /** An element that cannot be split: it goes whole to the next page. */
    public SplitResult(final T whole) {
      // part1 is null: nothing stays above the line.
      this(null, whole);
    }

    public SplitResult(final T part1, final T part2) {
      this.part1 = part1;
      this.part2 = part2;
    }

    public T getPart1() {
      return part1;
    }

    public T getPart2() {
      return part2;
    }
  }

  protected int x;

  protected int y;

  public int width;

  public int height;

  /**
   * Null leaves y as the template or code set it; a value makes the parent stack this primitive.
   */
  protected Integer top = null;

  /** Width and height given by the template; null = computed. */
  protected Integer fixedWidth;

  protected Integer fixedHeight;

  private boolean validated;

  public int getX() {
    return x;
  }

  public void setX(final int x) {
    this.x = x;
  }

  public int getY() {
    return y;
  }

  public void setY(final int y) {
    this.y = y;
  }

  public int getHeight() {
    return height;
  }

  public void setHeight(final int height) {
    this.height = height;
  }

  public int getMaxY() {
    // The bottom edge in the parent's coordinates.
    return y + height;
  }

  public boolean isValidated() {
    return validated;
  }

  public void setValidated(final boolean validated) {
    this.validated = validated;
  }

  /**
   * Lays the primitive out for the width, resolving its text through the resolver. Done once: a
   * validated primitive keeps its layout.
   */
  public void validate(final LayoutTemplate template, final Resolver resolver, final int width) throws CancelledException {
    // A validated primitive ignores later widths. Clear the flag with setValidated(false) to lay
    // it out again.
    if (validated) return;
    // A template width overrides the width offered by the parent.
    validateImpl(template, resolver, fixedWidth != null ? fixedWidth.intValue() : width);
    // A fixed height is applied after the layout and overrides whatever validateImpl computed.
    if (fixedHeight != null) height = fixedHeight.intValue();
    // The flag is set only after validateImpl returns, so a CancelledException leaves the
    // primitive unvalidated for another try.
    validated = true;
  }

  protected void validateImpl(final LayoutTemplate template, final Resolver resolver, final int width) throws CancelledException {
    this.width = width;
  }

  /**
   * Shrinks the primitive to at most toHeight if it can; returns whether it fits now.
   */
  public boolean constrainHeight(final int toHeight) {
    return getHeight() <= toHeight;
  }

  /**
   * Splits at sy, given in the parent's coordinates like y. The parts are new objects.
   *
   * @param allowScaling the primitive may be shrunk to stay whole above sy.
   */
  public SplitResult<? extends Primitive> split(final int sy, final LayoutTemplate template, final boolean allowScaling) {
    return splitImpl(sy, template, allowScaling);
  }

  /**
   * A plain primitive is not cut: it stays, moves whole, or with allowScaling is shrunk to fit.
   */
  protected SplitResult<? extends Primitive> splitImpl(final int sy, final LayoutTemplate template, final boolean allowScaling) {
    // Every branch returns copies, so the primitive being split is never changed.
    if (getMaxY() <= sy) return new SplitResult<Primitive>(copy(), null);
    // Shrinking is tried only for a primitive that starts above the line.
    if (allowScaling && y < sy) {
      final Primitive shrunk = copy();
      // When the shrunk copy still does not fit, it is dropped and the original moves whole.
      if (shrunk.constrainHeight(sy - y)) return new SplitResult<Primitive>(shrunk, null);
    }
    return new SplitResult<Primitive>(copy());
  }

  public abstract void render(Graphics2D g, LayoutTemplate template);

  /**
   * A new primitive of the same class: Primitive values and lists of them are copied in turn,
   * other values are shared. Fields marked NoCopy keep their initial value; fields marked
   * CopyValidated are taken only when this primitive is validated.
   */
  public Primitive copy() {
    return copy(true);
  }

  Primitive copy(final boolean deep) {
    try {
      // copy() needs a no-argument constructor in every subclass. setAccessible lets it be
      // private.
      final Constructor<? extends Primitive> constructor = getClass().getDeclaredConstructor();
      constructor.setAccessible(true);
      final Primitive copy = constructor.newInstance();
      // The walk goes up the class chain because getDeclaredFields returns only each class's own
      // fields, private ones included.
      for (Class<?> c = getClass(); c != Object.class; c = c.getSuperclass()) {
        for (final Field field : c.getDeclaredFields()) {
          if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) continue;
          if (field.isAnnotationPresent(NoCopy.class)) continue;
          // The validated flag itself has no marker and is copied, so a copy of a validated
          // primitive is validated too.
          if (field.isAnnotationPresent(CopyValidated.class) && !validated) continue;
          field.setAccessible(true);
          final Object value = field.get(this);
          // A list is copied into a new ArrayList only when the field can hold one. Any other list
          // is shared with the original.
          if (value instanceof List<?> && field.getType().isAssignableFrom(ArrayList.class)) {
            final List<Object> list = new ArrayList<Object>();
            for (final Object item : (List<?>) value) {
              // With deep false the list is new, but its items are the same objects as in the
              // original.
              list.add(deep && item instanceof Primitive ? ((Primitive) item).copy() : item);
            }
            field.set(copy, list);
          }
          else {
            // Nested primitives are always copied deeply, whatever deep says for this level.
            field.set(copy, deep && value instanceof Primitive ? ((Primitive) value).copy() : value);
          }
        }
      }
      return copy;
    }
    catch (final ReflectiveOperationException e) {
      throw new IllegalStateException("Cannot copy " + getClass().getName(), e);
    }
  }
}
