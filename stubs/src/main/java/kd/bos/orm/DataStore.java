package kd.bos.orm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.entity.EntryType;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the host platform's database: every saved object is kept in memory under its
 * entity name and primary key. Saves and loads copy the object with its entry rows; a referenced
 * object (base data) is kept as a reference and, when loaded, replaced by the stored version of it,
 * so a load sees the current base data.
 */
public final class DataStore {

    private static final int REFERENCE_DEPTH = 3;

    private static Map<String, Map<Object, DynamicObject>> tables = new HashMap<>();

    private DataStore() {
    }

    /** Forgets every stored object (a new, empty database). */
    public static synchronized void clear() {
        tables = new HashMap<>();
    }

    /** Stores a copy of the object, giving it and its new entry rows ids first. */
    public static synchronized DynamicObject save(DynamicObject object) {
        assignIds(object);
        String name = object.getDataEntityType().getName();
        DynamicObject copy = copy(object, 0);
        Map<String, Map<Object, DynamicObject>> next = new HashMap<>(tables);
        Map<Object, DynamicObject> table = new LinkedHashMap<>(next.getOrDefault(name, new LinkedHashMap<>()));
        table.put(key(object.getPkValue()), copy);
        next.put(name, table);
        tables = next;
        return object;
    }

    public static synchronized boolean delete(String entity, Object pk) {
        Map<Object, DynamicObject> table = tables.get(entity);
        if (table == null || !table.containsKey(key(pk))) {
            return false;
        }
        Map<String, Map<Object, DynamicObject>> next = new HashMap<>(tables);
        Map<Object, DynamicObject> copy = new LinkedHashMap<>(table);
        copy.remove(key(pk));
        next.put(entity, copy);
        tables = next;
        return true;
    }

    /** A copy of the stored object, or null. */
    public static synchronized DynamicObject get(String entity, Object pk) {
        DynamicObject stored = tables.getOrDefault(entity, Map.of()).get(key(pk));
        return stored == null ? null : copy(stored, REFERENCE_DEPTH);
    }

    /** Copies of the stored objects of an entity that pass every filter, in saving order. */
    public static synchronized List<DynamicObject> query(String entity, QFilter[] filters) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject stored : tables.getOrDefault(entity, Map.of()).values()) {
            DynamicObject candidate = copy(stored, REFERENCE_DEPTH);
            boolean pass = true;
            if (filters != null) {
                for (QFilter filter : filters) {
                    if (filter != null && !filter.test(candidate)) {
                        pass = false;
                        break;
                    }
                }
            }
            if (pass) {
                result.add(candidate);
            }
        }
        return result;
    }

    /** The whole database as it is now; stored objects are never changed in place. */
    public static synchronized Object snapshot() {
        return tables;
    }

    @SuppressWarnings("unchecked")
    public static synchronized void restore(Object snapshot) {
        tables = (Map<String, Map<Object, DynamicObject>>) snapshot;
    }

    /** A deep copy of the object and its entry rows; referenced objects are shared. */
    public static DynamicObject copy(DynamicObject source) {
        return copy(source, 0);
    }

    private static DynamicObject copy(DynamicObject source, int depth) {
        DynamicObject target = new DynamicObject(source.getDynamicObjectType());
        for (Map.Entry<String, Object> value : source.getValues().entrySet()) {
            target.set(value.getKey(), copyValue(value.getValue(), target, depth));
        }
        return target;
    }

    private static Object copyValue(Object value, DynamicObject owner, int depth) {
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) value;
            DynamicObjectCollection copy = new DynamicObjectCollection(rows.getDynamicObjectType(), owner);
            for (DynamicObject row : rows) {
                copy.add(copy(row, depth));
            }
            return copy;
        }
        if (value instanceof DynamicObject && depth > 0) {
            DynamicObject reference = (DynamicObject) value;
            DynamicObjectType type = reference.getDynamicObjectType();
            if (type != null && !(type instanceof EntryType)) {
                DynamicObject stored = tables.getOrDefault(type.getName(), Map.of()).get(key(reference.getPkValue()));
                return copy(stored == null ? reference : stored, depth - 1);
            }
        }
        return value;
    }

    private static void assignIds(DynamicObject object) {
        if (isEmptyKey(object.getPkValue())) {
            object.setPkValue(DB.genLongIds(object.getDataEntityType().getName(), 1)[0]);
        }
        for (Object value : object.getValues().values()) {
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    assignIds(row);
                }
            }
        }
    }

    private static boolean isEmptyKey(Object pk) {
        return pk == null || (pk instanceof Number && ((Number) pk).longValue() == 0L) || "".equals(pk);
    }

    /** Keys compare by value, so 5 and 5L and "5" name the same record. */
    public static Object key(Object pk) {
        if (pk instanceof DynamicObject) {
            pk = ((DynamicObject) pk).getPkValue();
        }
        return pk == null ? null : pk.toString();
    }
}
