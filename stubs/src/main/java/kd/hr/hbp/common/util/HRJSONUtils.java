/*
 * Stand-in for the HR JSON utilities: reads a custom parameter (Long, number or text) as a Long.
 */
package kd.hr.hbp.common.util;

public class HRJSONUtils {

    public static Long getLongValOfCustomParam(Object value) {
        if (value == null || value.toString().isEmpty()) {
            return null;
        }
        return value instanceof Number ? Long.valueOf(((Number) value).longValue()) : Long.valueOf(value.toString());
    }
}
