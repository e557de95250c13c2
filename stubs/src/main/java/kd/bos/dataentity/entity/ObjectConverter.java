/*
 * Stand-in for the host platform's ObjectConverter: converts a value (number or text) to a Long;
 * null or empty text gives null.
 */
package kd.bos.dataentity.entity;

public class ObjectConverter {

    public static <T> T convert(Object value, Class<T> type, boolean nullable) {
        if (value == null || type.isInstance(value)) {
            return type.cast(value);
        }
        if (type != Long.class) {
            throw new IllegalArgumentException("cannot convert to " + type.getName());
        }
        String text = value.toString().trim();
        return text.isEmpty() ? null : type.cast(Long.valueOf(text));
    }
}
