/*
 * Host platform stand-in: bill conversion. A pushed bill is a new bill of the target entity
 * carrying the source's header values of the same name (not its id, number, entries, status,
 * confirmation, creation, change and audit stamps),
 * then the values the registry's conversion rules give: "target": "source path" copies a value,
 * "$bill" refers to the source bill, "entry": [{rules}] adds one entry row per source bill and
 * "entry": {"from": "source entry", "fields": {rules}} one row per row of the source entry.
 * Several source bills pushed together make one target bill (header from the first). A pushed
 * bill carries its links in its link entry (billhead_lk: source table and bill); links recorded
 * later between bills are kept as records of their own (bos_botp_link).
 */
package kd.bos.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public final class Botp {

    public static final String LINK_ENTRY = "billhead_lk";
    public static final String SOURCE_TABLE = "billhead_lk_stableid";
    public static final String SOURCE_BILL = "billhead_lk_sbillid";
    /** Links recorded between existing bills: source entity and bill, target entity and bill. */
    public static final String LINK_ENTITY = "bos_botp_link";

    private static final List<String> NOT_CARRIED = Arrays.asList("id", "billno", "billstatus", "confirmstatus",
            "confirmer", "confirmtime", "creator", "createtime", "modifier", "modifytime", "auditor", "auditdate", LINK_ENTRY);

    private Botp() {
    }

    public static DynamicObject push(DynamicObject source, String targetEntity) {
        return push(Collections.singletonList(source), targetEntity);
    }

    public static DynamicObject push(List<DynamicObject> sources, String targetEntity) {
        DynamicObject first = sources.get(0);
        String sourceEntity = first.getDataEntityType().getName();
        JSONObject rules = Registry.get().conversion(sourceEntity, targetEntity);
        DynamicObject target = new DynamicObject(Store.get().type(targetEntity));
        for (String field : new ArrayList<>(first.getValues().keySet())) {
            Object value = first.get(field);
            if (!NOT_CARRIED.contains(field) && !(value instanceof DynamicObjectCollection)) {
                target.set(field, value);
            }
        }
        for (String field : rules.keySet()) {
            Object rule = rules.get(field);
            if (rule instanceof JSONObject) {
                JSONObject fields = ((JSONObject) rule).getJSONObject("fields");
                for (DynamicObject sourceRow : first.getDynamicObjectCollection(((JSONObject) rule).getString("from"))) {
                    DynamicObject row = target.getDynamicObjectCollection(field).addNew();
                    for (String rowField : fields.keySet()) {
                        String path = fields.getString(rowField);
                        row.set(rowField, "$bill".equals(path) ? first : value(sourceRow, path));
                    }
                }
            } else if (!(rule instanceof JSONArray)) {
                target.set(field, value(first, rules.getString(field)));
            }
        }
        for (DynamicObject source : sources) {
            for (String field : rules.keySet()) {
                if (rules.get(field) instanceof JSONArray) {
                    JSONArray rows = rules.getJSONArray(field);
                    for (int i = 0; i < rows.size(); i++) {
                        DynamicObject row = target.getDynamicObjectCollection(field).addNew();
                        JSONObject rowRules = rows.getJSONObject(i);
                        for (String rowField : rowRules.keySet()) {
                            row.set(rowField, value(source, rowRules.getString(rowField)));
                        }
                    }
                }
            }
            addLinkRow(target, sourceEntity, Store.toDecimal(source.getPkValue()).longValue());
        }
        return target;
    }

    private static Object value(DynamicObject source, String path) {
        return "$bill".equals(path) ? source : source.get(path);
    }

    private static void addLinkRow(DynamicObject target, String sourceEntity, long sourceId) {
        DynamicObject row = target.getDynamicObjectCollection(LINK_ENTRY).addNew();
        row.set(SOURCE_TABLE, Store.get().tableId(sourceEntity));
        row.set(SOURCE_BILL, sourceId);
    }

    /** Records a link from a source bill to a target bill (saved or not yet saved). */
    public static void saveRelation(String sourceEntity, long sourceId, String targetEntity, long targetId) {
        DynamicObject link = new DynamicObject(Store.get().type(LINK_ENTITY));
        link.set("sentity", sourceEntity);
        link.set("sbillid", sourceId);
        link.set("tentity", targetEntity);
        link.set("tbillid", targetId);
        Store.get().save(link);
    }

    /** Removes the links from a source bill (of the given entity, or of any) to the target bills. */
    public static void deleteRelation(String sourceEntity, long sourceId, String targetEntity, Collection<Long> targetIds) {
        Long table = sourceEntity == null ? null : Store.get().tableId(sourceEntity);
        for (Long targetId : targetIds) {
            DynamicObject target = Store.get().load(targetEntity, targetId);
            if (target != null && target.getDynamicObjectCollection(LINK_ENTRY).removeIf(row ->
                    (table == null || row.getLong(SOURCE_TABLE) == table) && row.getLong(SOURCE_BILL) == sourceId)) {
                Store.get().save(target);
            }
        }
        for (DynamicObject link : Store.get().loadAll(LINK_ENTITY)) {
            if ((sourceEntity == null || sourceEntity.equals(link.getString("sentity"))) && link.getLong("sbillid") == sourceId
                    && targetEntity.equals(link.getString("tentity")) && targetIds.contains(link.getLong("tbillid"))) {
                Store.get().delete(LINK_ENTITY, link.getPkValue());
            }
        }
    }

    /** The stored target bills, by entity, linked to the given bills of the source entity. */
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
        for (DynamicObject link : Store.get().loadAll(LINK_ENTITY)) {
            if (sourceEntity.equals(link.getString("sentity")) && sourceIds.contains(link.getLong("sbillid"))
                    && Store.get().contains(link.getString("tentity"), link.getLong("tbillid"))) {
                targets.computeIfAbsent(link.getString("tentity"), k -> new HashSet<>()).add(link.getLong("tbillid"));
            }
        }
        return targets;
    }
}
