/*
 * Stand-in for the SWC object utilities.
 */
package kd.swc.hsbp.common.util;

import java.util.Collection;
import java.util.Map;

public class SWCObjectUtils {

    public static boolean isEmpty(Object value) {
        return value == null || value instanceof CharSequence && ((CharSequence) value).length() == 0
                || value instanceof Collection && ((Collection<?>) value).isEmpty()
                || value instanceof Map && ((Map<?, ?>) value).isEmpty();
    }
}
