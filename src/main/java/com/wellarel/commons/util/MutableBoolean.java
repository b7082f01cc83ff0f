package com.wellarel.commons.util;

/**
 * A boolean flag that one thread sets and another reads, such as the cancel flag of a transfer.
 */
public class MutableBoolean {

    /**
     * Volatile, so a value set on one thread is seen by the reading thread without locking.
     */
    private volatile boolean value;

    public boolean isTrue() {
        return value;
    }

    public void set(boolean value) {
        this.value = value;
    }

}
