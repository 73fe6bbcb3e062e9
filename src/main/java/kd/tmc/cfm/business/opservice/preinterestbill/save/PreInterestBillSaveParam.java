/*
 * Carries the operation variables and result through the save handler chain and answers null-safe
 * flag checks on the variables.
 */
package kd.tmc.cfm.business.opservice.preinterestbill.save;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.operate.result.OperationResult;

/**
 * @desc 保存预提利息单参数
 */
public class PreInterestBillSaveParam {

    private Map<String, String> operationVariable;

    private OperationResult operationResult;

    public Map<String, String> getOperationVariable() {
        // When no map is set, each call returns a new empty map that is not stored, so entries put
        // into it are lost.
        return operationVariable != null ? operationVariable : new HashMap<String, String>(10);
    }

    public PreInterestBillSaveParam setOperationVariable(Map<String, String> operationVariable) {
        this.operationVariable = operationVariable;
        return this;
    }

    public OperationResult getOperationResult() {
        // Likewise, a new OperationResult is returned but not kept when none was set.
        return operationResult != null ? operationResult : new OperationResult();
    }

    public PreInterestBillSaveParam setOperationResult(OperationResult operationResult) {
        this.operationResult = operationResult;
        return this;
    }

    public PreInterestBillSaveParam(Map<String, String> operationVariable, OperationResult operationResult) {
        this.operationVariable = operationVariable;
        this.operationResult = operationResult;
    }

    public boolean isByInit() {
        // All three checks return false when no map was given.
        return operationVariable != null && "true".equals(operationVariable.get("byInit"));
    }

    public boolean isFromIsc() {
        return operationVariable != null && "Y".equals(operationVariable.get("op_from_isc"));
    }

    /**
     * 判断预提利息单是否从预提利息撤销核销生成
     */
    public boolean isFromRedWriteOff(){
        // Only the key's presence counts, which matches the redwriteoffop variable set by the red
        // write-off service.
        return operationVariable != null && operationVariable.containsKey("redwriteoffop");
    }
}
