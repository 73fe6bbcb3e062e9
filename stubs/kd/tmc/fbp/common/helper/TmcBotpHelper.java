/*
 * Replacement of the shared treasury base library: bill conversion (push) and conversion links,
 * on the host's link store (kd.bos.host.Botp: the registry's conversion rules fill the target;
 * links are kept as rows of the pushed bill's billhead_lk entry or as link records). A pushed bill gets its id at
 * once, as a converted bill does, so that the caller can refer to it before it is saved. A batch
 * push makes one target bill from all its sources.
 */
package kd.tmc.fbp.common.helper;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.host.Botp;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class TmcBotpHelper {

    /** The bill pushed from the source to the target entity (not saved). */
    public static DynamicObject[] push(DynamicObject source, String targetEntity) {
        return new DynamicObject[]{withId(Botp.push(source, targetEntity))};
    }

    /** The one bill (not saved) pushed from all the given bills of the source entity. */
    public static DynamicObject[] batchPush(Object[] sourceIds, String sourceEntity, String targetEntity) {
        DynamicObject[] sources = BusinessDataServiceHelper.load(sourceIds, EntityMetadataCache.getDataEntityType(sourceEntity));
        if (sources.length == 0) {
            return new DynamicObject[0];
        }
        return new DynamicObject[]{withId(Botp.push(Arrays.asList(sources), targetEntity))};
    }

    /** Links a target bill to a source bill. */
    public static void saveRelation(String sourceEntity, long sourceId, String targetEntity, long targetId) {
        Botp.saveRelation(sourceEntity, sourceId, targetEntity, targetId);
    }

    /** Links a target bill to several source bills. */
    public static void saveRelation(String sourceEntity, List<Long> sourceIds, String targetEntity, long targetId) {
        for (Long sourceId : sourceIds) {
            Botp.saveRelation(sourceEntity, sourceId, targetEntity, targetId);
        }
    }

    /** Links each (source id, target id) pair. */
    public static void batchSaveRelation(String sourceEntity, String targetEntity, List<Pair<Long, Long>> sourceTargetIds) {
        for (Pair<Long, Long> ids : sourceTargetIds) {
            Botp.saveRelation(sourceEntity, ids.getLeft(), targetEntity, ids.getRight());
        }
    }

    /** Removes the links from the source bill (of any entity) to the given target bills. */
    public static void deleteRation(String targetEntity, long sourceId, Long... targetIds) {
        Botp.deleteRelation(null, sourceId, targetEntity, Arrays.asList(targetIds));
    }

    private static DynamicObject withId(DynamicObject target) {
        target.set("id", DB.genLongId(target.getDataEntityType().getName()));
        return target;
    }
}
