/*
 * Both methods work in the default time zone through Calendar.getInstance(), so the results follow
 * the machine's local midnight.
 */
package com.fm.libcore4all.utils;

import java.util.Calendar;

/**
 * Splits a moment into its local day and its time of day.
 */
public class DateFormatter {

    /**
     * The Calendar of 00:00:00.000 of the local day that holds ms.
     */
    public static Calendar calendarTrimTime(long ms) {
        Calendar result = Calendar.getInstance();
        result.setTimeInMillis(ms);
        // Clearing the fields from hour down to millisecond leaves the date as it is, so
        // 10:15:30.250 becomes 00:00:00.000 of the same day.
        result.set(Calendar.HOUR_OF_DAY, 0);
        result.set(Calendar.MINUTE, 0);
        result.set(Calendar.SECOND, 0);
        result.set(Calendar.MILLISECOND, 0);
        return result;
    }

    /**
     * A Calendar whose getTimeInMillis() is the milliseconds since the local day of ms began. For
     * example, 10:15:30 gives 36930000.
     */
    public static Calendar calendarTrimDate(long ms) {
        Calendar result = Calendar.getInstance();
        // The difference between the moment and local midnight is the time of day, and the
        // Calendar then holds that small offset from the epoch rather than a real date.
        result.setTimeInMillis(ms - calendarTrimTime(ms).getTimeInMillis());
        return result;
    }
}
