/*
 * Stand-in for the surety app's micro-service (app "fbd", service "suretyService"), which this
 * module calls through DispatchServiceHelper: it records a debt bill's business status on the debt
 * rows (debt_entry) of the surety bills (fbd_suretybill) that secure that bill.
 */
package kd.tmc.fbd.mservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.model.surety.SuretyDebtEntryStatusInfo;

public class SuretyService {

    public void updateDebtStatus(SuretyDebtEntryStatusInfo info) {
        DynamicObject[] suretyBills = BusinessDataServiceHelper.load("fbd_suretybill", "debt_entry",
                new QFilter("debt_entry.e_debtbillid", "=", info.getId()).toArray());
        for (DynamicObject suretyBill : suretyBills) {
            for (DynamicObject debt : suretyBill.getDynamicObjectCollection("debt_entry")) {
                if (debt.getLong("e_debtbillid") == info.getId() && info.getEntityName().equals(debt.getString("e_debttype"))) {
                    debt.set("e_debtstatus", info.getBizStatus());
                }
            }
        }
        SaveServiceHelper.save(suretyBills);
    }
}
