package com.peltatro.camera.util;

import java.util.ArrayList;

/**
 * Parsers for the list values of camera parameters, such as "640x480,1280x720" or the fps
 * ranges "(15000,30000),(30000,30000)".
 */
public class ArrayStringSplitter {

    /**
     * Splits on the delimiter and trims each entry; empty entries are dropped.
     */
    public static ArrayList<String> splitToStrings(String value, String delimiter) {
        ArrayList<String> res = new ArrayList<>();
        // A null value gives an empty list.
        if (value == null) return res;
        // The delimiter is quoted so characters such as "|" or "." match literally instead of as a
        // regex.
        for (String part : value.split(java.util.regex.Pattern.quote(delimiter))) {
            String s = part.trim();
            if (!s.isEmpty()) res.add(s);
        }
        return res;
    }

    /**
     * Parses "WxH" entries; entries that are not sizes are skipped.
     */
    public static ArrayList<CamSize> splitToCamSize(String value, String delimiter) {
        ArrayList<CamSize> res = new ArrayList<>();
        for (String s : splitToStrings(value, delimiter)) {
            CamSize size = SizeUtils.parseResolutionString(s);
            if (size != null) res.add(size);
        }
        return res;
    }

    /**
     * Parses "(min,max)" entries. The delimiter separates the entries, so it is only honoured
     * outside the parentheses; malformed entries are skipped.
     */
    public static ArrayList<IntRange> splitToIntRanges(String value, String delimiter) {
        ArrayList<IntRange> res = new ArrayList<>();
        if (value == null) return res;
        int depth = 0;
        int start = 0;
        // The loop runs one step past the end to flush the last entry. For example, in
        // "(15000,30000),(30000,30000)" with "," the only split is at index 13, because the commas
        // inside the parentheses are at depth 1.
        for (int i = 0; i <= value.length(); i++) {
            boolean end = i == value.length();
            if (!end) {
                char c = value.charAt(i);
                if (c == '(') depth++;
                else if (c == ')') depth--;
            }
            // With unbalanced parentheses the depth stays non-zero, so the rest of the text
            // becomes a single entry.
            if (end || (depth == 0 && value.startsWith(delimiter, i))) {
                IntRange range = parseRange(value.substring(start, i));
                if (range != null) res.add(range);
                if (!end) {
                    // This skips the remaining characters of a delimiter longer than one
                    // character, and the next entry starts right after it.
                    i += delimiter.length() - 1;
                    start = i + 1;
                }
            }
        }
        return res;
    }

    private static IntRange parseRange(String entry) {
        String s = entry.trim();
        // The parentheses are optional, so "15000,30000" parses too.
        if (s.startsWith("(") && s.endsWith(")")) {
            s = s.substring(1, s.length() - 1);
        }
        String[] parts = s.split(",");
        // Only entries with exactly two numbers are accepted.
        if (parts.length != 2) return null;
        try {
            return new IntRange(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
