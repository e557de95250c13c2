/*
 * Stand-in for the host platform's QFilter: a condition on a property path ("=", "!=", "in",
 * "<", "<=", ">", ">="), joined by "and". A reference compares by its id, a Boolean as "1"/"0",
 * numbers by value, text as text; a path through a collection matches if any row matches; a
 * property that is a number literal compares as that literal.
 */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

    private final String property;

    private final String cp;

    private final Object value;

    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /**
     * 行是否满足条件
     */
    public boolean test(DynamicObject row) {
        boolean match = property.matches("-?\\d+")
                ? compare(property)
                : values(row, property).stream().anyMatch(this::compare);
        return match && ands.stream().allMatch(filter -> filter.test(row));
    }

    private boolean compare(Object actual) {
        switch (cp) {
            case "=":
                return same(actual, value);
            case "!=":
            case "<>":
                return !same(actual, value);
            case "in":
                Collection<?> options = value instanceof Collection ? (Collection<?>) value
                        : value instanceof Object[] ? Arrays.asList((Object[]) value) : Collections.singleton(value);
                return options.stream().anyMatch(option -> same(actual, option));
            default:
                Integer order = order(actual, value);
                if (order == null) {
                    return false;
                }
                switch (cp) {
                    case "<":
                        return order < 0;
                    case "<=":
                        return order <= 0;
                    case ">":
                        return order > 0;
                    case ">=":
                        return order >= 0;
                    default:
                        throw new IllegalArgumentException("unsupported compare: " + cp);
                }
        }
    }

    private static boolean same(Object left, Object right) {
        Object a = normalize(left);
        Object b = normalize(right);
        if (a == null || b == null) {
            return a == b;
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y) == 0;
        }
        return a.toString().equals(b.toString());
    }

    private static Integer order(Object left, Object right) {
        Object a = normalize(left);
        Object b = normalize(right);
        if (a == null || b == null) {
            return null;
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        return a.toString().compareTo(b.toString());
    }

    private static Object normalize(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).get("id");
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        return value;
    }

    private static BigDecimal number(Object value) {
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        try {
            return new BigDecimal(value.toString());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * 路径上的所有值，经过集合时取每一行
     */
    private static List<Object> values(Object current, String path) {
        if (current instanceof Collection) {
            List<Object> all = new ArrayList<>();
            for (Object row : (Collection<?>) current) {
                all.addAll(values(row, path));
            }
            return all;
        }
        if (!(current instanceof DynamicObject)) {
            return Collections.singletonList(null);
        }
        DynamicObject object = (DynamicObject) current;
        int dot = path.indexOf('.');
        if (dot < 0) {
            return Collections.singletonList(object.getValues().get(path));
        }
        Object next = object.getValues().get(path.substring(0, dot));
        return next == null ? Collections.singletonList(null) : values(next, path.substring(dot + 1));
    }
}
