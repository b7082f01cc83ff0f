package com.wellarel.fastdraw.court;

import com.wellarel.fastdraw.drawing.Frame;

/**
 * Drawing options shared by the renderers of courts and stencils: the frame and court being
 * drawn, the translation and scale (pixels per court unit) and the style flags.
 */
public class RenderProperties {
    public Frame frame;
    public Court court;
    public double xTranslation;
    public double yTranslation;
    /**
     * Pixels per court unit; the default of 1 draws court units one to one as pixels.
     */
    public double scale = 1;
    public boolean fillColorBackground = false;
    public boolean drawLineOfScrimmage = true;
    public boolean drawBallLocation = true;
    public boolean isPaletteIcon = false;
}
