/*
 * Host platform stand-in: an operation service plug-in. The host calls, in order: the property
 * preparation, beforeExecuteOperationTransaction with the bills that passed validation, then in
 * the transaction beginOperationTransaction, its own effect (store, status), and
 * endOperationTransaction, then after the transaction afterExecuteOperationTransaction; when the
 * transaction fails, rollbackOperation.
 */
package kd.bos.entity.plugin;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;

public abstract class AbstractOperationServicePlugIn {

    protected OperationResult operationResult;

    public void initialize(String entityKey, String operateKey, OperateOption option, OperationResult result) {
        this.operationResult = result;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }

    public void onPreparePropertys(List<String> fieldKeys) {
    }

    public void beforeExecuteOperationTransaction(List<ExtendedDataEntity> validEntities) {
    }

    public void beginOperationTransaction(DynamicObject[] dataEntities) {
    }

    public void endOperationTransaction(DynamicObject[] dataEntities) {
    }

    public void afterExecuteOperationTransaction(DynamicObject[] dataEntities) {
    }

    public void rollbackOperation(DynamicObject[] dataEntities) {
    }
}
