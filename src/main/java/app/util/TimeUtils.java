/*
 * Converts an "hh:mm:ss" duration string into seconds, returning 0 for an invalid string or a
 * parse failure.
 */
package app.util;

import app.log.FileLogger;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TimeUtils {

    public static long parseDurationSeconds(final String durationString) {
        long seconds = 0;
        try {
            if (CommonUtils.isValidString(durationString)) {
                DateFormat dateFormat = new SimpleDateFormat("hh:mm:ss", Locale.US);
                Date durationDate = dateFormat.parse(durationString);
                Calendar gc = Calendar.getInstance();

                gc.setTime(durationDate);

                // hh is a 12-hour field and Calendar.HOUR runs 0 to 11, so "01:02:03" gives 3723
                // but an hour part of 12 counts as 0.
                seconds = gc.get(Calendar.HOUR) * 60 * 60 + gc.get(Calendar.MINUTE) * 60 + gc.get(Calendar.SECOND);
            }
        } catch (Exception e) {
            FileLogger.logErrorThrowable("Could not format duration", e);
        }
        return seconds;
    }
}
