/*
 * Stand-in for the surety app's operation "suretyrepay" on fbd_suretybill: per surety bill that
 * returnDataMap's valueMap lists, a release bill (fbd_suretyreleasebill) of the repayment debitId
 * of debitType, with the entry's repayamount and repaydate. "cancelsuretyrepay" deletes them.
 */
package kd.tmc.fbd.mservice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

public class SuretyRepayService extends AbstractTmcBizOppService {

    @Override
    public void process(DynamicObject[] suretyBills) {
        JSONObject valueMap = JSON.parseObject(operationVariable.get("returnDataMap")).getJSONObject("valueMap");
        for (DynamicObject suretyBill : suretyBills) {
            JSONObject entry = valueMap.getJSONObject(String.valueOf(suretyBill.getPkValue()));
            if (entry != null) {
                DynamicObject release = BusinessDataServiceHelper.newDynamicObject("fbd_suretyreleasebill");
                release.set("repaybillid", Long.valueOf(operationVariable.get("debitId")));
                release.set("repaybilltype", operationVariable.get("debitType"));
                release.set("suretybill", suretyBill);
                release.set("amount", entry.getBigDecimal("repayamount"));
                release.set("bizdate", entry.getDate("repaydate"));
                SaveServiceHelper.save(new DynamicObject[]{release});
            }
        }
    }
}
