/*
 * Carries the operation variables of an interest bill save through the save handler
 * chain and answers null-safe flag checks on the variables: opening-balance save, save from ISC,
 * and the pay-principal-and-interest bill a repayment generates.
 */
package kd.tmc.cfm.business.opservice.interestbill.save;

import java.util.HashMap;
import java.util.Map;

/**
 * @desc 保存利息单参数
 */
public class InterestBillSaveParam {

    private final Map<String, String> operationVariable;

    public InterestBillSaveParam(Map<String, String> operationVariable) {
        this.operationVariable = operationVariable;
    }

    public Map<String, String> getOperationVariable() {
        return operationVariable != null ? operationVariable : new HashMap<String, String>(10);
    }

    /**
     * 期初（初始化）生成的利息单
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

    /**
     * 还本付息：还款单生成的付息单
     */
    public boolean isByHbfx() {
        return operationVariable != null && "true".equals(operationVariable.get("byHbfx"));
    }
}
