/*
 * Formats the default time zone's current UTC offset, with daylight saving included, as a sign
 * followed by a two-digit hour count.
 */
package com.dorlebex.events;

import android.text.format.DateUtils;

import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * TimeZone util class for convert to the needed TimeZone format
 */
public class TimeZoneUtils {

    public static final String TAG = "d";

    public static String getUtcOffsetString() {


        TimeZone timeZone = TimeZone.getDefault();
        int offset = timeZone.getOffset(GregorianCalendar.getInstance(timeZone).getTimeInMillis());

        // Division drops the minutes: an offset of +5:30 gives "+05", and -3:30 gives 3 after abs,
        // so "-03".
        String strHours = String.format(Locale.getDefault(), "%02d", Math.abs(offset / DateUtils.HOUR_IN_MILLIS));
        return ((offset >= 0) ? "+" : "-") + strHours;
    }

}
