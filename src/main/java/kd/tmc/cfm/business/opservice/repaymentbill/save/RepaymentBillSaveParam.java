/*
 * Carries the operation variables and result of a repayment bill save through the save handler
 * chain and answers null-safe flag checks on the variables: opening-balance save and save from ISC.
 */
package kd.tmc.cfm.business.opservice.repaymentbill.save;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.operate.result.OperationResult;

/**
 * @desc 保存还款单参数
 */
public class RepaymentBillSaveParam {

    private Map<String, String> operationVariable;

    /**
     * Kept with the variables, as the services hand both to the chain; no handler reads it yet.
     */
    private OperationResult operationResult;

    public RepaymentBillSaveParam(Map<String, String> operationVariable, OperationResult operationResult) {
        this.operationVariable = operationVariable;
        this.operationResult = operationResult;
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
