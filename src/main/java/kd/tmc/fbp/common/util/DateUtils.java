/*
 * Date helpers working in the JVM's default time zone: formatting that returns null for a null
 * date, clamping a date to the first or last millisecond of its day, and finding the start of the
 * day a given number of days earlier.
 */
package kd.tmc.fbp.common.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具
 */
public class DateUtils {

    public static String formatString(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    /**
     * @param isBegin true：当日开始 00:00:00.000；false：当日结束 23:59:59.999
     */
    public static Date getDataFormat(Date date, boolean isBegin) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, isBegin ? 0 : 23);
        calendar.set(Calendar.MINUTE, isBegin ? 0 : 59);
        calendar.set(Calendar.SECOND, isBegin ? 0 : 59);
        calendar.set(Calendar.MILLISECOND, isBegin ? 0 : 999);
        return calendar.getTime();
    }

    /**
     * n天前当日开始
     */
    public static Date getLastDay(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        // The date is clamped first so the result is midnight. Calendar.add rolls over month and
        // year ends, and a negative count moves forward.
        calendar.setTime(getDataFormat(date, true));
        calendar.add(Calendar.DAY_OF_MONTH, -days);
        return calendar.getTime();
    }
}
