package com.wellarel.commons.ui;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Shared sets of rendering hints, and a push/pop of the hints of a Graphics.
 */
public class Rendering {
  /** Antialiased shapes and text, for screen drawing. */
  public static final RenderingHints normalRenderingHints = new RenderingHints(null);

  /** As normal, with fractional text metrics so text keeps its proportions at any zoom. */
  public static final RenderingHints fractionalRenderingHints = new RenderingHints(null);

  /** Quality hints for paper, PDF and images. */
  public static final RenderingHints printingRenderingHints = new RenderingHints(null);

  static {
    normalRenderingHints.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    normalRenderingHints.put(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    // Each set builds on the one before: printing includes fractional, which includes normal.
    fractionalRenderingHints.putAll(normalRenderingHints);
    fractionalRenderingHints.put(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
    printingRenderingHints.putAll(fractionalRenderingHints);
    printingRenderingHints.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
    printingRenderingHints.put(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
    printingRenderingHints.put(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
  }

  /**
   * Weak keys, so a Graphics dropped without its matching pop does not stay in the map.
   */
  private static final Map<Graphics, Deque<RenderingHints>> saved = new WeakHashMap<Graphics, Deque<RenderingHints>>();

  /**
   * Saves the current hints of g and applies the given ones on top.
   */
  public static synchronized void push(final Graphics g, final RenderingHints hints) {
    // g must be a Graphics2D, or the cast throws ClassCastException.
    final Graphics2D g2 = (Graphics2D) g;
    Deque<RenderingHints> stack = saved.get(g);
    if (stack == null) {
      stack = new ArrayDeque<RenderingHints>();
      saved.put(g, stack);
    }
    // A clone is saved, so later changes to g's hints do not alter the saved set.
    stack.push((RenderingHints) g2.getRenderingHints().clone());
    // Added on top: hints not in the given set keep their current values.
    g2.addRenderingHints(hints);
  }

  /**
   * Restores the hints saved by the matching push.
   */
  public static synchronized void pop(final Graphics g) {
    final Deque<RenderingHints> stack = saved.get(g);
    // A pop without a matching push does nothing.
    if (stack == null || stack.isEmpty()) return;
    ((Graphics2D) g).setRenderingHints(stack.pop());
    // An empty stack is removed, so the map holds only graphics with pending pops.
    if (stack.isEmpty()) saved.remove(g);
  }
}
