package com.valnetia.sdk.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Every stored or sent time is a UTC ISO-8601 string such as "2024-05-01T10:15:30.250Z", so
 * toMillis and getDifference read back what the timestamp methods write.
 */
public final class DateUtils {

    private DateUtils() {
    }

    /* A new format per call, since SimpleDateFormat is not thread-safe. */
    private static SimpleDateFormat utcFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    public static String getCurrentTimestamp() {
        return utcFormat().format(new Date());
    }

    /* The device's local time with its offset, e.g. "2024-05-01T12:15:30.250+0200". */
    public static String localTimestamp() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).format(new Date());
    }

    /* The device's current offset from UTC, e.g. "+0200". */
    public static String getTimezoneOffset() {
        return new SimpleDateFormat("Z", Locale.US).format(new Date());
    }

    public static long toMillis(String timestamp) throws ParseException {
        return utcFormat().parse(timestamp).getTime();
    }

    /* Seconds from earlier to later. */
    public static long getDifference(String later, String earlier) throws ParseException {
        return (toMillis(later) - toMillis(earlier)) / 1000L;
    }
}
