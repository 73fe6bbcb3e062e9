/*
 * Replacement of the shared treasury base library: the base of the module's operation services.
 * It joins the host's operation lifecycle: the selector is added to the properties the host
 * prepares, beforeProcess runs with the bills that passed validation, process at the start of the
 * transaction, beforeCommit at its end (after the host's own effect), afterProcess after the
 * transaction and handlerException when the transaction fails. The operation variables are the
 * variables of the running operation.
 */
package kd.tmc.fbp.business.opservice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.exception.KDException;

public abstract class AbstractTmcBizOppService extends AbstractOperationServicePlugIn {

    protected Map<String, String> operationVariable;

    @Override
    public void initialize(String entityKey, String operateKey, OperateOption option, OperationResult result) {
        super.initialize(entityKey, operateKey, option, result);
        this.operationVariable = option.getVariables();
    }

    public Map<String, String> getOperationVariable() {
        return operationVariable;
    }

    public List<String> getSelector() {
        return new ArrayList<>();
    }

    public void beforeProcess(List<ExtendedDataEntity> dataEntities) throws KDException {
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
    }

    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
    }

    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
    }

    public void handlerException(DynamicObject[] dataEntities) throws KDException {
    }

    @Override
    public void onPreparePropertys(List<String> fieldKeys) {
        fieldKeys.addAll(getSelector());
    }

    @Override
    public void beforeExecuteOperationTransaction(List<ExtendedDataEntity> validEntities) {
        beforeProcess(validEntities);
    }

    @Override
    public void beginOperationTransaction(DynamicObject[] dataEntities) {
        process(dataEntities);
    }

    @Override
    public void endOperationTransaction(DynamicObject[] dataEntities) {
        beforeCommit(dataEntities);
    }

    @Override
    public void afterExecuteOperationTransaction(DynamicObject[] dataEntities) {
        afterProcess(dataEntities);
    }

    @Override
    public void rollbackOperation(DynamicObject[] dataEntities) {
        handlerException(dataEntities);
    }
}
