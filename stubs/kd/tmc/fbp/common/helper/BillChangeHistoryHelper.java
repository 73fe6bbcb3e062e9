/*
 * Replacement of the shared treasury base library: change history of bills. Before a change bill
 * (e.g. a loan change application) changes a bill, the bill as it stands is kept as a record of
 * "fbp_billchangehistory": "billid", "billentity", "billno" (the changed bill), "changebillid",
 * "changeentity", "changebillno" (the change bill), "remark", "createtime" and "billinfo" (the
 * bill as JSON). The latest record of a bill is the one with the highest id.
 */
package kd.tmc.fbp.common.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;

public class BillChangeHistoryHelper {

    private static final String HISTORY = "fbp_billchangehistory";

    /** Keeps the bill as it stands now, as changed by the change bill. */
    public static void addChangeHistory(Long changeBillId, String changeEntity, String changeBillNo, String remark,
                                        String billNo, DynamicObject bill) {
        DynamicObject history = BusinessDataServiceHelper.newDynamicObject(HISTORY);
        history.set("billid", bill.getPkValue());
        history.set("billentity", bill.getDataEntityType().getName());
        history.set("billno", billNo);
        history.set("changebillid", changeBillId);
        history.set("changeentity", changeEntity);
        history.set("changebillno", changeBillNo);
        history.set("remark", remark);
        history.set("createtime", new Date());
        history.set("billinfo", DynamicObjectSerializeUtil.serialize(new Object[]{bill}, bill.getDataEntityType()));
        SaveServiceHelper.save(new DynamicObject[]{history});
    }

    /** The latest history record of the bill, or null. */
    public static DynamicObject getLastChangeHistory(Object billId, String billEntity) {
        DynamicObjectCollection ids = QueryServiceHelper.query(HISTORY, "id",
                new QFilter[]{new QFilter("billid", "=", billId).and("billentity", "=", billEntity)}, "id desc", 1);
        return ids.isEmpty() ? null : BusinessDataServiceHelper.loadSingle(ids.get(0).get("id"), HISTORY);
    }

    /** The bill as a history record kept it, or null for no record. */
    public static DynamicObject deserializeBillInfo(DynamicObject history) {
        if (history == null) {
            return null;
        }
        Object[] bills = DynamicObjectSerializeUtil.deserialize(history.getString("billinfo"),
                MetadataServiceHelper.getDataEntityType(history.getString("billentity")));
        return (DynamicObject) bills[0];
    }

    /** Takes the latest history record of the bill out of the history and gives back the bill it kept (or null). */
    public static DynamicObject genDelChangeHistory(Object billId, String billEntity) {
        DynamicObject history = getLastChangeHistory(billId, billEntity);
        if (history != null) {
            DeleteServiceHelper.delete(HISTORY, new Object[]{history.getPkValue()});
        }
        return deserializeBillInfo(history);
    }
}
