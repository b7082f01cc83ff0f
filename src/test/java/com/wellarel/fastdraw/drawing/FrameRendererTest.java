/*
 * Checks the renderer's size rules on a basketball frame: preferred height from width and border,
 * and height limits that shrink only the court. It also checks that labels read back and that a
 * renderer copied from another draws the same pixels.
 */
package com.wellarel.fastdraw.drawing;

import static org.junit.jupiter.api.Assertions.*;

import com.wellarel.commons.dictionary.Sport;
import com.wellarel.fastdraw.court.Court;
import com.wellarel.fastdraw.court.RenderProperties;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

/** Rules the editor rests on: frame heights and labels. */
class FrameRendererTest {

    /** Basketball half court: 50 ft wide, 47 ft long; 500 px wide without border gives scale 10 */
    FrameRenderer renderer(int border) {
        Court court = Court.forSport(Sport.BASKETBALL);
        FrameRenderer r = new FrameRenderer();
        // The preferred width adds the border on both sides, so the court area stays 500 px.
        r.setBorderWidth(border);
        r.setFrame(new Frame(new Play("p", court), court));
        r.setPreferredWidth(500 + 2 * border);
        return r;
    }

    @Test
    void heightIsCourtPlusPaddingScaledToTheWidthPlusBorders() {
        assertEquals(10, renderer(0).getScale(), 1e-9);
        // 47 ft at scale 10 is 470 px, and 15 px of padding makes 485; a 10 px border on each side
        // makes 485 + 20 = 505.
        assertEquals(485, renderer(0).getPreferredHeight(500));
        assertEquals(505, renderer(10).getPreferredHeight(520));
        // A renderer with no frame still reports a height of 1.
        assertEquals(1, new FrameRenderer().getPreferredHeight(500));
    }

    @Test
    void constrainHeightShrinksOnlyTheCourtWithoutCompounding() {
        FrameRenderer r = renderer(0);
        // More height than needed returns the natural 485, so the scale stays 10 rather than
        // growing.
        assertEquals(485, r.constrainHeight(1000));
        assertEquals(10, r.getConstrainedScale(), 1e-9);
        // At 300 px the court gets 300 - 15 = 285 px, so the scale is 10 × 285 / 470, written as
        // 10 × 28.5 / 47. Asking for 300 again gives the same result, because the scale is worked
        // from the unconstrained one and not from the last result.
        assertEquals(300, r.constrainHeight(300));
        assertEquals(300, r.constrainHeight(300));
        assertEquals(10 * 28.5 / 47, r.getConstrainedScale(), 1e-9);
        // a height below the padding keeps 1% of the court
        assertEquals(19, r.constrainHeight(10));
        assertEquals(0.1, r.getConstrainedScale(), 1e-9);
    }

    /** The renderer drawn on a white 500 x 520 image, its labels above the court on the image */
    static int[] pixels(FrameRenderer r) {
        BufferedImage img = new BufferedImage(500, 520, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.white);
        g.fillRect(0, 0, 500, 520);
        g.setColor(Color.black);
        RenderProperties props = new RenderProperties();
        // Shifting by the negative space used moves what the renderer draws above y 0, the labels,
        // onto the image.
        props.yTranslation = r.getNegativeSpaceUsed();
        r.render(g, props);
        // Returns packed RGB values, 500 to a row, so whole images can be compared.
        return img.getRGB(0, 0, 500, 520, null, 0, 500);
    }

    @Test
    void labelsReadBackAndACopyDrawsLikeItsSource() {
        FrameRenderer r = new FrameRenderer();
        r.setTitle("Title");
        r.setTeamLabel("Team");
        assertEquals("Title", r.getTitle());
        assertEquals("Team", r.getTeamLabel());

        FrameRenderer source = renderer(0), copy = new FrameRenderer();
        source.setOuterTopRight("Right", 10, null, null);
        // The source's height is computed before copy.setFrame(source) takes from it, and the two
        // must then draw identically.
        source.computeHeight();
        copy.setFrame(source);
        assertArrayEquals(pixels(source), pixels(copy));
    }
}
