/*
 * Replacement of the shared treasury base library: date helpers. Day arithmetic works on calendar
 * days in the default time zone; getDiffDays counts both ends (the same day gives 1, the next day 2).
 */
package kd.tmc.fbp.common.util;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {

    /** Today at 00:00. */
    public static Date getCurrentDate() {
        return truncateDate(new Date());
    }

    /** The current date and time. */
    public static Timestamp getCurrentTime() {
        return new Timestamp(System.currentTimeMillis());
    }

    /** The date with its time of day cut off; null stays null. */
    public static Date truncateDate(Date date) {
        if (date == null) {
            return null;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /** The date days later. */
    public static Date getNextDay(Date date, int days) {
        return addDays(date, days);
    }

    /** The date days earlier. */
    public static Date getLastDay(Date date, int days) {
        return addDays(date, -days);
    }

    /**
     * Calendar days from start to end, both counted: 2026-01-01 to 2026-01-01 gives 1, to
     * 2026-01-02 gives 2, to 2025-12-31 gives 0.
     */
    public static int getDiffDays(Date start, Date end) {
        return (int) ChronoUnit.DAYS.between(toLocalDate(start), toLocalDate(end)) + 1;
    }

    /** The term from start to end as years, months and days, e.g. "1y2m3d". */
    public static String getDiff_ymd(Date start, Date end) {
        Period period = Period.between(toLocalDate(start), toLocalDate(end));
        return period.getYears() + "y" + period.getMonths() + "m" + period.getDays() + "d";
    }

    /** The date as text in the pattern (SimpleDateFormat); null stays null. */
    public static String formatString(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    /** The text read with the pattern; empty text gives null, text not in the pattern an error. */
    public static Date stringToDate(String text, String pattern) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setLenient(false);
        try {
            return format.parse(text.trim());
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not a date in the form " + pattern + ": " + text, e);
        }
    }

    private static Date addDays(Date date, int days) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.DAY_OF_MONTH, days);
        return cal.getTime();
    }

    private static LocalDate toLocalDate(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
