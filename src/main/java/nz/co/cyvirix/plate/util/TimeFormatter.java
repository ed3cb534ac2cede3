/*
 * Rewrites a date string from one SimpleDateFormat pattern to another, and gives "Unknown" when
 * the input is null or fails to parse.
 */
package nz.co.cyvirix.plate.util;

import android.support.annotation.Nullable;
import android.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeFormatter {

    private static final String LOG_TAG = "TimeFormatter";

    private TimeFormatter() {}

    /**
     * @return date in the new format, "Unknown" if the time is missing or can't be parsed
     */
    public static String format(@Nullable String time, String oldFormat, String newFormat) {
        if (time == null) {
            return "Unknown";
        }
        // Both formats use the US locale, so month and day names parse and print the same on any
        // device.
        DateFormat format = new SimpleDateFormat(oldFormat, Locale.US);
        String result = "";
        try {
            // For example, with old pattern "HH:mm" and new pattern "h:mm a", the input "14:30"
            // becomes "2:30 PM".
            Date date = format.parse(time);
            DateFormat format12h = new SimpleDateFormat(newFormat, Locale.US);
            result = format12h.format(date);
        }
        catch (ParseException pe) {
            Log.e(LOG_TAG, pe.getMessage());
            result = "Unknown";
        }
        return result;
    }

}
