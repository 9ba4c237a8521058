/*
 * Compares the year and day of year of a millisecond time with the current ones, in the default
 * time zone.
 */
package cn.brivovia.gamemanager.util;

import java.util.Calendar;

/**
 * Date checks.
 */
public class DateUtils {

    /** True when the time is today (the client was already opened today). */
    public static boolean isToday(long time) {
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(time);
        Calendar now = Calendar.getInstance();
        // Both fields are needed, since the same day of year recurs every year.
        return then.get(Calendar.YEAR) == now.get(Calendar.YEAR)
                && then.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR);
    }
}
