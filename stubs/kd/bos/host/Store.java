/*
 * Host platform stand-in: the in-memory store that stands for the platform's database. It keeps
 * every saved bill by table (the entity's own, or the one it shares, see Registry.tableOf) and id (references as entity and id, entries as nested rows),
 * the ids it hands out, running numbers and a journal of
 * changes so that a transaction can be rolled back. It reads and writes the JSON data file of the
 * runner: bills by entity name, a reference as {"$ref": entity, "id": n}, dates as yyyy-MM-dd,
 * numbers with a point as decimals.
 */
package kd.bos.host;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;

public class Store {

    /** A reference to a bill or base data record as the store keeps it. */
    public static final class Ref {
        public final String entity;
        public final Object id;

        public Ref(String entity, Object id) {
            this.entity = entity;
            this.id = id;
        }
    }

    /** Ids the store hands out are as long as the platform's (beyond the int range). */
    private static final long FIRST_ID = 1_000_000_000_000L;

    private static final Store INSTANCE = new Store();

    private final Map<String, MainEntityType> types = new HashMap<>();
    private final Map<String, LinkedHashMap<Long, DynamicObject>> bills = new LinkedHashMap<>();
    private final Map<String, Integer> numbers = new HashMap<>();
    private final List<Runnable> journal = new ArrayList<>();
    private long nextId = FIRST_ID;

    public static Store get() {
        return INSTANCE;
    }

    public synchronized void clear() {
        types.clear();
        bills.clear();
        numbers.clear();
        journal.clear();
        nextId = FIRST_ID;
    }

    // ---- types and ids

    public synchronized MainEntityType type(String entity) {
        return types.computeIfAbsent(entity, MainEntityType::new);
    }

    public synchronized long newId() {
        return nextId++;
    }

    /** A stable number for the entity's main table. */
    public synchronized long tableId(String entity) {
        return entity.hashCode() & 0x7fffffffL;
    }

    public synchronized String nextNumber(String entity) {
        int number = numbers.merge(entity, 1, Integer::sum);
        journal.add(() -> numbers.merge(entity, -1, Integer::sum));
        return entity.toUpperCase() + "-" + String.format("%06d", number);
    }

    // ---- bills

    public synchronized List<DynamicObject> loadAll(String entity) {
        List<DynamicObject> result = new ArrayList<>();
        Map<Long, DynamicObject> stored = bills.get(Registry.get().tableOf(entity));
        if (stored != null) {
            for (DynamicObject bill : stored.values()) {
                result.add(copy(bill, type(entity)));
            }
        }
        return result;
    }

    public synchronized DynamicObject load(String entity, Object id) {
        Map<Long, DynamicObject> stored = bills.get(Registry.get().tableOf(entity));
        DynamicObject bill = stored == null || id == null ? null : stored.get(toDecimal(id).longValue());
        return bill == null ? null : copy(bill, type(entity));
    }

    public synchronized boolean contains(String entity, Object id) {
        Map<Long, DynamicObject> stored = bills.get(Registry.get().tableOf(entity));
        return stored != null && id != null && stored.containsKey(toDecimal(id).longValue());
    }

    public DynamicObject resolve(Ref ref) {
        DynamicObject bill = load(ref.entity, ref.id);
        if (bill == null) {
            bill = new DynamicObject(type(ref.entity));
            bill.set("id", ref.id);
        }
        return bill;
    }

    /**
     * Saves the bill: a new bill and new entry rows get ids (written back to the given objects);
     * the values the bill holds replace the stored ones, values it does not hold stay, and the
     * rows of each entry it holds replace the stored rows (merged by id).
     */
    public synchronized void save(DynamicObject bill) {
        String entity = Registry.get().tableOf(bill.getDataEntityType().getName());
        assignIds(bill);
        long id = toDecimal(bill.getPkValue()).longValue();
        LinkedHashMap<Long, DynamicObject> stored = bills.computeIfAbsent(entity, k -> new LinkedHashMap<>());
        DynamicObject before = stored.get(id);
        DynamicObject after = before == null ? new DynamicObject(type(entity)) : copy(before, type(entity));
        merge(after, bill);
        stored.put(id, after);
        journal.add(() -> {
            if (before == null) {
                stored.remove(id);
            } else {
                stored.put(id, before);
            }
        });
    }

