// Stand-in for the host platform's database behind its data services; in-memory, for running this plug-in outside its host.
package kd.bos.orm.store;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

/**
 * The one process-wide in-memory store behind the data service stand-ins. Objects are kept per
 * entity by id, in stored form: references as ids, entries as rows, multi-selects as rows holding
 * "fbasedataid". Entity metadata comes from /entity-metadata.properties on the classpath:
 * E.f=T reference, E.f=T[] multi-select, E.f=[] entry, E.f.g=T inside an entry, E=T form of T.
 * The data file form is {"entity": [{row}, ...]} with references as ids, multi-selects as id
 * arrays, entries as arrays of rows and dates as yyyy-MM-dd[ HH:mm:ss].
 */
public class DataStore {

    private static final Properties META = new Properties();

    private static final Map<String, Map<Object, DynamicObject>> TABLES = new LinkedHashMap<>();

    /** The last id handed out or seen; new ids are above every id in the store. */
    private static long lastId;

    static {
        try (InputStream in = DataStore.class.getResourceAsStream("/entity-metadata.properties")) {
            if (in != null) {
                META.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static synchronized void clear() {
        TABLES.clear();
        lastId = 0;
    }

    public static void loadFile(String path) {
        try {
            loadJson(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Adds the rows of a data file; a row without id gets a fresh one.
     */
    public static synchronized void loadJson(String json) {
        JSONObject root = JSON.parseObject(json, Feature.OrderedField);
        List<DynamicObject> withoutId = new ArrayList<>();
        for (Map.Entry<String, Object> entry : root.entrySet()) {
            String entity = entityName(entry.getKey());
            table(entity);
            for (Object row : (List<?>) entry.getValue()) {
                DynamicObject object = fromJson(entity, (Map<?, ?>) row);
                if (object.getValues().get("id") == null) {
                    withoutId.add(object);
                } else {
                    table(entity).put(object.getValues().get("id"), object);
                }
            }
        }
        for (DynamicObject object : withoutId) {
            object.set("id", ++lastId);
            table(object.getDataEntityType().getName()).put(lastId, object);
        }
    }

    public static synchronized String toJson() {
        Map<String, Object> root = new LinkedHashMap<>();
        for (Map.Entry<String, Map<Object, DynamicObject>> entry : TABLES.entrySet()) {
            List<Object> rows = new ArrayList<>();
            for (DynamicObject object : entry.getValue().values()) {
                rows.add(toJsonRow(object));
            }
            root.put(entry.getKey(), rows);
        }
        return JSON.toJSONString(root, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue,
                SerializerFeature.DisableCircularReferenceDetect);
    }

    /**
     * The entity whose data a form shows (the form itself when it has its own data).
     */
    public static String entityName(String entity) {
        String target = entity.indexOf('.') < 0 ? META.getProperty(entity) : null;
        return target == null ? entity : target;
    }

    /**
     * The entity a field of the given type refers to, or null when it is no reference.
     */
    public static String refTarget(String type, String field) {
        String kind = META.getProperty(type + "." + field);
        if (kind == null && "fbasedataid".equals(field)) {
            String multi = META.getProperty(type);
            return multi != null && multi.endsWith("[]") && multi.length() > 2 && type.indexOf('.') > 0
                    ? multi.substring(0, multi.length() - 2) : null;
        }
        return kind == null || kind.endsWith("[]") ? null : kind;
    }

    public static synchronized long nextId() {
        return ++lastId;
    }

    /**
     * An empty object of the entity (or entry row type) with a fresh id and empty entries.
     */
    public static synchronized DynamicObject newDynamicObject(String entity) {
        DynamicObject object = new DynamicObject(new DynamicObjectType(entityName(entity)));
        object.set("id", ++lastId);
        return addEntries(object);
    }

    /**
     * A copy of the referenced object; one holding only the id when the store lacks it; null for
     * no id (null, empty or 0).
     */
    public static synchronized DynamicObject resolve(String entity, Object id) {
        Object key = toId(id);
        if (key == null || Long.valueOf(0L).equals(key)) {
            return null;
        }
        DynamicObject stored = rows(entity).get(key);
        if (stored != null) {
            return copy(stored);
        }
        DynamicObject object = new DynamicObject(new DynamicObjectType(entity));
        object.set("id", key);
        return addEntries(object);
    }

    public static synchronized DynamicObject[] load(String entity, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> found = select(entityName(entity), filters, orderBy);
        int size = top < 0 ? found.size() : Math.min(top, found.size());
        DynamicObject[] result = new DynamicObject[size];
        for (int i = 0; i < size; i++) {
            result[i] = copy(found.get(i));
        }
        return result;
    }

    public static synchronized DynamicObject[] load(Object[] ids, String entity) {
        Map<Object, DynamicObject> rows = rows(entityName(entity));
        List<DynamicObject> result = new ArrayList<>(ids.length);
        for (Object id : ids) {
            DynamicObject stored = rows.get(toId(id));
            if (stored != null) {
                result.add(copy(stored));
            }
        }
        return result.toArray(new DynamicObject[0]);
    }

    public static synchronized List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        List<Object> result = new ArrayList<>();
        for (DynamicObject stored : select(entityName(entity), filters, orderBy)) {
            if (top >= 0 && result.size() >= top) {
                break;
            }
            result.add(stored.getValues().get("id"));
        }
        return result;
    }

    /**
     * Flat rows, one property per select item named by its alias ("a.b as x") or its text. An
     * item through an entry or multi-select gives a row per entry row (several: every combination;
     * none: nulls); a reference gives its id.
     */
    public static synchronized DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        String name = entityName(entity);
        DynamicObjectType rowType = new DynamicObjectType(name);
        List<String[]> items = new ArrayList<>();
        for (String item : selectFields.split(",")) {
            String[] parts = item.trim().split("(?i)\\s+as\\s+");
            if (!parts[0].isEmpty()) {
                items.add(new String[]{parts[0].trim(), parts[parts.length - 1].trim()});
            }
        }
        DynamicObjectCollection result = new DynamicObjectCollection(rowType);
        for (DynamicObject stored : select(name, filters, orderBy)) {
            List<String> entries = new ArrayList<>();
            for (String[] item : items) {
                findEntries(stored, item[0], entries);
            }
            List<Map<String, Object>> combinations = new ArrayList<>();
            combinations.add(new HashMap<>());
            for (String entry : entries) {
                List<Map<String, Object>> next = new ArrayList<>();
                for (Map<String, Object> combination : combinations) {
                    Object rows = valueAt(stored, combination, entry);
                    List<?> list = rows instanceof DynamicObjectCollection && !((List<?>) rows).isEmpty()
                            ? (List<?>) rows : Collections.singletonList(null);
                    for (Object row : list) {
                        Map<String, Object> extended = new HashMap<>(combination);
                        extended.put(entry, row);
                        next.add(extended);
                    }
                }
                combinations = next;
            }
            for (Map<String, Object> combination : combinations) {
                DynamicObject row = new DynamicObject(rowType);
                for (String[] item : items) {
                    row.set(item[1], valueAt(stored, combination, item[0]));
                }
                result.add(row);
            }
        }
        return result;
    }

    /**
     * Inserts or replaces each object by id (a missing id is given); references are kept as ids.
     */
    public static synchronized void save(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            Object id = toId(object.getValues().get("id"));
            if (id == null || Long.valueOf(0L).equals(id)) {
                object.set("id", ++lastId);
            }
            DynamicObject stored = copy(object);
            table(stored.getDataEntityType().getName()).put(stored.getValues().get("id"), stored);
        }
    }

    public static synchronized int delete(String entity, QFilter[] filters) {
        List<DynamicObject> found = select(entityName(entity), filters, null);
        for (DynamicObject stored : found) {
            rows(entityName(entity)).remove(stored.getValues().get("id"));
        }
        return found.size();
    }

    /**
     * Every value at the path, through references, entries and multi-selects; a reference gives
     * its id.
     */
    public static synchronized List<Object> values(DynamicObject object, String path) {
        List<Object> result = new ArrayList<>();
        walk(object, path.split("\\."), 0, result, true);
        return result;
    }

    /**
     * Loose order: numbers by value, true/false as "1"/"0", dates by time, else text; null first.
     */
    public static int compare(Object a, Object b) {
        a = scalar(a);
        b = scalar(b);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        try {
            if (a instanceof Date || b instanceof Date) {
                return toDate(a).compareTo(toDate(b));
            }
            if (a instanceof Number || b instanceof Number) {
                return new BigDecimal(a.toString().trim()).compareTo(new BigDecimal(b.toString().trim()));
            }
        } catch (RuntimeException e) {
            // not comparable that way: compared as text below
        }
        return a.toString().compareTo(b.toString());
    }

    public static String formatDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        boolean day = calendar.get(Calendar.HOUR_OF_DAY) == 0 && calendar.get(Calendar.MINUTE) == 0
                && calendar.get(Calendar.SECOND) == 0;
        return new SimpleDateFormat(day ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss").format(date);
    }

    public static Date toDate(Object value) {
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not a date: " + text, e);
        }
    }

    private static List<DynamicObject> select(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject stored : rows(entity).values()) {
            boolean match = true;
            for (int i = 0; filters != null && i < filters.length && match; i++) {
                match = filters[i] == null || filters[i].test(stored);
            }
            if (match) {
                result.add(stored);
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            String[] order = orderBy.trim().split("\\s+");
            int sign = order.length > 1 && "desc".equalsIgnoreCase(order[1]) ? -1 : 1;
            result.sort((a, b) -> sign * compare(first(a, order[0]), first(b, order[0])));
        }
        return result;
    }

    private static Object first(DynamicObject object, String path) {
        List<Object> found = values(object, path);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Walks the path; all: every row of a collection, else its first (a path ending at a
     * collection then gives the collection).
     */
    private static void walk(Object current, String[] path, int index, List<Object> result, boolean all) {
        if (current instanceof DynamicObjectCollection && (all || index < path.length)) {
            for (DynamicObject row : (DynamicObjectCollection) current) {
                walk(row, path, index, result, all);
                if (!all) {
                    return;
                }
            }
            return;
        }
        if (index == path.length) {
            result.add(current instanceof DynamicObject ? ((DynamicObject) current).getValues().get("id") : current);
            return;
        }
        if (!(current instanceof DynamicObject)) {
            return;
        }
        DynamicObject object = (DynamicObject) current;
        Object value = object.getValues().get(path[index]);
        String target = refTarget(object.getDataEntityType().getName(), path[index]);
        if (target != null && value != null && !(value instanceof DynamicObject)) {
            if (index + 2 == path.length && "id".equals(path[index + 1])) {
                result.add(toId(value));
                return;
            }
            value = index + 1 < path.length ? rows(target).get(toId(value)) : toId(value);
        }
        walk(value, path, index + 1, result, all);
    }

    /**
     * The value at the path, starting from the deepest entry row of the combination it passes.
     */
    private static Object valueAt(DynamicObject stored, Map<String, Object> combination, String path) {
        Object start = stored;
        String rest = path;
        for (Map.Entry<String, Object> entry : combination.entrySet()) {
            String entryPath = entry.getKey();
            if (path.startsWith(entryPath + ".") && path.length() - entryPath.length() - 1 < rest.length()) {
                start = entry.getValue();
                rest = path.substring(entryPath.length() + 1);
            }
        }
        List<Object> result = new ArrayList<>(1);
        walk(start, rest.split("\\."), 0, result, false);
        return result.isEmpty() ? null : result.get(0);
    }

    /**
     * Adds the entries and multi-selects the path passes (followed by more of the path), parents
     * first, found on the first rows.
     */
    private static void findEntries(DynamicObject stored, String path, List<String> entries) {
        String[] parts = path.split("\\.");
        Object current = stored;
        String prefix = null;
        for (int i = 0; i < parts.length - 1 && current instanceof DynamicObject; i++) {
            DynamicObject object = (DynamicObject) current;
            Object value = object.getValues().get(parts[i]);
            prefix = prefix == null ? parts[i] : prefix + "." + parts[i];
            String target = refTarget(object.getDataEntityType().getName(), parts[i]);
            if (value instanceof DynamicObjectCollection) {
                if (!entries.contains(prefix)) {
                    entries.add(prefix);
                }
                List<?> rows = (List<?>) value;
                value = rows.isEmpty() ? null : rows.get(0);
            } else if (target != null && value != null && !(value instanceof DynamicObject)) {
                value = rows(target).get(toId(value));
            }
            current = value;
        }
    }

    private static DynamicObject fromJson(String type, Map<?, ?> row) {
        DynamicObject object = new DynamicObject(new DynamicObjectType(type));
        for (Map.Entry<?, ?> entry : row.entrySet()) {
            String field = entry.getKey().toString();
            Object value = entry.getValue();
            if (value instanceof List) {
                DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(type + "." + field));
                for (Object item : (List<?>) value) {
                    if (isMulti(type, field)) {
                        DynamicObject selected = new DynamicObject(new DynamicObjectType(type + "." + field));
                        selected.set("fbasedataid", toId(item));
                        rows.add(selected);
                    } else {
                        rows.add(fromJson(type + "." + field, (Map<?, ?>) item));
                    }
                }
                value = rows;
            } else if ("id".equals(field) || refTarget(type, field) != null) {
                value = toId(value);
                if ("id".equals(field) && value instanceof Long) {
                    lastId = Math.max(lastId, (Long) value);
                }
            }
            object.set(field, value);
        }
        return addEntries(object);
    }

    private static Map<String, Object> toJsonRow(DynamicObject object) {
        Map<String, Object> result = new LinkedHashMap<>();
        String type = object.getDataEntityType().getName();
        for (Map.Entry<String, Object> entry : object.getValues().entrySet()) {
            Object value = entry.getValue();
            if (value instanceof DynamicObjectCollection) {
                boolean multi = isMulti(type, entry.getKey());
                List<Object> rows = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(multi ? row.getValues().get("fbasedataid") : toJsonRow(row));
                }
                value = rows;
            } else if (value instanceof Date) {
                value = formatDate((Date) value);
            }
            result.put(entry.getKey(), value);
        }
        return result;
    }

    /**
     * A deep copy in stored form: references (and anything held as an object) as ids.
     */
    private static DynamicObject copy(DynamicObject source) {
        String type = source.getDataEntityType().getName();
        DynamicObject object = new DynamicObject(new DynamicObjectType(type));
        for (Map.Entry<String, Object> entry : source.getValues().entrySet()) {
            String field = entry.getKey();
            Object value = entry.getValue();
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(type + "." + field));
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(copy(row));
                }
                value = rows;
            } else if ("id".equals(field) || value instanceof DynamicObject || refTarget(type, field) != null) {
                value = toId(value);
                if ("id".equals(field) && value instanceof Long) {
                    lastId = Math.max(lastId, (Long) value);
                }
            }
            object.set(field, value);
        }
        return object;
    }

    /**
     * Adds the empty entries and multi-selects the object's type declares and it lacks.
     */
    private static DynamicObject addEntries(DynamicObject object) {
        String prefix = object.getDataEntityType().getName() + ".";
        for (String key : META.stringPropertyNames()) {
            String field = key.startsWith(prefix) ? key.substring(prefix.length()) : "";
            if (!field.isEmpty() && field.indexOf('.') < 0 && META.getProperty(key).endsWith("[]")
                    && !object.getValues().containsKey(field)) {
                object.set(field, new DynamicObjectCollection(new DynamicObjectType(key)));
            }
        }
        return object;
    }

    /**
     * An id as stored: a whole number as Long, an object as its id, empty text as null.
     */
    private static Object toId(Object value) {
        if (value instanceof DynamicObject) {
            return toId(((DynamicObject) value).getValues().get("id"));
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            String text = ((String) value).trim();
            return text.isEmpty() ? null : text.matches("-?\\d{1,18}") ? (Object) Long.valueOf(text) : text;
        }
        return value;
    }

    private static boolean isMulti(String type, String field) {
        String kind = META.getProperty(type + "." + field);
        return kind != null && kind.endsWith("[]") && kind.length() > 2;
    }

    private static Object scalar(Object value) {
        if (value instanceof DynamicObject) {
            return toId(value);
        }
        return value instanceof Boolean ? ((Boolean) value ? "1" : "0") : value;
    }

    private static Map<Object, DynamicObject> rows(String entity) {
        Map<Object, DynamicObject> rows = TABLES.get(entity);
        return rows == null ? Collections.<Object, DynamicObject>emptyMap() : rows;
    }

    private static Map<Object, DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(entity, key -> new LinkedHashMap<>());
    }
}
