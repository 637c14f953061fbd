package util;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Day arithmetic on calendar dates, for date limits such as a suspension's end date.
 */
public final class CalendarUtils {

    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private CalendarUtils() {
    }

    /** A copy of calendar moved by days; calendar itself is left as it is. */
    public static Calendar addDays(Calendar calendar, int days) {
        Calendar moved = (Calendar) calendar.clone();
        moved.add(Calendar.DAY_OF_MONTH, days);
        return moved;
    }

    /**
     * The number of days between the two dates, whichever comes first; the time of day does not
     * count, so today and any time tomorrow are one day apart.
     */
    public static int daysBetween(Calendar first, Calendar second) {
        return (int) Math.abs((utcDay(first) - utcDay(second)) / DAY_MILLIS);
    }

    private static long utcDay(Calendar calendar) {
        Calendar day = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        day.clear();
        day.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        return day.getTimeInMillis();
    }
}
