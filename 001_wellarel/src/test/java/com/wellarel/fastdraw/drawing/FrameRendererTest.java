package com.wellarel.fastdraw.drawing;

import static org.junit.jupiter.api.Assertions.*;

import com.wellarel.commons.dictionary.Sport;
import com.wellarel.fastdraw.court.Court;

import org.junit.jupiter.api.Test;

/** Rules the editor rests on: frame heights. */
class FrameRendererTest {

    /** Basketball half court: 50 ft wide, 47 ft long; 500 px wide without border gives scale 10 */
    FrameRenderer renderer(int border) {
        Court court = Court.forSport(Sport.BASKETBALL);
        FrameRenderer r = new FrameRenderer();
        r.setBorderWidth(border);
        r.setFrame(new Frame(new Play("p", court), court));
        r.setPreferredWidth(500 + 2 * border);
        return r;
    }

    @Test
    void heightIsCourtPlusPaddingScaledToTheWidthPlusBorders() {
        assertEquals(10, renderer(0).getScale(), 1e-9);
        assertEquals(485, renderer(0).getPreferredHeight(500));
        assertEquals(505, renderer(10).getPreferredHeight(520));
        assertEquals(1, new FrameRenderer().getPreferredHeight(500));
    }

    @Test
    void constrainHeightShrinksOnlyTheCourtWithoutCompounding() {
        FrameRenderer r = renderer(0);
        assertEquals(485, r.constrainHeight(1000));
        assertEquals(10, r.getConstrainedScale(), 1e-9);
        assertEquals(300, r.constrainHeight(300));
        assertEquals(300, r.constrainHeight(300));
        assertEquals(10 * 28.5 / 47, r.getConstrainedScale(), 1e-9);
        // a height below the padding keeps 1% of the court
        assertEquals(19, r.constrainHeight(10));
        assertEquals(0.1, r.getConstrainedScale(), 1e-9);
    }
}
