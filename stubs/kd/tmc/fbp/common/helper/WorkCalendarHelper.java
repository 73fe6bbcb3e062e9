/*
 * Replacement of the shared treasury base library: work days by work calendars. A calendar (base
 * data "bd_workcalendar") lists its special days in the entry "date_entry": "date" and
 * "isworkday". A day is a work day when every given calendar says so; a calendar that does not
 * list the day (or is not in the store) counts Monday to Friday as work days.
 */
package kd.tmc.fbp.common.helper;

import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;

public class WorkCalendarHelper {

    private static final String CALENDAR_ENTITY = "bd_workcalendar";

    /** calendars: the rows of a calendar field (each "fbasedataid" or itself a calendar reference). */
    public static boolean isWorkDay(DynamicObjectCollection calendars, Date date) {
        for (DynamicObject row : calendars) {
            DynamicObject calendar = row.containsProperty("fbasedataid") ? row.getDynamicObject("fbasedataid") : row;
            if (calendar != null && !isWorkDay(calendar.getPkValue(), date)) {
                return false;
            }
        }
        return true;
    }

    private static boolean isWorkDay(Object calendarId, Date date) {
        Date day = DateUtils.truncateDate(date);
        DynamicObjectCollection days = QueryServiceHelper.query(CALENDAR_ENTITY,
                "date_entry.date date, date_entry.isworkday isworkday",
                new QFilter[]{new QFilter("id", "=", calendarId).and("date_entry.date", "=", day)});
        if (!days.isEmpty()) {
            return days.get(0).getBoolean("isworkday");
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(day);
        int weekDay = calendar.get(Calendar.DAY_OF_WEEK);
        return weekDay != Calendar.SATURDAY && weekDay != Calendar.SUNDAY;
    }
}
