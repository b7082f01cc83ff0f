package com.wellarel.fastdraw.sport;

import com.wellarel.commons.Commons;
import com.wellarel.commons.dictionary.Sport;

/**
 * Settings of the sport the program runs for.
 */
public class SportModule {
    private final Sport sport;

    private SportModule(Sport sport) {
        this.sport = sport;
    }

    /** The module of the current sport (the one bound in Commons). */
    public static SportModule getCurrent() {
        // Each call makes a new module from the sport bound in Commons at that moment.
        return new SportModule(Commons.getInstance(Sport.class));
    }

    /** Frames per row in the play editor: three for the narrow tennis and volleyball courts. */
    public int getDefaultColumnCount() {
        return ((sport == Sport.TENNIS) || (sport == Sport.VOLLEYBALL)) ? 3 : 2;
    }
}
