/*
 * Formats time values as text: with a caller-given pattern in the default locale, as an hh:mm:ss
 * duration, or as a list-style date whose detail depends on how close it is to the current date.
 */
package kr.sylemex.btreader_common.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateFormatter {

    public static String format(Calendar c, String pattern) {
        return format(c.getTimeInMillis(), pattern);
    }

    public static String format(long time, String pattern) {
        Logging.d("pattern=" + pattern);
        SimpleDateFormat dateFormat = new SimpleDateFormat(pattern, Locale.getDefault());
        return dateFormat.format(time);
    }

    /**
     * Splits milliseconds into hours, minutes and seconds and drops the leftover milliseconds.
     * Example: 3,723,500 gives 1 h, 2 min and 3 s, so "01:02:03"; hours are not capped at 24.
     */
    public static String getDurationTimeFormat(int duration) {     //millisecond
        int hour = duration / (1000 * 60 * 60);
        int min = duration % (1000 * 60 * 60) / (1000 * 60);
        int sec = duration % (1000 * 60 * 60) % (1000 * 60) / 1000;
        return String.format("%02d:%02d:%02d", hour, min, sec);
    }

    /**
     * A date from today shows HH:mm, another date from this year shows MM/dd, and older dates show
     * MM/dd/yyyy; the day and year are compared as formatted strings in the default time zone.
     */
    public static String getDateTimeFormat(Date date) {
        String returnStrDate = null;
        Date curDate = new Date(System.currentTimeMillis());
        SimpleDateFormat curDateformat = new SimpleDateFormat("MM/dd/yyyy");
        SimpleDateFormat currentYearformat = new SimpleDateFormat("yyyy");
        String curDateStr = curDateformat.format(curDate);

        if (curDateStr.equals(curDateformat.format(date))) {
            SimpleDateFormat time = new SimpleDateFormat("HH:mm");
            returnStrDate = time.format(date);
        } else if (currentYearformat.format(curDate).equals(currentYearformat.format(date))) {
            SimpleDateFormat month = new SimpleDateFormat("MM/dd");
            returnStrDate = month.format(date);
        } else {
            returnStrDate = curDateformat.format(date);
        }
        return returnStrDate;
    }
}
