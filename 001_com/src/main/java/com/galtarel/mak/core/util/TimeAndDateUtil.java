package com.galtarel.mak.core.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * This class provides helpers for handling time and date. It is not possible to
 * create instances of this class.
 */
public final class TimeAndDateUtil {

    private static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd"; //$NON-NLS-1$
    private static final String DEFAULT_TIME_FORMAT = "HH:mm"; //$NON-NLS-1$
    /**
     * Gives "yyyy-MM-dd HH:mm".
     */
    private static final String DEFAULT_DATE_AND_TIME_FORMAT = DEFAULT_DATE_FORMAT + " " + DEFAULT_TIME_FORMAT; //$NON-NLS-1$

    private TimeAndDateUtil() {
        // This constructor is not used
    }

    /**
     * Get current date in a string format according to the provided date
     * format.
     * 
     * @param format the format to base the string on.
     * @return the current date in a string format.
     */
    public static String getDateString(String format) {
        final Date todayDate = new Date();
        // Each call builds its own formatter, because SimpleDateFormat instances are not
        // thread-safe. A malformed pattern throws IllegalArgumentException.
        final SimpleDateFormat sdf = new SimpleDateFormat(format);
        return sdf.format(todayDate);
    }

    /**
     * Get current date in a default string format (yyyy-MM-dd).
     * 
     * @return the current date in a default string format.
     */
    public static String getDateString() {
        return getDateString(DEFAULT_DATE_FORMAT);
    }

    /**
     * Get current time in a string format according to the provided format.
     * 
     * @param format the format to base the string on.
     * @return the current time in a string format.
     */
    public static String getTimeString(String format) {
        final Date todayDate = new Date();
        final SimpleDateFormat sdf = new SimpleDateFormat(format);
        // Does the same as getDateString(String). Only the pattern decides whether date or time
        // fields appear.
        return sdf.format(todayDate);
    }

    /**
     * Get current time in a default string format (HH:mm).
     * 
     * @return the current time in a default string format.
     */
    public static String getTimeString() {
        return getTimeString(DEFAULT_TIME_FORMAT);
    }

    /**
     * Formats a given time stamp (milliseconds since the epoch) as a date, time
     * according to a standard format ({@link #DEFAULT_DATE_AND_TIME_FORMAT}).
     * 
     * @param timestamp
     * @return the formatted time stamp
     * @see SimpleDateFormat
     */
    public static String format(long timestamp) {
        // Uses the default time zone and locale. For example, 0 in a UTC zone gives "1970-01-01
        // 00:00".
        return new SimpleDateFormat(DEFAULT_DATE_AND_TIME_FORMAT).format(new Date(timestamp));
    }

}
