// Stand-in for the host platform's query filter (kd.bos); evaluated in memory by the stand-in store.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.store.DataStore;

/**
 * A condition on a property path (through references, entries and multi-selects; true when any
 * row matches), joined with further filters by and/or, applied left to right.
 * Operators: = != > >= < <= in, not in, like (% wildcards).
 */
public class QFilter {

    private final String property;

    private final String cp;

    private final Object value;

    /** Joined filters: {Boolean and, QFilter}. */
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        return join(true, filter);
    }

    public QFilter and(String property, String cp, Object value) {
        return join(true, new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        return join(false, filter);
    }

    /**
     * Whether the stored object meets this filter; used by the store.
     */
    public boolean test(DynamicObject object) {
        boolean result = testSelf(object);
        for (Object[] nest : nests) {
            QFilter filter = (QFilter) nest[1];
            result = (Boolean) nest[0] ? result && filter.test(object) : result || filter.test(object);
        }
        return result;
    }

    private QFilter join(boolean and, QFilter filter) {
        if (filter != null) {
            nests.add(new Object[]{and, filter});
        }
        return this;
    }

    private boolean testSelf(DynamicObject object) {
        for (Object stored : DataStore.values(object, property)) {
            if (stored != null && matches(stored)) {
                return true;
            }
        }
        return false;
    }

    private boolean matches(Object stored) {
        if ("in".equals(cp) || "not in".equals(cp)) {
            Collection<?> list = value instanceof Collection ? (Collection<?>) value
                    : value instanceof Object[] ? Arrays.asList((Object[]) value) : Collections.singletonList(value);
            boolean found = list.stream().anyMatch(item -> item != null && DataStore.compare(stored, item) == 0);
            return "in".equals(cp) == found;
        }
        // With the is null operator, whose value is null, a filter never matches here, since
        // testSelf skips null stored values; the platform's filter picks the rows where the field
        // is null.
        if (value == null) {
            return false;
        }
        if ("like".equals(cp)) {
            // Only % is a wildcard here, while the SQL LIKE behind the platform's filter also
            // takes _ as any one character.
            String[] parts = value.toString().split("%", -1);
            StringBuilder regex = new StringBuilder();
            for (int i = 0; i < parts.length; i++) {
                regex.append(i > 0 ? ".*" : "").append(Pattern.quote(parts[i]));
            }
            return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(stored.toString()).matches();
        }
        int c = DataStore.compare(stored, value);
        switch (cp) {
            case "=":
                return c == 0;
            case "!=":
            case "<>":
                return c != 0;
            case ">":
                return c > 0;
            case ">=":
                return c >= 0;
            case "<":
                return c < 0;
            case "<=":
                return c <= 0;
            default:
                throw new IllegalArgumentException("Unknown filter operator: " + cp);
        }
    }
}
