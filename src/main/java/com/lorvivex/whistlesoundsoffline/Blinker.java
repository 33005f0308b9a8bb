package com.lorvivex.whistlesoundsoffline;

/**
 * Holds a page's periodic tick, which flips the time view's visibility. The pages only create it;
 * nothing starts it.
 */
public class Blinker {
    /**
     * Kept as given; this class never posts or runs it.
     */
    final Runnable tick;

    public Blinker(Runnable tick) {
        this.tick = tick;
    }
}
