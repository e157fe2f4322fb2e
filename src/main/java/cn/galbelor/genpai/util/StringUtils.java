/*
 * Turns raw values into short display text: nicknames are flattened to one trimmed line, counts
 * are abbreviated in 万 and 亿 units, and millisecond durations become clock strings. The name
 * helpers all delegate to format.
 */
package cn.galbelor.genpai.util;

import java.util.Locale;

/**
 * Display text for nicknames, counts and durations.
 */
public class StringUtils {

    private StringUtils() {
    }

    /**
     * A nickname ready for a single-line label: "" for null, line breaks and tabs turned into spaces, trimmed.
     */
    public static String format(String nickName) {
        if (nickName == null) {
            return "";
        }
        // A run of line breaks and tabs becomes a single space, but ordinary spaces are not
        // merged. For example, " Tom\n\tLee " gives "Tom Lee".
        return nickName.replaceAll("[\\r\\n\\t]+", " ").trim();
    }

    /**
     * Same as format(String).
     */
    public static String formatName(String nickName) {
        return format(nickName);
    }

    /**
     * Same as format(String).
     */
    public static String formatNickName(String nickName) {
        return format(nickName);
    }

    /**
     * Same as format(String).
     */
    public static String clean(String nickName) {
        return format(nickName);
    }

    /**
     * Counts below 10000 as they are; larger ones in 万 or 亿 with one decimal, e.g. 12345 gives "1.2万".
     */
    public static String formatCount(int count) {
        if (count < 10000) {
            return String.valueOf(count);
        }
        if (count < 100000000) {
            return oneDecimal(count / 10000.0) + "万";
        }
        // From one hundred million up, the 亿 unit is used; the int maximum 2147483647 shows as
        // "21.4亿".
        return oneDecimal(count / 100000000.0) + "亿";
    }

    /**
     * One decimal rounded down, without a trailing ".0".
     */
    private static String oneDecimal(double value) {
        // The cast truncates rather than rounds. 19999 gives 1.9999, 19 tenths and "1.9万"; 20000
        // gives 20 tenths, a whole value, and "2万".
        long tenths = (long) (value * 10);
        if (tenths % 10 == 0) {
            return String.valueOf(tenths / 10);
        }
        return (tenths / 10) + "." + (tenths % 10);
    }

    /**
     * Milliseconds as "mm:ss", or "h:mm:ss" from one hour up; e.g. 30000 gives "00:30".
     */
    public static String formatDuration(long millis) {
        // Negative input counts as zero, giving "00:00"; 3725000 ms is 3725 s, which formats as
        // "1:02:05".
        long seconds = Math.max(0, millis) / 1000;
        long hours = seconds / 3600;
        long minutes = seconds % 3600 / 60;
        long rest = seconds % 60;
        if (hours > 0) {
            // Locale.US keeps the digits ASCII whatever the device language.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, rest);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, rest);
    }
}