    public synchronized boolean delete(String entity, Object id) {
        Map<Long, DynamicObject> stored = bills.get(Registry.get().tableOf(entity));
        if (stored == null || id == null) {
            return false;
        }
        long key = toDecimal(id).longValue();
        DynamicObject before = stored.remove(key);
        if (before != null) {
            journal.add(() -> stored.put(key, before));
        }
        return before != null;
    }

    /** The tables that hold bills (an entity sharing another's table is not listed). */
    public synchronized List<String> entities() {
        return new ArrayList<>(bills.keySet());
    }

    private void assignIds(DynamicObject object) {
        if (toDecimal(object.getPkValue()).longValue() == 0L) {
            object.set("id", newId());
        } else if (toDecimal(object.getPkValue()).longValue() >= nextId) {
            nextId = toDecimal(object.getPkValue()).longValue() + 1;
        }
        for (Object value : object.getValues().values()) {
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    assignIds(row);
                }
            }
        }
    }

    private void merge(DynamicObject target, DynamicObject source) {
        for (Map.Entry<String, Object> entry : source.getValues().entrySet()) {
            Object value = entry.getValue();
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) value;
                Map<Long, DynamicObject> oldRows = new HashMap<>();
                Object old = target.getValues().get(entry.getKey());
                if (old instanceof DynamicObjectCollection) {
                    for (DynamicObject row : (DynamicObjectCollection) old) {
                        oldRows.put(toDecimal(row.getPkValue()).longValue(), row);
                    }
                }
                DynamicObjectCollection merged = new DynamicObjectCollection(rows.getDynamicObjectType());
                for (DynamicObject row : rows) {
                    DynamicObject oldRow = oldRows.get(toDecimal(row.getPkValue()).longValue());
                    DynamicObject newRow = oldRow != null ? oldRow : new DynamicObject(rows.getDynamicObjectType());
                    merge(newRow, row);
                    merged.add(newRow);
                }
                target.set(entry.getKey(), merged);
            } else {
                target.set(entry.getKey(), stored(value));
            }
        }
    }

    private static Object stored(Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) value;
            return new Ref(ref.getDataEntityType().getName(), ref.getPkValue());
        }
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        return value;
    }

    /** A deep copy; references stay references, entries are copied row by row. */
    private static DynamicObject copy(DynamicObject source, DynamicObjectType type) {
        DynamicObject target = new DynamicObject(type);
        for (Map.Entry<String, Object> entry : source.getValues().entrySet()) {
            Object value = entry.getValue();
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) value;
                DynamicObjectType rowType = type.getOrCreateEntryType(entry.getKey());
                DynamicObjectCollection copied = new DynamicObjectCollection(rowType);
                for (DynamicObject row : rows) {
                    copied.add(copy(row, rowType));
                }
                target.set(entry.getKey(), copied);
            } else if (value instanceof Date) {
                target.getValues().put(entry.getKey(), new Date(((Date) value).getTime()));
            } else {
                target.getValues().put(entry.getKey(), value);
            }
        }
        return target;
    }

    // ---- transactions

    public synchronized int mark() {
        return journal.size();
    }

    public synchronized void rollback(int mark) {
        while (journal.size() > mark) {
            journal.remove(journal.size() - 1).run();
        }
    }

    // ---- conversions

    public static BigDecimal toDecimal(Object value) {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof DynamicObject) {
            return toDecimal(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Ref) {
            return toDecimal(((Ref) value).id);
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return BigDecimal.ZERO;
        }
        if ("true".equalsIgnoreCase(text) || "false".equalsIgnoreCase(text)) {
            return "true".equalsIgnoreCase(text) ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        return new BigDecimal(text);
    }

    public static boolean toBoolean(Object value) {
        if (value == null) {
            return false;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        }
        String text = value.toString().trim();
        return "true".equalsIgnoreCase(text) || "1".equals(text);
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
        String[] patterns = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "yyyyMMdd"};
        for (String pattern : patterns) {
            if (text.length() == pattern.length()) {
                try {
                    SimpleDateFormat format = new SimpleDateFormat(pattern);
                    format.setLenient(false);
                    return format.parse(text);
                } catch (ParseException e) {
                    // the next pattern may fit
                }
            }
        }
        throw new IllegalArgumentException("not a date: " + text);
    }

    // ---- JSON form of the data file

    /** Loads every bill of the data file: {"entity": [ {bill}, ... ], ...}. */
    public void loadJson(JSONObject data) {
        for (String entity : data.keySet()) {
            JSONArray rows = data.getJSONArray(entity);
            for (int i = 0; i < rows.size(); i++) {
                save(fromJson(rows.getJSONObject(i), type(entity)));
            }
        }
        journal.clear();
    }

    public static DynamicObject fromJson(JSONObject json, DynamicObjectType type) {
        DynamicObject bill = new DynamicObject(type);
        for (Map.Entry<String, Object> entry : json.entrySet()) {
            bill.set(entry.getKey(), fromJsonValue(entry.getValue(), type, entry.getKey()));
        }
        return bill;
    }

    private static Object fromJsonValue(Object value, DynamicObjectType type, String key) {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            if (object.containsKey("$ref")) {
                DynamicObject ref = new DynamicObject(get().type(object.getString("$ref")));
                ref.set("id", object.getLong("id"));
                return ref;
            }
            return object.toJSONString();
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            DynamicObjectType rowType = type.getOrCreateEntryType(key);
            DynamicObjectCollection rows = new DynamicObjectCollection(rowType);
            for (int i = 0; i < array.size(); i++) {
                rows.add(fromJson(array.getJSONObject(i), rowType));
            }
            return rows;
        }
        if (value instanceof String && ((String) value).matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?")) {
            return toDate(value);
        }
        if (value instanceof Integer) {
            return ((Integer) value).longValue();
        }
        return value;
    }

    public synchronized JSONObject toJson() {
        JSONObject data = new JSONObject(true);
        for (Map.Entry<String, LinkedHashMap<Long, DynamicObject>> entity : bills.entrySet()) {
            JSONArray rows = new JSONArray();
            for (DynamicObject bill : entity.getValue().values()) {
                rows.add(toJson(bill));
            }
            data.put(entity.getKey(), rows);
        }
        return data;
    }

    public static JSONObject toJson(DynamicObject bill) {
        JSONObject json = new JSONObject(true);
        for (Map.Entry<String, Object> entry : bill.getValues().entrySet()) {
            json.put(entry.getKey(), toJsonValue(entry.getValue()));
        }
        return json;
    }

    private static Object toJsonValue(Object value) {
        if (value instanceof DynamicObjectCollection) {
            JSONArray rows = new JSONArray();
            for (DynamicObject row : (DynamicObjectCollection) value) {
                rows.add(toJson(row));
            }
            return rows;
        }
        if (value instanceof DynamicObject || value instanceof Ref) {
            Object stored = value instanceof Ref ? value : stored(value);
            JSONObject ref = new JSONObject(true);
            ref.put("$ref", ((Ref) stored).entity);
            ref.put("id", ((Ref) stored).id);
            return ref;
        }
        if (value instanceof Date) {
            Date date = (Date) value;
            String time = new SimpleDateFormat("HH:mm:ss").format(date);
            return new SimpleDateFormat("00:00:00".equals(time) ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss").format(date);
        }
        if (value instanceof BigDecimal && ((BigDecimal) value).scale() <= 0) {
            return ((BigDecimal) value).setScale(1);
        }
        return value;
    }
}
