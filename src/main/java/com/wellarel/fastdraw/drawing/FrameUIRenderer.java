/*
 * Shows one play frame as a Swing component, passing layout, labels and drawing to a wrapped
 * FrameRenderer and adding only the screen painting around it. Each paint draws into an off-screen
 * image that is kept between paints: a white background, then an optional drag handle, then an
 * optional gradient focus border, then the frame and an overlay, and the image is then copied to
 * the screen. The three protected hooks all return false here, so subclasses decide when the
 * handle and border appear and when frame drawing is skipped during a drag. Before drawing, paint
 * writes offsets into the current play editor's shared render properties.
 */
package com.wellarel.fastdraw.drawing;

import com.wellarel.commons.print.template.LayoutTemplate;
import com.wellarel.commons.ui.Rendering;
import com.wellarel.commons.ui.layout.JTitledPanel;
import com.wellarel.fastdraw.FastDrawGUI;
import com.wellarel.fastdraw.court.RenderProperties;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;

/**
 * Provides a view of a frame
 */
public class FrameUIRenderer
   extends JComponent
{
   private FrameRenderer renderer = new FrameRenderer();

   /**
    * Off-screen image reused across paints; it is set to null whenever the component's size may
    * change so that the next paint creates it again at the current width and height.
    */
   private Image doubleBuffer = null;

   /**
    * Drops the buffer on every resize, because an image sized for the old bounds would leave parts
    * of the component unpainted or cut off.
    */
   ComponentAdapter componentAdapter = new ComponentAdapter()
   {
      public void componentResized(ComponentEvent e)
      {
         doubleBuffer = null;
      }
   };

   private static final int GRAD_WIDTH = 8;

   /**
    * One rectangle shared by all instances; paint resets its bounds before each use.
    */
   private static Rectangle2D focusRectangle = new Rectangle2D.Double();
   private static BasicStroke[] gradStrokes = new BasicStroke[GRAD_WIDTH + 1];
   private static Color[] gradColors = new Color[GRAD_WIDTH + 1];

   /**
    * Fills only the even indices 8, 6, 4 and 2, so the odd slots and slot 0 stay null. The white
    * weight is (8 - i) / 7: width 8 gets pure dark blue, and width 2 gets 6/7 white and 1/7 blue.
    */
   static
   {
      for (int i = GRAD_WIDTH; i >= 2; i -= 2)
      {
         float fraction = (float) (GRAD_WIDTH - i) / (GRAD_WIDTH - 1);
         gradColors[i] = getMixedColor(Color.WHITE, fraction, JTitledPanel.darkBlue, 1f - fraction);
         gradStrokes[i] = new BasicStroke(i, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
      }
   }

   /**
    * Blends two colours by weighting each RGBA component and adding them, with alpha in the fourth
    * slot. The weights used here always add up to 1, so every component stays in the 0 to 1 range
    * that the Color constructor accepts.
    */
   private static Color getMixedColor(Color a, float ca, Color b, float cb)
   {
      float[] acomp = a.getComponents(null);
      float[] bcomp = b.getComponents(null);
      for (int i = 0; i < acomp.length; i++)
         acomp[i] = acomp[i] * ca + bcomp[i] * cb;
      return new Color(acomp[0], acomp[1], acomp[2], acomp[3]);
   }

   public FrameUIRenderer()
   {
      addComponentListener(componentAdapter); // Make sure our buffered rendering is kosher
   }

   /**
    * Hooks for subclasses; because each one returns false, a plain renderer paints only the
    * background and the frame.
    */
   protected boolean isFocusRectanglePainted()
   {
      return false;
   }

   protected boolean isDragHandlePainted()
   {
      return false;
   }

   protected boolean isBeingDragged()
   {
      return false;
   }

   /**
    * The hit area is the 32 by 15 pixel corner at the top left, which covers the handle lines
    * drawn in paint (x 6 to 30, y 6 to 12).
    */
   protected boolean isPointInDragHandle(Point point)
   {
      return point.x < 32 && point.y < 15;
   }

   public void paint(Graphics g)
   {
      if (doubleBuffer == null)
         doubleBuffer = createImage(getWidth(), getHeight());

      Graphics2D g2 = (Graphics2D) doubleBuffer.getGraphics();
      g2.setRenderingHints(Rendering.fractionalRenderingHints);

      g2.setColor(Color.white);
      g2.fillRect(0, 0, getWidth(), getHeight());

      if (isDragHandlePainted())
      {
         g2.setColor(gradColors[4]);
         // Draws four grip lines at y = 6, 8, 10 and 12, in the mid-blend colour from slot 4.
         for (int i = 1; i < 8; i += 2)
            g2.drawLine(6, 5 + i, 30, 5 + i);
      }

      if (isFocusRectanglePainted())
      {
         focusRectangle.setRect(0, 0, getWidth() - 1, getHeight() - 1);
         // Strokes are drawn from widest to narrowest, so each lighter, thinner stroke covers the
         // middle of the previous one and leaves bands of colour along the edge.
         for (int i = GRAD_WIDTH; i >= 2; i -= 2)
         {
            g2.setColor(gradColors[i]);
            g2.setStroke(gradStrokes[i]);
            g2.draw(focusRectangle);
         }
      }

      // The renderer reads these offsets from the shared properties, so they must be set before
      // render: x is the border, and y is the border plus the space the renderer reports as
      // negative.
      FastDrawGUI.currentPlayEditor().renderProps.xTranslation = (renderer.getBorderWidth());
      FastDrawGUI.currentPlayEditor().renderProps.yTranslation = (renderer.getBorderWidth()
         + renderer.getNegativeSpaceUsed());

      g2.setColor(Color.black);
      if (!isBeingDragged())
      {
         render(g2, FastDrawGUI.currentPlayEditor().renderProps);
         // The overlay is drawn in the renderer's coordinate system; the old transform is put back
         // afterwards so that nothing drawn later on this graphics object is shifted.
         AffineTransform saveTransform = g2.getTransform();
         g2.setTransform(renderer.getCoordinateTransform());
         renderOverlay(g2, FastDrawGUI.currentPlayEditor().renderProps);
         g2.setTransform(saveTransform);
      }

      g2.dispose();
      g.drawImage(doubleBuffer, 0, 0, null);
   }

   public void renderOverlay(Graphics2D g2, RenderProperties props)
   {
   }

   /**
    * Maps points from frame coordinates to component pixels with the same transform the overlay
    * uses; inverseTransform goes back from pixels, for example a mouse point, and throws if the
    * transform cannot be inverted.
    */
   public Point2D transform(Point2D inPt, Point2D outPt)
   {
      return renderer.getCoordinateTransform().transform(inPt, outPt);
   }

   public Point2D inverseTransform(Point2D inPt, Point2D outPt) throws NoninvertibleTransformException
   {
      return renderer.getCoordinateTransform().inverseTransform(inPt, outPt);
   }

   public void computeHeight()
   {
      renderer.computeHeight();
   }

   public int getBorderWidth()
   {
      return renderer.getBorderWidth();
   }

   public Frame getFrame()
   {
      return renderer.getFrame();
   }

   public float getNegativeSpaceUsed()
   {
      return renderer.getNegativeSpaceUsed();
   }

   public Dimension getPreferredSize()
   {
      return renderer.getPreferredSize();
   }

   public double getScale()
   {
      return renderer.getScale();
   }

   public String getTitle()
   {
      return renderer.getTitle();
   }

   public void render(Graphics2D g2, RenderProperties props)
   {
      renderer.render(g2, props);
   }

   public void setAlternateDescription()
   {
      renderer.setAlternateDescription();
   }

   public void setBorderWidth(int border)
   {
      renderer.setBorderWidth(border);
   }

   public void setDescription(Frame frame)
   {
      renderer.setDescription(frame);
   }

   public void setFrame(Frame frame)
   {
      renderer.setFrame(frame);
      // A new frame can change the rendered size, so the buffer is dropped.
      doubleBuffer = null;
   }

   public void setInnerBottomLeft(String s, Object v, Color c, LayoutTemplate t)
   {
      renderer.setInnerBottomLeft(s, v, c, t);
   }

   public void setInnerBottomRight(String s, Object v, Color c, LayoutTemplate t)
   {
      renderer.setInnerBottomRight(s, v, c, t);
   }

   public void setInnerTopLeft(String s, Object v, Color c, LayoutTemplate t)
   {
      renderer.setInnerTopLeft(s, v, c, t);
   }

   public void setInnerTopRight(String s, Object v, Color c, LayoutTemplate t)
   {
      renderer.setInnerTopRight(s, v, c, t);
   }

   public void setOuterBottomLeft(String s, Object v, Color c, LayoutTemplate t)
   {
      renderer.setOuterBottomLeft(s, v, c, t);
   }

   public void setOuterBottomRight(String s, Object v, Color c, LayoutTemplate t)
   {
      renderer.setOuterBottomRight(s, v, c, t);
   }

   public void setOuterTopLeft(String s, Object v, Color c, LayoutTemplate t)
   {
      renderer.setOuterTopLeft(s, v, c, t);
   }

   public void setOuterTopRight(String s, Object v, Color c, LayoutTemplate t)
   {
      renderer.setOuterTopRight(s, v, c, t);
   }

   public void setPreferredWidth(int width)
   {
      renderer.setPreferredWidth(width);
      doubleBuffer = null;
   }

   public void setTitle(String s, Object v, Color c, LayoutTemplate t)
   {
      renderer.setTitle(s, v, c, t);
   }

   public void setTitle(String title)
   {
      renderer.setTitle(title);
   }

}
