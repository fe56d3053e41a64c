// Stand-in for the host platform's ORM: a filter on an entity's properties, tested on stored objects.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    // Filters joined to this one, each {"and"|"or", QFilter}, applied in order: ((this op1 f1) op2 f2) ...
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[] {"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(String property, String cp, Object value) {
        nests.add(new Object[] {"or", new QFilter(property, cp, value)});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** Whether a stored object passes: a path through a multi-select matches when any entry does. */
    public boolean test(DynamicObject object) {
        boolean result = QueryServiceHelper.pathValues(object, property).stream().anyMatch(this::matches);
        for (Object[] nest : nests) {
            boolean other = ((QFilter) nest[1]).test(object);
            result = "and".equals(nest[0]) ? result && other : result || other;
        }
        return result;
    }

    private boolean matches(Object actual) {
        boolean nullTest = value == null && !"in".equals(cp);
        if ("is null".equals(cp) || nullTest && "=".equals(cp)) {
            return actual == null;
        }
        if ("is not null".equals(cp) || nullTest) {
            return actual != null;
        }
        if (actual == null) {
            return false;
        }
        if ("in".equals(cp)) {
            return items(value).stream().anyMatch(item -> item != null && compare(actual, item) == 0);
        }
        int compared = compare(actual, value);
        switch (cp) {
            case "=":
                return compared == 0;
            case "!=":
            case "<>":
                return compared != 0;
            case "<":
                return compared < 0;
            case "<=":
                return compared <= 0;
            case ">":
                return compared > 0;
            case ">=":
                return compared >= 0;
            // Operators outside this list fall through to the exception below, including like and
            // not in, which the platform's QFilter accepts.
            default:
                throw new IllegalArgumentException("Unknown filter operator: " + cp);
        }
    }

    private static Collection<?> items(Object value) {
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        return value instanceof Collection ? (Collection<?>) value : Collections.singletonList(value);
    }

    // Numbers by value, dates by time, a boolean as '1'/'0', the rest as text; a referenced object by its pk.
    private static int compare(Object actual, Object expected) {
        Object left = plain(actual);
        Object right = plain(expected);
        if (left instanceof Date && right instanceof Date) {
            return ((Date) left).compareTo((Date) right);
        }
        if (left instanceof Number || right instanceof Number) {
            try {
                return new BigDecimal(left.toString()).compareTo(new BigDecimal(right.toString()));
            } catch (NumberFormatException e) {
                // not both numeric: compared as text below
            }
        }
        return left.toString().compareTo(right.toString());
    }

    private static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        return value instanceof Boolean ? ((Boolean) value ? "1" : "0") : value;
    }

    @Override
    public String toString() {
        String text = property + " " + cp + (cp.contains("null") ? "" : " " + text(value));
        for (Object[] nest : nests) {
            text = "(" + text + " " + nest[0] + " " + nest[1] + ")";
        }
        return text;
    }

    private static String text(Object value) {
        if (value instanceof Object[] || value instanceof Collection) {
            List<String> texts = new ArrayList<>();
            items(value).forEach(item -> texts.add(text(item)));
            return "(" + String.join(", ", texts) + ")";
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(value);
        }
        return value instanceof String ? "'" + value + "'" : String.valueOf(value);
    }
}
