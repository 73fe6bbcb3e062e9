/*
 * Host platform stand-in: bill conversion. A pushed bill is a new bill of the target entity
 * carrying the source's header values of the same name (not its id, number, status or entries);
 * its link entry (billhead_lk) names the source table and bill, as links are kept on the target
 * bill. Links between saved bills are added and removed on the stored target bill.
 */
package kd.bos.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public final class Botp {

    public static final String LINK_ENTRY = "billhead_lk";
    public static final String SOURCE_TABLE = "billhead_lk_stableid";
    public static final String SOURCE_BILL = "billhead_lk_sbillid";

    private static final List<String> NOT_CARRIED = Arrays.asList("id", "billno", "billstatus", LINK_ENTRY);

    private Botp() {
    }

    public static DynamicObject push(DynamicObject source, String targetEntity) {
        DynamicObject target = new DynamicObject(Store.get().type(targetEntity));
        for (String field : new ArrayList<>(source.getValues().keySet())) {
            Object value = source.get(field);
            if (!NOT_CARRIED.contains(field) && !(value instanceof DynamicObjectCollection)) {
                target.set(field, value);
            }
        }
        addLinkRow(target, source.getDataEntityType().getName(), Store.toDecimal(source.getPkValue()).longValue());
        return target;
    }

    private static void addLinkRow(DynamicObject target, String sourceEntity, long sourceId) {
        DynamicObject row = target.getDynamicObjectCollection(LINK_ENTRY).addNew();
        row.set(SOURCE_TABLE, Store.get().tableId(sourceEntity));
        row.set(SOURCE_BILL, sourceId);
    }

    /** Links a saved target bill to a source bill. */
    public static void saveRelation(String sourceEntity, long sourceId, String targetEntity, long targetId) {
        DynamicObject target = Store.get().load(targetEntity, targetId);
        if (target != null) {
            addLinkRow(target, sourceEntity, sourceId);
            Store.get().save(target);
        }
    }

    /** Removes the links from a source bill to the given target bills. */
    public static void deleteRelation(String sourceEntity, long sourceId, String targetEntity, Collection<Long> targetIds) {
        long table = Store.get().tableId(sourceEntity);
        for (Long targetId : targetIds) {
            DynamicObject target = Store.get().load(targetEntity, targetId);
            if (target != null && target.getDynamicObjectCollection(LINK_ENTRY)
                    .removeIf(row -> row.getLong(SOURCE_TABLE) == table && row.getLong(SOURCE_BILL) == sourceId)) {
                Store.get().save(target);
            }
        }
    }

    /** The target bills, by entity, linked to the given bills of the source entity. */
    public static Map<String, HashSet<Long>> targets(String sourceEntity, Collection<Long> sourceIds) {
        long table = Store.get().tableId(sourceEntity);
        Map<String, HashSet<Long>> targets = new HashMap<>();
        for (String entity : Store.get().entities()) {
            for (DynamicObject bill : Store.get().loadAll(entity)) {
                DynamicObjectCollection links = (DynamicObjectCollection) bill.getValues().get(LINK_ENTRY);
                for (DynamicObject row : links == null ? new DynamicObjectCollection() : links) {
                    if (row.getLong(SOURCE_TABLE) == table && sourceIds.contains(row.getLong(SOURCE_BILL))) {
                        targets.computeIfAbsent(entity, k -> new HashSet<>()).add(bill.getLong("id"));
                    }
                }
            }
        }
        return targets;
    }
}
