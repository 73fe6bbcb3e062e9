/*
 * Host platform stand-in: evaluates QFilters and queries in memory over the store. A path reads
 * through references and entry rows; a condition on an entry field holds when one row meets it,
 * unless the query lists that entry's rows one by one, when it is read on each listed row. A query
 * returns flat rows keyed by the selected path or its alias ("path alias", "path as alias"); a
 * reference selected alone gives its id, an entry selected alone its listed row's id.
 */
package kd.bos.host;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public final class Query {

    private Query() {
    }

    /** The stored bills of the entity that meet every filter. */
    public static List<DynamicObject> load(String entity, QFilter[] filters) {
        List<DynamicObject> result = new ArrayList<>();
        // Every stored bill of the entity is read and filtered in memory, one at a time, instead
        // of going through a database query as the platform does.
        for (DynamicObject bill : Store.get().loadAll(entity)) {
            if (test(bill, filters, Collections.emptyMap())) {
                result.add(bill);
            }
        }
        return result;
    }

    public static boolean test(DynamicObject bill, QFilter[] filters, Map<String, DynamicObject> rows) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !test(bill, filter, rows)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean test(DynamicObject bill, QFilter filter, Map<String, DynamicObject> rows) {
        boolean result = compare(values(bill, filter.getProperty(), rows), filter.getCP(), filter.getValue());
        for (Object[] nest : filter.getNests()) {
            boolean next = test(bill, (QFilter) nest[1], rows);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    /** Every value the path reaches; through an entry, one per row (or the listed row). */
    public static List<Object> values(DynamicObject object, String path, Map<String, DynamicObject> rows) {
        List<Object> result = new ArrayList<>();
        collect(object, path, "", rows, result);
        return result;
    }

    private static void collect(DynamicObject object, String path, String prefix, Map<String, DynamicObject> rows,
                                List<Object> result) {
        if (object == null) {
            result.add(null);
            return;
        }
        if (object.getValues().containsKey(path)) {
            result.add(object.get(path));
            return;
        }
        int dot = path.indexOf('.');
        String head = dot < 0 ? path : path.substring(0, dot);
        Object value = object.get(head);
        if (dot < 0) {
            // property names are not case-sensitive in filters ("ID")
            for (String key : value == null ? object.getValues().keySet() : Collections.<String>emptySet()) {
                if (key.equalsIgnoreCase(head)) {
                    value = object.get(key);
                }
            }
            result.add(value);
            return;
        }
        String rest = path.substring(dot + 1);
        String entry = prefix.isEmpty() ? head : prefix + "." + head;
        if (value instanceof DynamicObjectCollection) {
            DynamicObject row = rows.get(entry);
            if (row != null) {
                collect(row, rest, entry, rows, result);
            } else {
                for (DynamicObject each : (DynamicObjectCollection) value) {
                    collect(each, rest, entry, rows, result);
                }
            }
        } else if (value instanceof DynamicObject) {
            collect((DynamicObject) value, rest, "", Collections.emptyMap(), result);
        } else {
            result.add(null);
        }
    }

    // ---- comparison

    private static boolean compare(List<Object> values, String cp, Object expected) {
        if ("!=".equals(cp) || "not in".equals(cp) || "is null".equals(cp)) {
            String positive = "not in".equals(cp) ? "in" : "is null".equals(cp) ? "is not null" : "=";
            return !compare(values, positive, expected);
        }
        for (Object value : values) {
            if (compareOne(value, cp, expected)) {
                return true;
            }
        }
        return false;
    }

    private static boolean compareOne(Object value, String cp, Object expected) {
        switch (cp) {
            case "=":
                return same(value, expected);
            case "in":
                for (Object each : list(expected)) {
                    if (same(value, each)) {
                        return true;
                    }
                }
                return false;
            case "is not null":
                return !isEmpty(value);
            case ">":
                return order(value, expected) > 0;
            case ">=":
                return order(value, expected) >= 0;
            case "<":
                return order(value, expected) < 0;
            case "<=":
                return order(value, expected) <= 0;
            default:
                // Only =, in, is not null, the four orderings and their negations are known here.
                // Any other comparison, such as like, throws, whereas the platform's filters also
                // accept like.
                throw new IllegalArgumentException("comparison not known: " + cp);
        }
    }

    private static List<Object> list(Object value) {
        if (value == null) {
            return Collections.emptyList();
        }
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        if (value.getClass().isArray()) {
            List<Object> result = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) {
                result.add(Array.get(value, i));
            }
            return result;
        }
        return Collections.singletonList(value);
    }

    private static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        if ("true".equals(value) || "false".equals(value)) {
            return "true".equals(value) ? "1" : "0";
        }
        return value;
    }

    private static boolean isEmpty(Object value) {
        Object plain = plain(value);
        return plain == null || "".equals(plain.toString().trim()) || "0".equals(plain)
                || (plain instanceof Number && Store.toDecimal(plain).signum() == 0);
    }

    private static boolean same(Object value, Object expected) {
        Object left = plain(value);
        Object right = plain(expected);
        if (left == null || right == null) {
            return isEmpty(left) && isEmpty(right);
        }
        if (isNumber(left) && isNumber(right)) {
            return Store.toDecimal(left).compareTo(Store.toDecimal(right)) == 0;
        }
        if (left instanceof Date || right instanceof Date) {
            return Store.toDate(left).getTime() == Store.toDate(right).getTime();
        }
        return left.toString().equals(right.toString());
    }

    private static boolean isNumber(Object value) {
        return value instanceof Number || value instanceof String && ((String) value).matches("-?\\d+(\\.\\d+)?");
    }

    private static int order(Object value, Object expected) {
        Object left = plain(value);
        Object right = plain(expected);
        if (left instanceof Date || right instanceof Date) {
            if (left == null || right == null) {
                return left == null ? -1 : 1;
            }
            return Store.toDate(left).compareTo(Store.toDate(right));
        }
        if ((left == null || isNumber(left)) && (right == null || isNumber(right))) {
            return Store.toDecimal(left).compareTo(Store.toDecimal(right));
        }
        return String.valueOf(left).compareTo(String.valueOf(right));
    }

    // ---- flat queries

    /** The flat rows of a query on the entity. */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters,
                                                String orderBy, int top) {
        List<String[]> fields = new ArrayList<>();
        for (String item : selectFields.split(",")) {
            String[] parts = item.trim().split("\\s+");
            if (parts[0].isEmpty()) {
                continue;
            }
            String alias = parts.length >= 3 && "as".equalsIgnoreCase(parts[1]) ? parts[2]
                    : parts.length >= 2 ? parts[parts.length - 1] : parts[0];
            fields.add(new String[]{parts[0], alias});
        }
        // an order field that is not selected is read along (as the platform sorts by it all the same)
        List<String> orderFields = new ArrayList<>();
        for (String item : orderBy == null ? new String[0] : orderBy.split(",")) {
            String path = item.trim().split("\\s+")[0];
            if (!path.isEmpty() && fields.stream().noneMatch(field -> field[1].equals(path))) {
                orderFields.add(path);
            }
        }
        DynamicObjectType rowType = new DynamicObjectType(entity);
        DynamicObjectCollection result = new DynamicObjectCollection(rowType);
        for (DynamicObject bill : Store.get().loadAll(entity)) {
            String listed = listedEntry(bill, fields);
            for (Map<String, DynamicObject> rows : expand(bill, listed)) {
                if (!test(bill, filters, rows)) {
                    continue;
                }
                DynamicObject row = new DynamicObject(rowType);
                for (String[] field : fields) {
                    List<Object> found = values(bill, field[0], rows);
                    Object value = found.isEmpty() ? null : found.get(0);
                    if (value instanceof DynamicObjectCollection) {
                        value = rows.get(field[0]);
                    }
                    row.set(field[1], value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
                }
                for (String path : orderFields) {
                    List<Object> found = values(bill, path, rows);
                    Object value = found.isEmpty() ? null : found.get(0);
                    row.set(path, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
                }
                result.add(row);
            }
        }
        sort(result, orderBy);
        if (top > 0 && result.size() > top) {
            result.subList(top, result.size()).clear();
        }
        return result;
    }

    /** The deepest entry (as "entry" or "entry.subentry") that a selected field reads. */
    private static String listedEntry(DynamicObject bill, List<String[]> fields) {
        String deepest = "";
        for (String[] field : fields) {
            String[] parts = field[0].split("\\.");
            DynamicObject object = bill;
            String prefix = "";
            for (int i = 0; i < parts.length && object != null; i++) {
                Object value = object.get(parts[i]);
                if (value instanceof DynamicObjectCollection) {
                    prefix = prefix.isEmpty() ? parts[i] : prefix + "." + parts[i];
                    DynamicObjectCollection rows = (DynamicObjectCollection) value;
                    object = rows.isEmpty() ? new DynamicObject(rows.getDynamicObjectType()) : rows.get(0);
                } else {
                    break;
                }
            }
            if (prefix.split("\\.").length > deepest.split("\\.").length || deepest.isEmpty()) {
                deepest = prefix;
            }
        }
        return deepest;
    }

    private static List<Map<String, DynamicObject>> expand(DynamicObject bill, String entry) {
        List<Map<String, DynamicObject>> result = new ArrayList<>();
        result.add(new HashMap<>());
        if (entry.isEmpty()) {
            return result;
        }
        String prefix = "";
        for (String part : entry.split("\\.")) {
            String parent = prefix;
            prefix = prefix.isEmpty() ? part : prefix + "." + part;
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            for (Map<String, DynamicObject> rows : result) {
                DynamicObject owner = parent.isEmpty() ? bill : rows.get(parent);
                for (DynamicObject row : owner.getDynamicObjectCollection(part)) {
                    Map<String, DynamicObject> more = new HashMap<>(rows);
                    more.put(prefix, row);
                    next.add(more);
                }
            }
            result = next;
        }
        return result;
    }

    public static void sort(List<DynamicObject> rows, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> comparator = null;
        for (String item : orderBy.split(",")) {
            String[] parts = item.trim().split("\\s+");
            boolean desc = parts.length > 1 && "desc".equalsIgnoreCase(parts[1]);
            Comparator<DynamicObject> next = (a, b) -> order(a.get(parts[0]), b.get(parts[0]));
            next = desc ? next.reversed() : next;
            comparator = comparator == null ? next : comparator.thenComparing(next);
        }
        rows.sort(comparator);
    }

    /** Rows grouped by the given fields, with the sum of each summed field per group. */
    public static List<Map<String, Object>> groupSum(List<Map<String, Object>> rows, String[] groupBy, List<String> sums) {
        Map<List<Object>, Map<String, Object>> groups = new LinkedHashMap<>();
        for (Map<String, Object> row : rows) {
            List<Object> key = new ArrayList<>();
            for (String field : groupBy) {
                key.add(row.get(field));
            }
            Map<String, Object> group = groups.computeIfAbsent(key, k -> {
                Map<String, Object> first = new LinkedHashMap<>();
                for (String field : groupBy) {
                    first.put(field, row.get(field));
                }
                for (String sum : sums) {
                    first.put(sum, BigDecimal.ZERO);
                }
                return first;
            });
            for (String sum : sums) {
                group.put(sum, Store.toDecimal(group.get(sum)).add(Store.toDecimal(row.get(sum))));
            }
        }
        return new ArrayList<>(groups.values());
    }
}
