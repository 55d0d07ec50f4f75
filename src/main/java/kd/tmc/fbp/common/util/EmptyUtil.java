/*
 * Null and emptiness checks over strings, collections, maps, arrays and numbers. isNoEmpty is the
 * negation, and isNotBlank delegates to commons-lang.
 */
package kd.tmc.fbp.common.util;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * 功能：空值判断工具
 */
public class EmptyUtil {

    /**
     * 判断为空：null、空字符串、空集合、空映射、空数组、数值零
     */
    public static boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof CharSequence) {
            // Whitespace-only text counts as not empty here, unlike with isNotBlank.
            return ((CharSequence) value).length() == 0;
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        if (value.getClass().isArray()) {
            return Array.getLength(value) == 0;
        }
        if (value instanceof Number) {
            // Zero of any numeric type counts as empty, so 0.00 and 0L both do. The value is
            // compared through its decimal text.
            return new BigDecimal(value.toString()).signum() == 0;
        }
        return false;
    }

    public static boolean isNoEmpty(Object value) {
        return !isEmpty(value);
    }

    public static boolean isNotBlank(String value) {
        return StringUtils.isNotBlank(value);
    }
}
