/*
 * Replacement of the shared treasury base library: surety (margin deposit) bills. A surety bill
 * ("fbd_suretybill") lists the debt bills it secures in the entry "debt_entry": "e_debtbillid",
 * "e_debttype" and "e_debtstatus" (the debt's business status).
 */
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SuretyHelper {

    /** The surety bills that secure the debt bill. */
    public static DynamicObject[] loadSuretyBillsByDebit(long debtBillId) {
        return BusinessDataServiceHelper.load("fbd_suretybill", "id,bizstatus,surplusamount,debt_entry",
                new QFilter[]{new QFilter("debt_entry.e_debtbillid", "=", debtBillId)});
    }
}
