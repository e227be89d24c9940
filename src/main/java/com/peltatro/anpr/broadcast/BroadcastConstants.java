/*
 * Holds the intent action and the string keys for broadcasting a recognition result, plus the
 * pattern for its timestamp.
 */
package com.peltatro.anpr.broadcast;

public class BroadcastConstants {
    public static final String RESULT_BCAST_INTENT_ACTION = "com.peltatro.anpr.RESULT";

    public static final String RESULT_VALUE               = "_VALUE";
    public static final String RESULT_CONFIDENCE          = "_CONFIDENCE";
    public static final String RESULT_COUNTRY             = "_COUNTRY";
    public static final String RESULT_TIMESTAMP           = "_TIMESTAMP";
    public static final String RESULT_GPS_LATI            = "_GPS_LATI";
    public static final String RESULT_GPS_LONGI           = "_GPS_LONGI";

    /**
     * Date pattern in SimpleDateFormat syntax, with milliseconds after a colon.
     */
    public static final String TIME_STAMP_FORMAT = "yyyy-MM-dd HH:mm:ss:SSS";
}
