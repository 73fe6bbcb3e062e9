/*
 * Carries the operation variables of a repayment bill save through the save handler
 * chain and answers null-safe flag checks on the variables: opening-balance save and save from ISC.
 */
package kd.tmc.cfm.business.opservice.repaymentbill.save;

import java.util.HashMap;
import java.util.Map;

/**
 * @desc 保存还款单参数
 */
public class RepaymentBillSaveParam {

    private final Map<String, String> operationVariable;

    public RepaymentBillSaveParam(Map<String, String> operationVariable) {
        this.operationVariable = operationVariable;
    }

    public Map<String, String> getOperationVariable() {
        return operationVariable != null ? operationVariable : new HashMap<String, String>(10);
    }

    /**
     * 期初（初始化）生成的还款单
     */
    public boolean isByInit() {
        return operationVariable != null && "true".equals(operationVariable.get("byInit"));
    }

    /**
     * 集成（ISC）来源的保存
     */
    public boolean isFromIsc() {
        return operationVariable != null && "Y".equals(operationVariable.get("op_from_isc"));
    }
}
