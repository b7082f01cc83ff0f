/*
 * Maps each sport to its fixed list of position labels and makes a round player marker for one
 * label at a given point. forSport picks the labels by sport; the constructor freezes them and
 * derives one marker radius from that sport's court width, which every stencil made by
 * createStencil shares. Labels keep the order given, so an index into getLabels is also the index
 * that createStencil expects.
 */
package com.wellarel.fastdraw.position;

import com.wellarel.commons.dictionary.Sport;
import com.wellarel.fastdraw.court.Court;
import com.wellarel.fastdraw.stencil.PositionStencil;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The player positions of a sport, and the player stencils made from them.
 */
public class Positions
    implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final List<String> labels;
    /** Marker radius in feet: a 40th of the drawn court width. */
    private final double radius;

    private Positions(Sport sport, String... labels) {
        // The list cannot be changed, so callers of getLabels get an UnsupportedOperationException
        // if they try to add or remove a label.
        this.labels = Collections.unmodifiableList(Arrays.asList(labels));
        this.radius = Court.forSport(sport).getWidth() / 40;
    }

    public static Positions forSport(Sport sport) {
        // Switching on a null sport throws NullPointerException before any court is looked up.
        switch (sport) {
            case BASKETBALL:
                return new Positions(sport, "PG", "SG", "SF", "PF", "C");
            case FOOTBALL:
                return new Positions(sport, "QB", "RB", "FB", "X", "Y", "Z", "LT", "LG", "C", "RG", "RT");
            case HOCKEY:
                return new Positions(sport, "C", "LW", "RW", "LD", "RD", "G");
            case FIELDHOCKEY:
                return new Positions(sport, "GK", "LB", "RB", "LH", "CH", "RH", "LW", "LI", "CF", "RI", "RW");
            case SOCCER:
                return new Positions(sport, "GK", "LB", "LCB", "RCB", "RB", "LM", "LCM", "RCM", "RM", "LF", "RF");
            case LACROSSE:
                return new Positions(sport, "G", "D1", "D2", "D3", "M1", "M2", "M3", "A1", "A2", "A3");
            case RUGBY:
                return new Positions(sport, "LP", "HK", "TP", "L4", "L5", "BF", "OF", "N8", "SH", "FH", "LW", "IC", "OC", "RW", "FB");
            case TENNIS:
                return new Positions(sport, "S", "SP", "R", "RP");
            case VOLLEYBALL:
                return new Positions(sport, "S", "OH1", "MB1", "OP", "OH2", "MB2");
            case BASEBALL:
                return new Positions(sport, "P", "C", "1B", "2B", "3B", "SS", "LF", "CF", "RF");
            default:
                // Sports not listed here get no labels, so createStencil throws
                // IndexOutOfBoundsException for any index.
                return new Positions(sport);
        }
    }

    public List<String> getLabels() {
        return labels;
    }

    /** A player marker of the position at the index, centred on (x, y). */
    public PositionStencil createStencil(int index, double x, double y) {
        // The index counts from 0 in label order: for basketball, index 4 gives "C". An index
        // outside the labels throws IndexOutOfBoundsException.
        return new PositionStencil(labels.get(index), x, y, radius);
    }
}
