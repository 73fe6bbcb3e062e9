/*
 * The finance-lease step of the loan bill save: bills of the finance-lease data source (the lease
 * app's receipt bills, whose contracts are lease contracts) are always of loan type finance lease,
 * which the lease form does not ask for. doProcess fills that loan type on every bill that has
 * none, so the repayment, surety and guarantee logic that branches on the finance-lease loan type
 * treats these bills as leases. The data source is read from the first bill; the chain passes one
 * bill type, and the general save has filled the data source from the entity beforehand.
 */
package kd.tmc.cfm.business.opservice.loanbill.save;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.cfm.common.enums.DataSourceEnum;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.fbp.business.opservice.common.chain.AbstractBusinessBatchHandler;
import kd.tmc.fbp.business.opservice.common.chain.BusinessHandleParam;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 融资租赁借款单保存处理器
 */
public class LoanBillSaveByFlHandler extends AbstractBusinessBatchHandler {

    @Override
    public void doProcess(DynamicObject[] bizBills, BusinessHandleParam param) {
        for (DynamicObject loanBill : bizBills) {
            // 借款类型：融资租赁
            if (EmptyUtil.isEmpty(loanBill.getString("loantype"))) {
                loanBill.set("loantype", LoanTypeEnum.FINLEASE.getValue());
            }
        }
    }

    @Override
    public boolean doFilter(DynamicObject[] loanBills, BusinessHandleParam param) {
        return !EmptyUtil.isEmpty(loanBills) && DataSourceEnum.isFl(loanBills[0].getString("datasource"));
    }
}
