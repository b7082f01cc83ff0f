package com.wellarel.fastdraw.drawing;

import com.wellarel.commons.datatree.DataTree;
import com.wellarel.fastdraw.court.Court;
import com.wellarel.fastdraw.court.RenderProperties;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

import javax.swing.JComponent;

/**
 * A play: its frames in order, on one court, with its name, notes, team, series, season,
 * category and print data. Plays are equal only to themselves.
 */
public class Play
    extends ArrayList<Frame>
{
    private static final long serialVersionUID = 1L;

    /** Frames of a new play: three rows of two. */
    private static final int NEW_FRAMES = 6;

    /**
     * Plays take their identity from this instance, not from their name; the name is fixed at
     * construction.
     */
    private final String name;
    private final Court court;
    private String notes = "";
    private TextItem team = new TextItem("");
    private TextItem series = new TextItem("");
    private TextItem category = null;
    private Integer season = null;
    private final DataTree playData = new DataTree();
    /**
     * Transient, so a deserialized play starts unmodified and rebuilds its thumbnail on first
     * request.
     */
    private transient boolean modified = false;
    private transient JComponent thumbnail;

    /** A new play of blank frames on the court. */
    public Play(String name, Court court) {
        this.name = name;
        this.court = court;
        for (int i = 0; i < NEW_FRAMES; i++) {
            add(new Frame(this, court));
        }
    }

    public String getName() {
        return name;
    }

    public Court getCourt() {
        return court;
    }

    public String getNotes() {
        return notes;
    }

    public TextItem getTeam() {
        return team;
    }

    public TextItem getSeries() {
        return series;
    }

    /** The category, or null. */
    public TextItem getCategory() {
        return category;
    }

    /** The first year of the season, or null. */
    public Object getSeason() {
        return season;
    }

    public DataTree getPlayData() {
        return playData;
    }

    /** The frames that have something drawn on them, in order. */
    public ArrayList<Frame> getUsedFrames() {
        ArrayList<Frame> used = new ArrayList<Frame>();
        for (Frame f : this) {
            if (!f.isEmpty()) {
                used.add(f);
            }
        }
        return used;
    }

    /** Marks the play changed since it was last saved. */
    public void setModified() {
        modified = true;
    }

    /** A small picture of the play's first used frame (or its first frame). */
    public JComponent getThumbnail() {
        // Built once and cached; every paint looks up the play's frames again, so the picture
        // follows later edits.
        if (thumbnail == null) {
            thumbnail = new JComponent() {
                @Override
                public Dimension getPreferredSize() {
                    // The width is fixed at 96 and the height follows the court's shape: a court
                    // twice as long as it is wide gives 96 x 192.
                    return new Dimension(96, (int) (96 * court.getLength() / court.getWidth()));
                }

                @Override
                protected void paintComponent(Graphics g) {
                    ArrayList<Frame> used = getUsedFrames();
                    // Falls back to the first frame when none is used; with no frames at all, only
                    // the white background is painted.
                    Frame frame = used.isEmpty() ? (isEmpty() ? null : get(0)) : used.get(0);
                    // Draws on a copy so that scale, rotation and translation don't leak into the
                    // caller's Graphics; the copy is disposed at the end.
                    Graphics2D g2 = (Graphics2D) g.create();
                    g2.setColor(Color.white);
                    g2.fillRect(0, 0, getWidth(), getHeight());
                    if (frame != null) {
                        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                        RenderProperties props = new RenderProperties();
                        props.frame = frame;
                        props.court = court;
                        // The tighter of the two ratios is used so that the whole court fits
                        // inside the component.
                        props.scale = Math.min(getWidth() / court.getWidth(), getHeight() / court.getLength());
                        g2.scale(props.scale, props.scale);
                        // the same turn as FrameRenderer for horizontal courts
                        if (court.getOrientation() == Court.Orientation.Horizontal) {
                            g2.rotate(-Math.PI / 2);
                            g2.translate(-court.getLength(), 0);
                        }
                        Rectangle2D.Double visible = court.getVisibleRectangle();
                        // Moves the visible rectangle's corner to the origin, so parts of the
                        // court outside it fall off the edge.
                        g2.translate(-visible.x, -visible.y);
                        frame.render(g2, props);
                    }
                    g2.dispose();
                }
            };
        }
        return thumbnail;
    }

    @Override
    public boolean equals(Object o) {
        // ArrayList equality compares elements, so two plays with equal frames would otherwise
        // count as the same play.
        return this == o;
    }

    @Override
    public int hashCode() {
        // Must agree with identity equals; a list hash would also change as frames are added,
        // which breaks lookups in hash sets and maps.
        return System.identityHashCode(this);
    }
}
