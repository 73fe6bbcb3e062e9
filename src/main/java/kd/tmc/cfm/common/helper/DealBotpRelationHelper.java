/*
 * Conversion links of in-group bills. An in-group loan has two views, the borrower's loan bill and
 * the lender's investment loan bill; a bill made from one view (by its sourcebillid) is linked also
 * to the other view, so that the counterparty finds it among the downstream bills of its own bill.
 */
package kd.tmc.cfm.common.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.common.helper.TmcBotpHelper;

public class DealBotpRelationHelper {

    public static void creatOppositeBotpRelation(List<DynamicObject> bills) {
        for (DynamicObject bill : bills) {
            long sourceBillId = bill.getLong("sourcebillid");
            if (sourceBillId == 0L) {
                continue;
            }
            String entityName = bill.getDataEntityType().getName();
            String oppositeSource = entityName.startsWith("cim_") ? "cfm_loanbill" : "cim_invest_loanbill";
            TmcBotpHelper.saveRelation(oppositeSource, sourceBillId, entityName, bill.getLong("id"));
        }
    }
}
