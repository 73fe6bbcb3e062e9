/*
 * Replacement of the shared treasury base library: the main (fund) org of a bill, the field the
 * entity's metadata names as its main org.
 */
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.MetadataServiceHelper;

public class BillMainOrgHelper {

    public static DynamicObject getFundBillMainOrg(DynamicObject bill) {
        String mainOrg = MetadataServiceHelper.getDataEntityType(bill.getDataEntityType().getName()).getMainOrg();
        return bill.getDynamicObject(mainOrg);
    }
}
