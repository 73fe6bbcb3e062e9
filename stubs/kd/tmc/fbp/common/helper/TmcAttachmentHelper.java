/*
 * Replacement of the shared treasury base library: bill attachments. An attachment is a record of
 * "bos_attachment": "entitynum" and "billid" (the bill it belongs to), "name", "url", "size", and,
 * for a copy, "srcentitynum"/"srcbillid" (the bill it was copied from).
 */
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;

public class TmcAttachmentHelper {

    private static final String ATTACHMENT = "bos_attachment";

    /** Entity -> the loan entity that mirrors its bills at an inner-unit counterpart. */
    private static final Map<String, String> OPPOSITE_ENTITIES = new HashMap<>();

    static {
        OPPOSITE_ENTITIES.put("cfm_apply_loanbill", "cim_invest_loanbill");
        OPPOSITE_ENTITIES.put("cfm_loanbill", "cim_invest_loanbill");
        OPPOSITE_ENTITIES.put("cim_apply_loanbill", "cfm_loanbill");
        OPPOSITE_ENTITIES.put("cim_invest_loanbill", "cfm_loanbill");
    }

    /**
     * Copies the attachments of the source bill to the target bill; copies made from the source
     * bill before are replaced, so the target holds the source's current attachments.
     */
    public static void setAttachments(DynamicObject sourceBill, String targetEntity, long targetId) {
        String sourceEntity = sourceBill.getDataEntityType().getName();
        Object sourceId = sourceBill.getPkValue();
        deleteAttachment(sourceEntity, sourceId, targetEntity, targetId);
        List<DynamicObject> copies = new ArrayList<>();
        for (DynamicObject attachment : BusinessDataServiceHelper.load(ATTACHMENT, "entitynum,billid,name,url,size",
                new QFilter[]{new QFilter("entitynum", "=", sourceEntity).and("billid", "=", sourceId)})) {
            DynamicObject copy = BusinessDataServiceHelper.newDynamicObject(ATTACHMENT);
            copy.set("entitynum", targetEntity);
            copy.set("billid", targetId);
            copy.set("name", attachment.get("name"));
            copy.set("url", attachment.get("url"));
            copy.set("size", attachment.get("size"));
            copy.set("srcentitynum", sourceEntity);
            copy.set("srcbillid", sourceId);
            copies.add(copy);
        }
        SaveServiceHelper.save(copies.toArray(new DynamicObject[0]));
    }

    /** Removes from the target bill the attachments copied there from the source bill. */
    public static void deleteAttachment(String sourceEntity, Object sourceId, String targetEntity, Object targetId) {
        DeleteServiceHelper.delete(ATTACHMENT, copiesOf(sourceEntity, sourceId, targetEntity, targetId));
    }

    /**
     * The loan entity of the inner-unit counterpart of the bill (whose creditor type is inner
     * unit), or null when the bill has none.
     */
    public static String getOppositeEntity(DynamicObject bill, String entity) {
        return CreditorTypeEnum.isInnerUnit(bill.getString("creditortype")) ? OPPOSITE_ENTITIES.get(entity) : null;
    }

    private static QFilter[] copiesOf(String sourceEntity, Object sourceId, String targetEntity, Object targetId) {
        return new QFilter[]{new QFilter("entitynum", "=", targetEntity).and("billid", "=", targetId)
                .and("srcentitynum", "=", sourceEntity).and("srcbillid", "=", sourceId)};
    }
}
