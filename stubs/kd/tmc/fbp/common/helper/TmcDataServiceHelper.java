/*
 * Replacement of the shared treasury base library: loading, counting and saving bills through the
 * host's data services (BusinessDataServiceHelper, QueryServiceHelper, SaveServiceHelper), plus
 * copying a bill as a new one.
 */
package kd.tmc.fbp.common.helper;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class TmcDataServiceHelper {

    public static DynamicObject newDynamicObject(String entity) {
        return BusinessDataServiceHelper.newDynamicObject(entity);
    }

    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entity, selectProperties, filters);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return BusinessDataServiceHelper.load(pks, type);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return BusinessDataServiceHelper.loadSingle(pk, entity);
    }

    public static DynamicObject loadSingle(Object pk, String entity, String selectProperties) {
        return BusinessDataServiceHelper.loadSingle(pk, entity, selectProperties);
    }

    /** The first bill that meets the filters, or null. */
    public static DynamicObject loadSingle(String entity, String selectProperties, QFilter[] filters) {
        return BusinessDataServiceHelper.loadSingle(entity, selectProperties, filters);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return BusinessDataServiceHelper.loadSingleFromCache(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity, String selectProperties) {
        return BusinessDataServiceHelper.loadSingleFromCache(pk, entity, selectProperties);
    }

    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        return BusinessDataServiceHelper.loadSingleFromCache(entity, filters);
    }

    /** The bills with the given ids, by id. */
    public static Map<Long, DynamicObject> loadDataAndMapById(String entity, String selectProperties, Set<Long> ids) {
        Map<Long, DynamicObject> bills = new HashMap<>(ids.size());
        for (DynamicObject bill : load(entity, selectProperties, new QFilter("id", "in", ids).toArray())) {
            bills.put(bill.getLong("id"), bill);
        }
        return bills;
    }

    public static Map<Long, DynamicObject> loadDataAndMapById(String entity, Set<Long> ids) {
        return loadDataAndMapById(entity, "id", ids);
    }

    public static int count(String entity, QFilter[] filters) {
        return QueryServiceHelper.queryPrimaryKeys(entity, filters, null, -1).size();
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return QueryServiceHelper.exists(entity, filters);
    }

    /** Whether the bill has been saved before (it has an id the store knows). */
    public static boolean isFromDatabase(ExtendedDataEntity dataEntity) {
        DynamicObject bill = dataEntity.getDataEntity();
        return bill.getLong("id") != 0L && QueryServiceHelper.exists(bill.getDataEntityType().getName(), bill.getPkValue());
    }

    public static Object[] save(DynamicObject[] bills) {
        return SaveServiceHelper.save(bills);
    }

    /**
     * A copy of the bill as a new bill of the same entity: the same values (references stay
     * references), entry rows copied row by row, but no id on the bill or its rows.
     */
    public static DynamicObject clone(DynamicObject bill) {
        DynamicObject copy = new DynamicObject(bill.getDynamicObjectType());
        copyValues(bill, copy);
        return copy;
    }

    private static void copyValues(DynamicObject source, DynamicObject target) {
        for (Map.Entry<String, Object> entry : source.getValues().entrySet()) {
            if ("id".equals(entry.getKey())) {
                continue;
            }
            Object value = entry.getValue();
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(entry.getKey());
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    copyValues(row, rows.addNew());
                }
            } else if (value instanceof Date) {
                target.set(entry.getKey(), new Date(((Date) value).getTime()));
            } else {
                target.set(entry.getKey(), value);
            }
        }
    }
}
