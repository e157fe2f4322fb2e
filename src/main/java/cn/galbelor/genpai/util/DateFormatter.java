/*
 * Two static helpers. format sorts the time since a date into Chinese relative labels, and
 * getConstellation maps a birthday to one of twelve signs using a cut-off day for each month.
 */
package cn.galbelor.genpai.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Relative times for message lists and the star sign of a birthday.
 */
public class DateFormatter {

    private static final long MINUTE = 60 * 1000L;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    /** The sign that starts on each month's cut-off day, January first. */
    private static final String[] CONSTELLATIONS = {
            "水瓶座", "双鱼座", "白羊座", "金牛座", "双子座", "巨蟹座",
            "狮子座", "处女座", "天秤座", "天蝎座", "射手座", "摩羯座"};
    private static final int[] CUT_OFF_DAYS = {20, 19, 21, 20, 21, 22, 23, 23, 23, 24, 23, 22};

    private DateFormatter() {
    }

    /**
     * "刚刚" under a minute, then "N分钟前", "N小时前", "N天前" up to a week, and the date after that.
     */
    public static String format(Date date) {
        // A date in the future gives a negative elapsed time and takes the first branch.
        long elapsed = System.currentTimeMillis() - date.getTime();
        if (elapsed < MINUTE) {
            return "刚刚";
        }
        if (elapsed < HOUR) {
            // Integer division rounds down: 119 seconds shows as 1 minute, and 25 hours as 1 day.
            return elapsed / MINUTE + "分钟前";
        }
        if (elapsed < DAY) {
            return elapsed / HOUR + "小时前";
        }
        if (elapsed < 7 * DAY) {
            return elapsed / DAY + "天前";
        }
        // Builds a new SimpleDateFormat on each call, in the default time zone.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
    }

    /**
     * The star sign for the birthday given in milliseconds, e.g. 3 April gives "白羊座".
     */
    public static String getConstellation(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        // Before the cut-off day the previous month's sign still holds.
        int index = day >= CUT_OFF_DAYS[month] ? month : (month + 11) % 12;
        return CONSTELLATIONS[index];
    }
}
