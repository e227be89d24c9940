package com.peltatro.camera.util;

/**
 * Choices among camera sizes.
 */
public class SizeUtils {

    /**
     * Returns the size with the largest area, or null for an empty or null array.
     */
    public static CamSize getMax(CamSize[] sizes) {
        CamSize best = null;
        if (sizes == null) return null;
        for (CamSize s : sizes) {
            // An earlier size keeps its place on equal area, because getBiggestByArea only
            // switches to a strictly bigger one.
            best = getBiggestByArea(best, s);
        }
        return best;
    }

    /**
     * Returns the size whose width is closest to the given one; on a tie the first one.
     */
    public static CamSize getClosestByWidth(CamSize[] sizes, int width) {
        CamSize best = null;
        if (sizes == null) return null;
        for (CamSize s : sizes) {
            // The strict comparison keeps the first size on a tie. For example, with widths 640
            // and 800 and a target of 720, both are 80 away and 640 is kept.
            if (best == null || Math.abs(s.getWidth() - width) < Math.abs(best.getWidth() - width)) {
                best = s;
            }
        }
        return best;
    }

    /**
     * Returns the size whose height is closest to the given one; on a tie the first one.
     */
    public static CamSize getClosestByHeight(CamSize[] sizes, int height) {
        CamSize best = null;
        if (sizes == null) return null;
        for (CamSize s : sizes) {
            if (best == null || Math.abs(s.getHeight() - height) < Math.abs(best.getHeight() - height)) {
                best = s;
            }
        }
        return best;
    }

    /**
     * Returns the bigger of the two by area; a null one loses.
     */
    public static CamSize getBiggestByArea(CamSize a, CamSize b) {
        if (a == null) return b;
        if (b == null) return a;
        // The long product avoids int overflow: 65536 * 65536 would wrap to 0 as an int.
        long areaA = (long) a.getWidth() * a.getHeight();
        long areaB = (long) b.getWidth() * b.getHeight();
        return areaB > areaA ? b : a;
    }

    /**
     * Parses "WIDTHxHEIGHT" (for example "1280x720"); null if the text is not of that form.
     */
    public static CamSize parseResolutionString(String resolution) {
        if (resolution == null) return null;
        // Lowercasing lets "1280X720" parse too. Text with no "x", or with more than one, does not
        // split into two parts and gives null.
        String[] parts = resolution.trim().toLowerCase().split("x");
        if (parts.length != 2) return null;
        try {
            return new CamSize(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
