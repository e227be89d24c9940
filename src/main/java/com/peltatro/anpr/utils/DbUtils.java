package com.peltatro.anpr.utils;

import java.util.Arrays;

/**
 * Helpers for building batched "IN (?,?,...)" selections over a list of selection arguments.
 */
public class DbUtils {

    /**
     * Returns "?,?,..." with one placeholder for each argument from offset on, at most max of them;
     * the count matches the array returned by getSelectionArgsSubset for the same values.
     */
    public static String getSelectedItemsAsQuestionsCommaList(String[] args, int offset, int max) {
        // With 5 args, offset 3 and max 10, count is 2, giving "?,?". An offset at or past the end
        // gives an empty string.
        int count = Math.min(max, args.length - offset);
        StringBuilder builder = new StringBuilder();

        for (int i = 0; i < count; i++) {
            if (i > 0) {
                builder.append(',');
            }
            builder.append('?');
        }

        return builder.toString();
    }

    /**
     * Returns the arguments from offset on, at most max of them.
     */
    public static String[] getSelectionArgsSubset(String[] args, int offset, int max) {
        // An offset past the array length makes copyOfRange throw.
        return Arrays.copyOfRange(args, offset, Math.min(offset + max, args.length));
    }
}
