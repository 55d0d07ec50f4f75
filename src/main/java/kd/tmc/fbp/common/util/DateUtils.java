/*
 * Calendar-based date helpers in the default time zone. They cover day start and end, shifting by
 * days or months, month start, and parse or format with a pattern. Only getLastDay,
 * getFirstDayOfMonth and getCurrentDate truncate to midnight; getNextDay and getLastMonth keep the
 * time of day.
 */
package kd.tmc.fbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 功能：日期工具
 */
public class DateUtils {

    /**
     * 当天零点
     */
    public static Date getCurrentDate() {
        return getDataFormat(new Date(), true);
    }

    /**
     * 取一天的开始（true）或结束（false）时刻
     */
    public static Date getDataFormat(Date date, boolean isStart) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // The end of a day is 23:59:59.999, so any time on a day maps to that day's last
        // millisecond.
        cal.set(Calendar.HOUR_OF_DAY, isStart ? 0 : 23);
        cal.set(Calendar.MINUTE, isStart ? 0 : 59);
        cal.set(Calendar.SECOND, isStart ? 0 : 59);
        cal.set(Calendar.MILLISECOND, isStart ? 0 : 999);
        return cal.getTime();
    }

    /**
     * 往前推 days 天（当天零点）
     */
    public static Date getLastDay(Date date, int days) {
        // Shifts first, then truncates. For example, 10:30 on the 3rd with days 1 gives midnight
        // on the 2nd.
        return getDataFormat(add(date, Calendar.DAY_OF_MONTH, -days), true);
    }

    /**
     * 往后推 days 天
     */
    public static Date getNextDay(Date date, int days) {
        return add(date, Calendar.DAY_OF_MONTH, days);
    }

    /**
     * 往前推 months 个月
     */
    public static Date getLastMonth(Date date, int months) {
        return add(date, Calendar.MONTH, -months);
    }

    /**
     * 当月第一天零点
     */
    public static Date getFirstDayOfMonth(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(getDataFormat(date, true));
        // Setting day 1 stays in the same month and year and keeps the midnight time.
        cal.set(Calendar.DAY_OF_MONTH, 1);
        return cal.getTime();
    }

    private static Date add(Date date, int field, int amount) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // Calendar.add carries across month and year ends; for example, one day before the 1st
        // lands on the last day of the previous month.
        cal.add(field, amount);
        return cal.getTime();
    }

    /**
     * 按格式解析日期，无法解析时返回 null
     */
    public static Date stringToDate(String text, String pattern) {
        try {
            // A null text gives null. parse reads from the start of the text and may ignore
            // trailing characters.
            return text == null ? null : new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    public static String formatString(Date date, String pattern) {
        // Builds a new formatter on every call, and a null date gives null.
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }
}
