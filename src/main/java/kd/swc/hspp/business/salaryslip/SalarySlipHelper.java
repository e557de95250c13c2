/*
 * Date and number helpers for salary slips: month and year bounds, the overlap between a chosen
 * range and the allowed query range, and thousands separators for amount text. Bounds taken from a
 * Date come from SWCDateTimeUtils. Year bounds from an int are built with Calendar at midnight in
 * the default time zone.
 */
package kd.swc.hspp.business.salaryslip;

import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.Tuple;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

/**
 * 工资条日期及金额格式工具；日期均取当天零点
 */
public final class SalarySlipHelper {

    private SalarySlipHelper() {
    }

    /**
     * 所在月第一天
     */
    public static Date getDateFirst(Date date) {
        return SWCDateTimeUtils.getFirstDayOfMonth(date);
    }

    /**
     * 所在月最后一天
     */
    public static Date getDateLast(Date date) {
        return SWCDateTimeUtils.getLastDayOfMonth(date);
    }

    public static Date getYearFirst(int year) {
        Calendar calendar = Calendar.getInstance();
        // clear() zeroes the time fields, so the result is midnight on January 1 and does not
        // carry the current time of day.
        calendar.clear();
        calendar.set(year, Calendar.JANUARY, 1);
        return calendar.getTime();
    }

    /**
     * 所在年第一天，日期为空时为空
     */
    public static Date getYearFirst(Date date) {
        return date == null ? null : SWCDateTimeUtils.getFirstDayOfYear(date);
    }

    public static Date getYearLast(int year) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        // Gives midnight at the start of December 31, not the end of that day.
        calendar.set(year, Calendar.DECEMBER, 31);
        return calendar.getTime();
    }

    /**
     * 所在年最后一天，日期为空时为空
     */
    public static Date getYearLast(Date date) {
        return date == null ? null : SWCDateTimeUtils.getLastDayOfYear(date);
    }

    /**
     * 所选区间与可查询区间的交集；可查询区间的边界为空时不限，无交集时为null
     *
     * @param minDate   可查询起始日期
     * @param maxDate   可查询结束日期
     * @param startDate 所选起始日期
     * @param endDate   所选结束日期
     */
    public static Tuple<Date, Date> getDateInterval(Date minDate, Date maxDate, Date startDate, Date endDate) {
        // The later of the two starts wins, and a null minDate leaves the chosen start. For
        // example, allowed from the 5th and chosen from the 1st gives a start of the 5th.
        Date start = minDate != null && minDate.after(startDate) ? minDate : startDate;
        Date end = maxDate != null && maxDate.before(endDate) ? maxDate : endDate;
        // With the allowed range ending on the 10th and the chosen range starting on the 12th,
        // start is after end and null is returned. An equal start and end still form a one-day
        // range.
        return start.after(end) ? null : new Tuple<>(start, end);
    }

    /**
     * 数字文本加千分位，如 -1234567.50 为 -1,234,567.50
     */
    public static String fmtMicrometer(String number) {
        if (number == null || number.isEmpty()) {
            return number;
        }
        int point = number.indexOf('.');
        String integer = point < 0 ? number : number.substring(0, point);
        // The lookahead puts a comma after each digit that is followed by whole groups of three
        // digits up to the end of the integer part. So "-1234567" becomes "-1,234,567", and ".50"
        // is then reattached unchanged.
        return integer.replaceAll("(\\d)(?=(\\d{3})+$)", "$1,") + (point < 0 ? "" : number.substring(point));
    }
}
