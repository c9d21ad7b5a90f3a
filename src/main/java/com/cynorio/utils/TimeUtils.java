package com.cynorio.utils;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Date helpers that work by calendar day.
 */
public class TimeUtils {

    /**
     * A format that shows a day.
     */
    public static DateFormat getDateFormat() {
        // Each call returns a new DateFormat, so callers need not share one across threads.
        return DateFormat.getDateInstance(DateFormat.LONG);
    }

    /**
     * True when the calendar day of the first date is after that of the second.
     */
    public static boolean isFirstDateAfter(Date first, Date second) {
        // Both calendars use the default time zone, so day boundaries follow the device.
        Calendar c1 = Calendar.getInstance();
        c1.setTime(first);
        Calendar c2 = Calendar.getInstance();
        c2.setTime(second);
        if (c1.get(Calendar.YEAR) != c2.get(Calendar.YEAR)) {
            return c1.get(Calendar.YEAR) > c2.get(Calendar.YEAR);
        }
        // Same year, so the day of year decides. Equal days give false, and the time of day is
        // ignored: 23:59 against 00:01 the next day counts as after.
        return c1.get(Calendar.DAY_OF_YEAR) > c2.get(Calendar.DAY_OF_YEAR);
    }
}
