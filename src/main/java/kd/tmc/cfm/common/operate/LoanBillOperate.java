/*
 * Runs the named operations on loan bills (cfm_loanbill) through the operation service. save
 * throws when the save fails; submit and unaudit give the result back for the caller to check.
 */
package kd.tmc.cfm.common.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;

/**
 * 借款单操作
 */
public class LoanBillOperate {

    private static final String ENTITY = "cfm_loanbill";

    public static OperationResult save(DynamicObject[] loanBills, OperateOption option) {
        return TmcOperateServiceHelper.execOperate("save", ENTITY, loanBills, option);
    }

    public static OperationResult submit(Object[] loanBillIds, OperateOption option) {
        return TmcOperateServiceHelper.execOperateWithoutThrow("submit", ENTITY, loanBillIds, option);
    }

    public static OperationResult unaudit(Object[] loanBillIds, OperateOption option) {
        return TmcOperateServiceHelper.execOperateWithoutThrow("unaudit", ENTITY, loanBillIds, option);
    }
}
