/*
 * Shows a borderless startup window sized to a splash image and centred on the screen. At
 * construction it captures the whole screen; paint redraws that capture behind the image so any
 * see-through areas of the image show the desktop. Over the image it writes the sport description,
 * the license level and a column of version, license, server and expiry lines, each on its own
 * line, with spacing based on the font's ascent.
 */
package com.wellarel.fastdraw.util;

import com.wellarel.CommonsBuildVersion;
import com.wellarel.FastDrawBuildVersion;
import com.wellarel.commons.Commons;
import com.wellarel.commons.dictionary.Sport;
import com.wellarel.commons.license.License;
import com.wellarel.commons.license.LicenseManager;
import com.wellarel.commons.ui.Rendering;
import com.wellarel.commons.util.Resources;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;

import javax.swing.JWindow;

public class SplashScreen extends JWindow
{
  Image  image = Resources.createImage("images/fastdrawsplash.png");
  Image  background;

  public static final String VERSION = "4.0.10";
  
  public SplashScreen()
  {
    super(new Frame());

    setSize(image.getWidth(null), image.getHeight(null));
    Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
    setLocation((d.width - getWidth())/2, (d.height - getHeight())/2);
    
    // Asks the look and feel not to draw a shadow around the window.
    getRootPane().putClientProperty("Window.shadow", Boolean.FALSE);
    
    try
    {
      // If the capture fails, the exception is swallowed and background stays null.
      background = new Robot().createScreenCapture(new Rectangle(0, 0, d.width, d.height));
    }
    catch (Exception e) {}
  }

  @Override
  public void paint(Graphics g)
  {
    Rendering.push(g, Rendering.normalRenderingHints);

    // Drawing at the negated window position lines the capture up with the screen; a window at
    // (660, 340) draws the capture from (-660, -340).
    g.drawImage(background, -getLocation().x, -getLocation().y, null);
    g.drawImage(image, 0, 0, null);
    
    g.setColor(Color.white);
    g.setFont(g.getFont().deriveFont(Font.PLAIN, 43.0f));
    String description = Commons.getInstance(Sport.class).getDescription();
    g.drawString(description, 325, 231);
    
    // The license level starts 20 pixels past the end of the description text, on the same
    // baseline.
    int x = 325 + 20 + g.getFontMetrics().stringWidth(description);
    
    g.setFont(g.getFont().deriveFont(Font.BOLD, 14.0f));
    g.drawString(License.getInstance().getLevelStringIncludeExpired().toUpperCase(), x, 231);
    
    g.setFont(g.getFont().deriveFont(Font.BOLD, 10.0f));
    int fontHeight = g.getFontMetrics().getMaxAscent();
    
    int y = 260;
    int x2 = 116;
    
    g.drawString("VERSION " + VERSION 
                   + "   Build [" + CommonsBuildVersion.getVersion() + "] [" + FastDrawBuildVersion.getVersion() + "]", 
                 x2, y += fontHeight);
    
    g.drawString("Licensed to: " + License.getInstance().getName() + " (" + License.getInstance().getOrganization() + ")",
                 x2, y += fontHeight + fontHeight);
    
    g.drawString("Support Level: " + License.getInstance().getSupportLevel().getName(), x2, y += fontHeight);
    
    // Shows only the first and last five characters of the code, which must be at least five
    // characters long or substring throws.
    g.drawString("Activation Code: " + License.getInstance().getCode().substring(0, 5) + "..." +  License.getInstance().getCode().substring(License.getInstance().getCode().length() - 5),
                 x2, y += fontHeight);
    
    g.drawString("Computer: " + License.getInstance().getComputer(), x2, y += fontHeight);

    g.drawString("FM Server: " + LicenseManager.getInstance().getServerName(), x2, y += fontHeight);

    if (License.getInstance().getExpiration() != null)
      g.drawString("Expires on: " + License.getInstance().getExpirationString(), x2, y += fontHeight);

    g.drawString("\u00A9 2007-2011 Acme Example Corp. All Rights Reserved", x2, y += fontHeight + fontHeight);
    
    // Restores the rendering state saved by the matching push at the start of paint.
    Rendering.pop(g);
  }
}
