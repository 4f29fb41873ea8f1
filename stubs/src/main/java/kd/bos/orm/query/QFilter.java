/*
 * Evaluates each condition in memory against the loaded objects, following dotted paths through
 * the objects themselves, where the platform's QFilter builds a database query. It also handles
 * only the three operators that compare() switches on, while the platform's QFilter accepts others
 * as well, such as "!=", ">" or "is null".
 */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Stand-in for the host platform's query condition: "=", "in" and "like" on a field, a dotted path
 * through references ("org.id", "performbill.number") or into an entry ("entryentity.srcbillid",
 * true when any row matches), joined with and(). A referenced object compares by its key, a boolean
 * as "1"/"0", and an unset field as false.
 */
public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter other) {
        ands.add(other);
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Whether the object passes this condition and every condition joined to it. */
    public boolean test(DynamicObject object) {
        if (!matches(object, property)) {
            return false;
        }
        for (QFilter other : ands) {
            if (!other.test(object)) {
                return false;
            }
        }
        return true;
    }

    private boolean matches(DynamicObject object, String path) {
        int dot = path.indexOf('.');
        if (dot > 0) {
            Object head = object.get(path.substring(0, dot));
            String rest = path.substring(dot + 1);
            if (head instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) head) {
                    if (matches(row, rest)) {
                        return true;
                    }
                }
                return false;
            }
            return head instanceof DynamicObject ? matches((DynamicObject) head, rest) : compare(null);
        }
        return compare(object.get(path));
    }

    private boolean compare(Object fieldValue) {
        String field = normalize(fieldValue);
        switch (cp) {
            case "=":
                return equal(field, normalize(value));
            case "in":
                for (Object item : items(value)) {
                    if (equal(field, normalize(item))) {
                        return true;
                    }
                }
                return false;
            case "like":
                if (field == null || value == null) {
                    return false;
                }
                // Only "%" becomes a wildcard. The single-character wildcard "_" of SQL LIKE
                // matches just a literal underscore here.
                String regex = Arrays.stream(value.toString().split("%", -1))
                        .map(Pattern::quote).reduce((a, b) -> a + ".*" + b).orElse("");
                return Pattern.compile(regex, Pattern.DOTALL).matcher(field).matches();
            default:
                throw new IllegalArgumentException("unsupported compare: " + cp);
        }
    }

    private static boolean equal(String field, String expected) {
        if (field == null || expected == null) {
            return isFalse(field) && isFalse(expected);
        }
        return field.equals(expected);
    }

    private static boolean isFalse(String normalized) {
        return normalized == null || "0".equals(normalized) || normalized.isEmpty();
    }

    private static Collection<?> items(Object value) {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        return value == null ? Collections.emptyList() : Collections.singletonList(value);
    }

    private static String normalize(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null) {
            return null;
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).stripTrailingZeros().toPlainString();
        }
        if (value instanceof Date) {
            return String.valueOf(((Date) value).getTime());
        }
        return value.toString();
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value + (ands.isEmpty() ? "" : " and " + ands);
    }
}
