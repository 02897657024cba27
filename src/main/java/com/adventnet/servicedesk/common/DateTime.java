/*
 * Converts between date text and epoch millis in the server's default time zone, using a fixed
 * list of English patterns. A new SimpleDateFormat is made on each call because that class is not
 * thread-safe.
 */
package com.adventnet.servicedesk.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Date text to epoch millis and back.
 */
public class DateTime {

    private static Logger logger = Logger.getLogger(DateTime.class.getName());

    private static final String[] DATE_PATTERNS = {"dd/MM/yyyy HH:mm:ss", "dd/MM/yyyy HH:mm", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "MMM d, yyyy hh:mm a", "dd/MM/yyyy", "yyyy-MM-dd"};

    /**
     * Millis of a date text: plain digits are millis already, other texts are read in the
     * server's time zone in one of the form date patterns; -1 when none matches.
     */
    public static long dateInLong(String date) {
        if (date == null) {
            return -1L;
        }
        String text = date.trim();
        if (text.matches("-?\\d+")) {
            return Long.parseLong(text);
        }
        // The order matters because parse needs only a matching prefix, so a short pattern such as
        // dd/MM/yyyy would also accept a text with a time and drop the time. The longer patterns
        // therefore come first. Non-lenient parsing rejects out-of-range fields such as month 13.
        for (String pattern : DATE_PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ENGLISH);
            format.setLenient(false);
            try {
                return format.parse(text).getTime();
            } catch (ParseException e) {
                // next pattern
            }
        }
        logger.log(Level.INFO, "Date text {0} matches no date pattern", text);
        return -1L;
    }

    public static String longdateToString(long time, String pattern) {
        // A null pattern uses the AM/PM pattern that dateInLong also accepts, so the output can be
        // read back, to the minute.
        SimpleDateFormat format = new SimpleDateFormat(pattern != null ? pattern : "MMM d, yyyy hh:mm a", Locale.ENGLISH);
        return format.format(new Date(time));
    }
}
