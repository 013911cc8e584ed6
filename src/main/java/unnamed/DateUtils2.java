package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public final class DateUtils2 {
    /**
     * Parses the given date in the time zone 'GMT+1'
     * @param dateString The date string to parse
     * @return The parsed date
     * @throws Exception if date parsing fails
     */
    public static Date parseDate(final String dateString) throws Exception {
        // "GMT+1" is a fixed offset with no daylight-saving shifts.
        final TimeZone timezone = TimeZone.getTimeZone("GMT+1");
        return DateUtils2.parseDateInZone(dateString, timezone);
    }

    /**
     * Parses the given date in the specified time zone
     * @param dateString The date string to parse
     * @param timezone The time zone to use for interpreting the raw date
     * @return The parsed date
     */
    private static Date parseDateInZone(final String dateString, final TimeZone timezone) {
        // Expects "yyyy-MM-dd" with an optional " HH:mm:ss" at fixed offsets. A shorter string
        // throws StringIndexOutOfBoundsException, and non-digits throw NumberFormatException.
        final Calendar cal = Calendar.getInstance(Locale.GERMAN);
        final int year = Integer.valueOf(dateString.substring(0, 4));
        final int month = Integer.valueOf(dateString.substring(5, 7));
        final int day = Integer.valueOf(dateString.substring(8, 10));
        cal.set(Calendar.YEAR, year);
        // Calendar months are zero-based, so "03" in the string becomes index 2.
        cal.set(Calendar.MONTH, month - 1);
        cal.set(Calendar.DAY_OF_MONTH, day);
        // Any text longer than the date part must contain all three time fields, at least 19
        // characters.
        if (dateString.length() > 10) {
            final int hour = Integer.valueOf(dateString.substring(11, 13));
            final int minute = Integer.valueOf(dateString.substring(14, 16));
            final int second = Integer.valueOf(dateString.substring(17, 19));
            cal.set(Calendar.HOUR_OF_DAY, hour);
            cal.set(Calendar.MINUTE, minute);
            cal.set(Calendar.SECOND, second);
        }
        cal.setTimeZone(timezone);
        return cal.getTime();
    }

    /** Formats the date in the time zone 'GMT+1' */
    public static String formatDate(final Date date) {
        final Calendar calendar = Calendar.getInstance(Locale.GERMAN);
        calendar.setTime(date);
        calendar.setTimeZone(TimeZone.getTimeZone("GMT+1"));
        // The suffix is always " +0100", which matches the fixed GMT+1 zone set above.
        return calendar.get(Calendar.YEAR) + "-"
                + leadingZero(calendar.get(Calendar.MONTH) + 1) + "-"
                + leadingZero(calendar.get(Calendar.DAY_OF_MONTH)) + " "
                + leadingZero(calendar.get(Calendar.HOUR_OF_DAY)) + ":"
                + leadingZero(calendar.get(Calendar.MINUTE)) + ":"
                + leadingZero(calendar.get(Calendar.SECOND)) + " +0100";
    }

    /**
     * Pads single digits only. For example, 7 gives "07" and 12 stays "12".
     */
    private static String leadingZero(final int value) {
        String strValue = String.valueOf(value);
        if (strValue.length() == 1) {
            return "0" + strValue;
        } else {
            return strValue;
        }
    }

    /**
     * Parse a date from a JSONObject
     * @param json The JSON object
     * @param name Name of the date
     * @return The parsed date
     * @throws Exception if date parsing fails
     */
    public static Date parseJsonDate(final JSONObject json, final String name) throws Exception {
        // A missing value yields the fixed far-future default. That same value is also the upper
        // bound, and later dates are clamped to it.
        final String dateString = DimensionUtils.getOptionalString(json, name);
        final Date date = parseDate(dateString != null ? dateString : "2099-01-01 00:00:00");
        final Date maxDate = parseDate("2099-01-01 00:00:00");
        if (date.after(maxDate)) {
            return maxDate;
        } else {
            return date;
        }
    }
}
