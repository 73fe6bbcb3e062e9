/*
 * Runs the named operations on interest bills through the operation service and gives the
 * result back for the caller to check. Bills passed as objects are run on their own entity,
 * ids on the entity given or on cfm_interestbill.
 */
package kd.tmc.cfm.common.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;

/**
 * 付息单操作
 */
public class InterestBillOperate {

    private static final String ENTITY = "cfm_interestbill";

    public static OperationResult submit(DynamicObject[] interestBills, OperateOption option) {
        return TmcOperateServiceHelper.execOperateWithoutThrow("submit",
                interestBills[0].getDataEntityType().getName(), interestBills, option);
    }

    public static OperationResult audit(Object[] interestBillIds, String entityName, OperateOption option) {
        return TmcOperateServiceHelper.execOperateWithoutThrow("audit", entityName, interestBillIds, option);
    }

    public static OperationResult businessConfirm(Object[] interestBillIds, OperateOption option) {
        return TmcOperateServiceHelper.execOperateWithoutThrow("businessconfirm", ENTITY, interestBillIds, option);
    }

    public static OperationResult unaudit(Object[] interestBillIds, OperateOption option) {
        return TmcOperateServiceHelper.execOperateWithoutThrow("unaudit", ENTITY, interestBillIds, option);
    }

    public static OperationResult delete(Object[] interestBillIds, OperateOption option) {
        return TmcOperateServiceHelper.execOperateWithoutThrow("delete", ENTITY, interestBillIds, option);
    }
}
