// Stand-in for the host platform's data object (kd.bos); in-memory, for running this plug-in outside its host.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.store.DataStore;

/**
 * A loosely typed data object: named values, converted when read. A dotted name walks
 * references, entries (first row) and multi-selects; a name held as is (a query row's
 * "risk.id") is read directly. A reference may be held as an id or as an object; reading it
 * resolves the id from the store.
 */
public class DynamicObject {

    private final String typeName;

    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.typeName = type.getName();
    }

    public DynamicObjectType getDataEntityType() {
        return new DynamicObjectType(typeName, values.keySet());
    }

    /**
     * The values as held, references as id or object; used by the store.
     */
    public Map<String, Object> getValues() {
        return values;
    }

    public Object get(String name) {
        int dot = name.indexOf('.');
        if (dot < 0 || values.containsKey(name)) {
            return field(name);
        }
        Object head = field(name.substring(0, dot));
        if (head instanceof DynamicObjectCollection) {
            List<DynamicObject> rows = (DynamicObjectCollection) head;
            head = rows.isEmpty() ? null : rows.get(0);
        }
        return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public String getString(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).get("id");
        }
        if (value == null) {
            return null;
        }
        if (value instanceof Date) {
            return DataStore.formatDate((Date) value);
        }
        return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
    }

    public long getLong(String name) {
        BigDecimal value = number(name);
        return value == null ? 0L : value.longValue();
    }

    public int getInt(String name) {
        BigDecimal value = number(name);
        return value == null ? 0 : value.intValue();
    }

    public BigDecimal getBigDecimal(String name) {
        BigDecimal value = number(name);
        return value == null ? BigDecimal.ZERO : value;
    }

    /**
     * "1" and "true" (any case) are true; null and everything else false.
     */
    public boolean getBoolean(String name) {
        String value = getString(name);
        return value != null && ("1".equals(value.trim()) || "true".equalsIgnoreCase(value.trim()));
    }

    public Date getDate(String name) {
        return DataStore.toDate(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = get(name);
        return value instanceof DynamicObjectCollection ? (DynamicObjectCollection) value : null;
    }

    private Object field(String name) {
        Object value = values.get(name);
        if (value != null && !(value instanceof DynamicObject) && name.indexOf('.') < 0) {
            String target = DataStore.refTarget(typeName, name);
            if (target != null) {
                value = DataStore.resolve(target, value);
                values.put(name, value);
            }
        }
        return value;
    }

    private BigDecimal number(String name) {
        String value = getString(name);
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        if ("true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value)) {
            return "true".equalsIgnoreCase(value) ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        return new BigDecimal(value.trim());
    }
}
