package csir.cmore.lib.support;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Converts between Calendar and the ISO 8601 text the C-more server sends and expects,
 * e.g. 2016-03-04T10:30:00+02:00 or 2016-03-04T08:30:00.123Z.
 */
public final class ISO8601 {

    /**
     * Formats a Calendar as ISO 8601 with its zone offset.
     *
     * @param calendar the instant to format
     * @return text such as 2016-03-04T10:30:00+02:00
     */
    public static String fromCalendar(final Calendar calendar) {
        Date date = calendar.getTime();
        String formatted = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(date);
        return formatted.substring(0, 22) + ":" + formatted.substring(22);
    }

    /**
     * Parses ISO 8601 text into a Calendar in the default time zone. A zone of Z, +HH:mm or +HHmm is honoured,
     * fractional seconds are accepted; text without a zone is read as UTC, as the server keeps its times.
     *
     * @param iso8601string the text to parse
     * @return the Calendar of that instant
     * @throws ParseException when the text is not ISO 8601
     */
    public static Calendar toCalendar(final String iso8601string) throws ParseException {
        if (iso8601string == null) {
            throw new ParseException("null", 0);
        }
        String s = iso8601string.trim();
        int t = s.indexOf('T');
        if (t != 10) {
            throw new ParseException("Not ISO 8601: " + s, 0);
        }
        String zone = "+0000";
        int z = Math.max(s.indexOf('+', t), s.indexOf('-', t));
        if (s.endsWith("Z")) {
            s = s.substring(0, s.length() - 1);
        } else if (z > 0) {
            zone = s.substring(z).replace(":", "");
            s = s.substring(0, z);
        }
        int dot = s.indexOf('.');
        if (dot > 0) {
            s = s.substring(0, dot);
        }
        if (s.length() == 16) {
            s += ":00";
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        format.setLenient(false);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(format.parse(s + zone));
        return calendar;
    }
}
