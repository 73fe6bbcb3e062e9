/*
 * Stand-in for the surety app's two operations that this module executes (registered in
 * host-registry.json): "suretyrepay" on fbd_suretybill records, for each surety bill it runs on
 * that the variable returnDataMap lists in its valueMap (surety bill id to the surety entry with
 * repayamount and repaydate), one surety release bill (fbd_suretyreleasebill: repaybillid and
 * repaybilltype from the variables debitId and debitType, suretybill, amount, bizdate);
 * "cancelsuretyrepay" on fbd_suretyreleasebill removes the release bills it runs on.
 */
package kd.tmc.fbd.mservice;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

public class SuretyRepayService extends AbstractTmcBizOppService {

    private static final String RELEASE = "fbd_suretyreleasebill";

    @Override
    public void process(DynamicObject[] dataEntities) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject bill : dataEntities) {
            ids.add(bill.getPkValue());
        }
        if ("cancelsuretyrepay".equals(getOperationVariable().get(OperationServiceHelper.OPERATE_TYPE))) {
            DeleteServiceHelper.delete(RELEASE, ids.toArray());
            return;
        }
        JSONObject valueMap = JSON.parseObject(getOperationVariable().get("returnDataMap")).getJSONObject("valueMap");
        List<DynamicObject> releases = new ArrayList<>();
        for (DynamicObject suretyBill : dataEntities) {
            JSONObject entry = valueMap.getJSONObject(String.valueOf(suretyBill.getPkValue()));
            if (entry == null) {
                continue;
            }
            DynamicObject release = BusinessDataServiceHelper.newDynamicObject(RELEASE);
            release.set("repaybillid", Long.valueOf(getOperationVariable().get("debitId")));
            release.set("repaybilltype", getOperationVariable().get("debitType"));
            release.set("suretybill", suretyBill);
            release.set("amount", entry.getBigDecimal("repayamount"));
            release.set("bizdate", entry.getDate("repaydate"));
            releases.add(release);
        }
        SaveServiceHelper.save(releases.toArray(new DynamicObject[0]));
    }
}
