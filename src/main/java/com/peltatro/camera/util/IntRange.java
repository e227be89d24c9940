package com.peltatro.camera.util;

/**
 * An inclusive int range, such as one "(min,max)" entry of a camera's fps-range list.
 */
public class IntRange {
    private final int min;
    private final int max;

    /**
     * Values are kept as parsed; min is not checked against max.
     */
    public IntRange(int min, int max) {
        this.min = min;
        this.max = max;
    }

    public int getMin() {
        return min;
    }

    public int getMax() {
        return max;
    }
}
