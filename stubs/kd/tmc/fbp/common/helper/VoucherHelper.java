/*
 * Replacement of the shared treasury base library: the voucher white list, the bills whose
 * voucher is made by the given operation of their entity. Kept as records of "fbp_voucherwhitelist":
 * "entityname", "operation", "billid", "org" (reference to bos_org).
 */
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class VoucherHelper {

    private static final String WHITE_LIST = "fbp_voucherwhitelist";

    /** Adds the bills (with their orgs) to the white list of the entity's operation, or removes them. */
    public static void voucherWhiteListOpe(String entity, String operation, List<Long> billIds, Map<Long, Long> billOrgs,
                                           boolean isAdd) {
        QFilter filter = new QFilter("entityname", "=", entity).and("operation", "=", operation).and("billid", "in", billIds);
        if (!isAdd) {
            DeleteServiceHelper.delete(WHITE_LIST, filter.toArray());
            return;
        }
        List<Long> listed = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(WHITE_LIST, "billid", filter.toArray())) {
            listed.add(row.getLong("billid"));
        }
        List<DynamicObject> records = new ArrayList<>();
        for (Long billId : billIds) {
            if (listed.contains(billId)) {
                continue;
            }
            DynamicObject record = BusinessDataServiceHelper.newDynamicObject(WHITE_LIST);
            record.set("entityname", entity);
            record.set("operation", operation);
            record.set("billid", billId);
            DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
            org.set("id", billOrgs.get(billId));
            record.set("org", org);
            records.add(record);
        }
        SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
    }
}
