/*
 * Runs the investment-entry upgrade routine with null arguments and does not read the selected
 * bills.
 */
package kd.tmc.cfm.business.opservice.repaymentbill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.cfm.mservice.upgrade.CfmBillInvestEntryUpgradeService;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

/**
 * 执行投资分录升级服务
 */
public class RepaymentBillInvestEntryUpdateService extends AbstractTmcBizOppService {

    public void process(DynamicObject[] dataEntities) throws KDException {
        new CfmBillInvestEntryUpgradeService().beforeExecuteSqlWithResult(null, null, null, null);
    }
}
