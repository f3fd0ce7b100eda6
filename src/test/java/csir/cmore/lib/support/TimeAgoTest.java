package csir.cmore.lib.support;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class TimeAgoTest {

    private static String ago(long minutes) {
        Date date = new Date(System.currentTimeMillis() - minutes * 60 * 1000 - 1000);
        return TimeAgo.getTimeAgo(date, RuntimeEnvironment.getApplication());
    }

    @Test
    public void wordsMinutesHoursAndDays() {
        assertEquals("less than a minute ago", ago(0));
        assertEquals("5 minutes ago", ago(5));
        assertEquals("about an hour ago", ago(50));
        assertEquals("3 days ago", ago(3 * 1440));
    }

    @Test
    public void iso8601RoundTripsAndRejectsOtherText() throws Exception {
        Calendar calendar = ISO8601.toCalendar("2016-03-04T08:30:00Z");
        assertEquals(calendar.getTimeInMillis(), ISO8601.toCalendar(ISO8601.fromCalendar(calendar)).getTimeInMillis());
        try {
            ISO8601.toCalendar("2016-03-04 10:30");
            throw new AssertionError("no ParseException");
        } catch (ParseException expected) {
        }
    }
}
