/*
 * Arranges one frame view per frame of the current play in a centred grid and keeps the play-wide
 * state those views share: the edit mode, the zoom, the restore manager and the hover component.
 * Views are taken in order from a cache that only grows, so changing plays reuses the existing
 * components. In editable mode the cache holds FrameEditor instances; otherwise it holds plain
 * renderers with a 2 pixel border. Zooming sets each cached view's preferred width from the screen
 * resolution and the column count. A red drag marker and a hover component that moves from view to
 * view are painted or placed on top of the frame views.
 */
package com.wellarel.fastdraw.drawing;

import com.wellarel.commons.Commons;
import com.wellarel.commons.dictionary.ProductLevel;
import com.wellarel.commons.dictionary.Sport;
import com.wellarel.commons.license.License;
import com.wellarel.commons.ui.layout.CenteredGridLayout;
import com.wellarel.fastdraw.Project;
import com.wellarel.fastdraw.drawing.undo.RestoreManager;
import com.wellarel.fastdraw.sport.SportModule;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

public class PlayComponent
   extends javax.swing.JComponent
{


   /**
    * Name of the property fired when the edit mode changes
    */
   public static final String EDIT_MODE = "EditMode";

   private Play currentPlay;
   /**
    * Fixed at construction; it decides which view type the cache creates and whether play changes
    * move focus.
    */
   private final boolean editable;

   public static enum EditMode
   {
      FAST_ADD,
      FAST_MOTION,
      GENERAL;

      /**
       * Steps one constant forward or back, wrapping at either end; adding 3 keeps the dividend
       * non-negative. For example, FAST_ADD (0) stepped back gives (0 - 1 + 3) % 3 = 2, which is
       * GENERAL.
       */
      public EditMode cycle(boolean negative)
      {
         return EditMode.values()[(ordinal() + (negative ? -1 : 1) + 3) % 3];
      }
   }

   private PlayEditor playEditor;
   private int zoom = 100;
   private List<FrameUIRenderer> frameRendererCache = new ArrayList<FrameUIRenderer>();
   private RestoreManager restoreManager = new RestoreManager();
   private EditMode mode = EditMode.GENERAL;

   public PlayComponent(PlayEditor playEditor)
   {
      this(playEditor, true);
   }

   public PlayComponent(PlayEditor playEditor, boolean editable)
   {
      this.playEditor = playEditor;
      this.editable = editable;
      setLayout(new CenteredGridLayout(3, 2, 1, 1));
      setAutoscrolls(true);
   }

   /**
    * Only adds views, never removes them, so views beyond the current play's size stay cached for
    * later plays. Each new view also gets the hover listener if a hover component is already set.
    */
   private void ensureFrameComponentCache(int requiredSize)
   {
      if (editable)
         while (frameRendererCache.size() < requiredSize)
         {
            FrameEditor frameRenderer = new FrameEditor(this);
            frameRendererCache.add(frameRenderer);
            addHover(frameRenderer);
         }
      else
         while (frameRendererCache.size() < requiredSize)
         {
            FrameUIRenderer renderer = new FrameUIRenderer();
            renderer.setBorderWidth(2);
            frameRendererCache.add(renderer);
            addHover(renderer);
         }
   }

   /**
    * Blocks outside callers from adding children; the class adds its frame views itself through
    * super.addImpl.
    */
   protected void addImpl(Component comp, Object constraints, int index)
   {
      throw new UnsupportedOperationException("");
   }

   protected void paintComponent(Graphics g)
   {
      g.setColor(Color.white);
      g.fillRect(0, 0, getWidth(), getHeight());
   }

   public EditMode getMode()
   {
      return mode;
   }

   /**
    * Fires EDIT_MODE only when the value actually changes.
    */
   public void setMode(EditMode mode)
   {
      if (mode != this.mode)
      {
         EditMode old = this.mode;
         this.mode = mode;
         firePropertyChange(EDIT_MODE, old, mode);
      }
   }

   public Play getCurrentPlay()
   {
      return currentPlay;
   }

   /**
    * The mode reset and the restore manager are updated only for a different play, but the views
    * are always refreshed. In editable mode, with a play and a visible component, a new play
    * selects its first frame and picks a mode for it, and focus always goes back to the current
    * editor.
    */
   public void setCurrentPlay(Play play)
   {
      boolean playChanged = play != currentPlay;
      currentPlay = play;

      if (playChanged)
      {
         setMode(EditMode.GENERAL);
         restoreManager.playSelected(play);
      }

      updateFrameComponents();

      if (editable && play != null && isShowing())
      {
         if (playChanged)
         {
            Frame frame = play.get(0);
            FrameEditor.setCurrent(frame);
            autoModeForFrame(frame);
         }
         FrameEditor.getCurrent().requestFocus();
      }
   }

   /**
    * Always resets to GENERAL first, so at most one of the fast modes is chosen after it. Fast add
    * needs an empty frame, and fast motion needs a frame with no routes; both also need an
    * ADVANCED licence and a visible component.
    */
   public void autoModeForFrame(Frame frame)
   {
      setMode(EditMode.GENERAL);
      if (License.getInstance().isAtLeastProductLevel(ProductLevel.ADVANCED) && isShowing())
      {
         FastAddSource fastAdd = Commons.getInstance(FastAddSource.class);
         if (frame.isEmpty() && fastAdd.isFastAddEnabled())
            setMode(EditMode.FAST_ADD);
         else if (frame.getRoutes().isEmpty()
            && getPlayEditor().getFastMotionPanel().getHandler().isFastMotionEnabled())
         {
            setMode(EditMode.FAST_MOTION);
         }
      }
   }

   // Moves to the next mode (the previous one with shift held), skipping fast add when the frame can't use it
   public void cycleMode(Frame frame, KeyEvent event)
   {
      EditMode newMode = getMode().cycle(event.isShiftDown());

      if (newMode == EditMode.FAST_ADD)
      {
         FastAddSource fastAdd = Commons.getInstance(FastAddSource.class);
         // Skips a fast-add step once in the same direction; for example, GENERAL stepped forward
         // lands on FAST_MOTION instead.
         if (!fastAdd.canFastAdd(frame))
            newMode = newMode.cycle(event.isShiftDown());
      }

      setMode(newMode);
   }

   public RestoreManager getRestoreManager()
   {
      return restoreManager;
   }

   public void setRestoreManager(RestoreManager restoreManager)
   {
      this.restoreManager = restoreManager;
   }

   public PlayEditor getPlayEditor()
   {
      return playEditor;
   }

   public void updateFrameComponents()
   {
      removeAll();

      if (currentPlay == null)
      {
         revalidate();
         return;
      }

      int viewSize = currentPlay.size();
      ensureFrameComponentCache(viewSize);

      int columns = SportModule.getCurrent().getDefaultColumnCount();
      // Ceiling division: 7 frames in 3 columns gives 2 + 1 = 3 rows.
      int rows = viewSize / columns + (viewSize % columns == 0 ? 0 : 1);
      setLayout(new CenteredGridLayout(rows, columns, 1, 1));

      for (int i = 0; i < viewSize; i++)
      {
         final Frame frame = currentPlay.get(i);
         frame.setDefaultLabel("Frame " + (i + 1));
         FrameUIRenderer renderer = frameRendererCache.get(i);
         // Goes straight to the superclass, past the overridden addImpl that rejects outside adds.
         super.addImpl(renderer, null, -1);
         renderer.setFrame(frame);
         renderer.invalidate();
      }
      // Re-applies the current zoom so that newly shown views get the preferred width.
      setZoom(getZoom());
      repaint();
   }

   /**
    * Throws away every cached view and creates new ones, then moves focus to the new view for the
    * frame that had it. The cast requires editable mode, because only then does the cache hold
    * FrameEditors.
    */
   public void rebuildFrameComponents()
   {
      Frame focusFrame = FrameEditor.getCurrent().getFrame();

      removeAll();
      frameRendererCache.clear();
      updateFrameComponents();

      FrameEditor r = (FrameEditor) getRendererFor(focusFrame);

      FrameEditor.setCurrent(r);
      r.requestFocusInWindow();
   }

   public FrameUIRenderer getRendererFor(Frame frame)
   {
      for (Component c : getComponents())
      {
         if (c instanceof FrameUIRenderer && ((FrameUIRenderer) c).getFrame() == frame)
            return (FrameUIRenderer) c;
      }
      return null;
   }

   /**
    * Uses the first view's scale, or 5 when there are no views or the first one is not a
    * FrameEditor.
    */
   public double getScale()
   {
      try
      {
         return ((FrameEditor) getComponent(0)).getScale();
      }
      catch (Exception ignored)
      {
      }
      return 5;
   }

   public int getZoom()
   {
      return zoom;
   }

   public void setZoom(int zoom)
   {
      this.zoom = zoom;

      // For example, 96 dpi and 3 columns give 96 * 8.5 / 3 = 272, and zoom 150 turns that into
      // 408 pixels. The width is applied to every cached view, including views that are not shown.
      double frameWidth = (getPreferredFrameWidth() * this.zoom) / 100;

      for (FrameUIRenderer child : frameRendererCache)
         child.setPreferredWidth((int) frameWidth);

      Dimension size = getPreferredSize();
      setSize(size.width, size.height);

      revalidate();
      Container parent = getParent();
      if (parent != null)
         parent.validate();
   }

   private double getPreferredFrameWidth()
   {
      // The base width is the screen resolution times 8.5, shared out among the default columns.
      // For sports other than basketball it is scaled by the ratio of visible court width to full
      // court width. Any failure, such as no current play, leaves the unscaled value.
      double result = Toolkit.getDefaultToolkit().getScreenResolution() * 8.5
         / SportModule.getCurrent().getDefaultColumnCount();
      try
      {
         if (Project.getCurrent().getSport() != Sport.BASKETBALL)
            result = result * currentPlay.getCourt().getVisibleRectangle().width
               / currentPlay.getCourt().getFullCourtRectangle().width;
      }
      catch (Exception ignored)
      {
      }
      return result;
   }

   public void zoomToFit(Dimension size)
   {
      if (getComponentCount() == 0)
         return;

      FrameUIRenderer frameRenderer = (FrameUIRenderer) getComponent(0);
      frameRenderer.setPreferredWidth((int) getPreferredFrameWidth());
      Dimension pref = frameRenderer.getPreferredSize();

      // Measures the first view at 100 percent and uses the tighter of the two axis ratios, times
      // 98, to leave a small margin. For example, 800x600 available for a 400x400 view gives
      // min(2, 1.5) * 98 = 147.
      int z = (int) (Math.min(size.getWidth() / pref.getWidth(), size.getHeight() / pref.getHeight()) * 98);
      setZoom(z);

      if (FrameEditor.getCurrent() != null)
         scrollRectToVisible(FrameEditor.getCurrent().getBounds());
   }

   public static final Insets insets = new Insets(0, 0, 0, 0);

   public Insets getInsets()
   {
      return insets;
   }

   JComponent dragHighlight = null;
   boolean highlightLeftSide;

   public void setDragHighlight(JComponent dragHighlight, boolean leftSide)
   {
      this.dragHighlight = dragHighlight;
      this.highlightLeftSide = leftSide;
      if (dragHighlight != null)
         scrollRectToVisible(dragHighlight.getBounds());
   }

   protected void paintChildren(Graphics g)
   {
      super.paintChildren(g);
      if (dragHighlight != null)
      {
         g.setColor(Color.red);
         Rectangle r = dragHighlight.getBounds();
         // Draws a 6 pixel red bar across the left edge (x - 4 to x + 2) or the right edge (maxX -
         // 3 to maxX + 3); it is painted after the children so it appears on top of them.
         if (highlightLeftSide)
            g.fillRect(r.x - 4, r.y, 6, r.height);
         else
            g.fillRect((int) r.getMaxX() - 3, r.y, 6, r.height);
      }
   }

   /**
    * Stores the hover component and attaches the enter listener to every cached view; views
    * created later get it through ensureFrameComponentCache.
    */
   public void addHover(JComponent hover)
   {
      this.hover = hover;
      for (FrameUIRenderer r : frameRendererCache)
         addHover(r);
   }

   JComponent hover;
   Frame hoverFrame;

   private void addHover(final FrameUIRenderer frameRenderer)
   {
      if (hover != null)
         frameRenderer.addMouseListener(new MouseAdapter()
         {
            public void mouseEntered(MouseEvent e)
            {
               // If the hover has no parent yet, the exception from the null parent is caught, so
               // it is still added below. The listener does nothing when the hover is already in
               // this view, and mouseExited is empty, so the hover stays where it is until another
               // view is entered.
               try
               {
                  Container hp = hover.getParent();
                  if (hp == frameRenderer)
                     return;
                  hp.remove(hover);
                  hp.repaint();
               }
               catch (Exception ignored)
               {
               }
               hoverFrame = frameRenderer.getFrame();
               frameRenderer.add(hover, -1);
               hover.setSize(hover.getPreferredSize());
               hover.setLocation(0, 0);
               frameRenderer.validate();
               hover.repaint();
            }

            public void mouseExited(MouseEvent e)
            {
            }
         });
   }

   public Frame getHoverFrame()
   {
      return hoverFrame;
   }

}
