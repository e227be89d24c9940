package com.peltatro.anpr.view;

/**
 * Gives the lowest and highest adapter positions bound so far, so a reload can restore the
 * scroll position.
 */
public interface AdapterShownPosAccesor {
    /**
     * Adapter positions; once a row has been bound, the lowest is never above the highest.
     */
    int getMinShownPos();

    int getMaxShownPos();
}
