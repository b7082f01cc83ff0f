package com.wellarel.fastdraw.drawing;

import com.wellarel.fastdraw.court.Court;
import com.wellarel.fastdraw.court.RenderProperties;
import com.wellarel.fastdraw.stencil.PositionStencil;
import com.wellarel.fastdraw.stencil.RouteStencil;
import com.wellarel.fastdraw.stencil.Stencil;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

/**
 * One diagram of a play: the stencils drawn on the play's court, with a label and a description.
 * Frames are equal only to themselves, so a play can find one of several empty frames.
 */
public class Frame
    extends ArrayList<Stencil>
{
    private static final long serialVersionUID = 1L;

    private final Play play;
    private final Court court;
    private String description = "";
    private String customLabel = null;
    private String defaultLabel = "";

    public Frame(Play play, Court court) {
        this.play = play;
        this.court = court;
    }

    public Play getPlay() {
        return play;
    }

    public Court getCourt() {
        return court;
    }

    public String getDescription() {
        return description;
    }

    /** Sets the description (HTML). */
    public void setDescription(String description) {
        // Null is stored as an empty string, so getDescription never returns null.
        this.description = (description == null) ? "" : description;
    }

    /** The label shown: the custom label, or the default one ("Frame 3") when there is none. */
    public String getLabel() {
        return (customLabel != null) ? customLabel : defaultLabel;
    }

    /** The label the user gave, or null. */
    public String getCustomLabel() {
        return customLabel;
    }

    /** Sets the user's label; an empty one restores the default. */
    public void setCustomLabel(String label) {
        // A blank or whitespace-only label counts as empty. A label with text is kept as given,
        // untrimmed.
        customLabel = ((label == null) || (label.trim().length() == 0)) ? null : label;
    }

    public void setDefaultLabel(String label) {
        defaultLabel = label;
    }

    /**
     * Returns the topmost stencil touching the rectangle (court coordinates), players before
     * routes and lines, or null.
     */
    public Stencil getStencilAt(Rectangle2D rect) {
        // Pass 0 looks only at players and pass 1 at every stencil, so a player wins over a route
        // lying on top of it. Each pass scans from the end of the list, where the last-drawn
        // stencil lies.
        for (int pass = 0; pass < 2; pass++) {
            for (int i = size() - 1; i >= 0; i--) {
                Stencil s = get(i);
                if (((pass == 1) || (s instanceof PositionStencil)) && s.intersects(rect, court.getOrientation())) {
                    return s;
                }
            }
        }
        return null;
    }

    /** The routes drawn in this frame. */
    public List<Stencil> getRoutes() {
        List<Stencil> routes = new ArrayList<Stencil>();
        for (Stencil s : this) {
            if (s instanceof RouteStencil) {
                routes.add(s);
            }
        }
        return routes;
    }

    /** Draws the court and then the stencils, players last so routes start under them. */
    public void render(Graphics2D g, RenderProperties props) {
        court.render(g, props);
        for (int pass = 0; pass < 2; pass++) {
            for (Stencil s : this) {
                // Pass 0 draws every stencil except players, and pass 1 draws only players.
                if ((s instanceof PositionStencil) == (pass == 1)) {
                    // Stroke and colour are reset for each stencil so one stencil's settings never
                    // carry over to the next; a null colour draws black.
                    g.setStroke(Stencil.getDefaultStroke());
                    g.setColor((s.getColor() != null) ? s.getColor() : Color.black);
                    s.render(g, props);
                }
            }
        }
    }

    /**
     * Identity replaces the list's element-by-element equality, under which two empty frames would
     * be equal and indexOf or remove on a play could hit the wrong frame.
     */
    @Override
    public boolean equals(Object o) {
        return this == o;
    }

    @Override
    public int hashCode() {
        // Kept consistent with equals. A content hash would also change each time a stencil is
        // added.
        return System.identityHashCode(this);
    }
}
