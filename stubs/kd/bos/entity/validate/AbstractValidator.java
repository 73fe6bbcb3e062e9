/*
 * Host platform stand-in: an operation validator. The host hands it the bills still valid and
 * calls validate; a bill given an Error message is dropped from the operation.
 */
package kd.bos.entity.validate;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.ValidateResult;

public abstract class AbstractValidator {

    protected ExtendedDataEntity[] dataEntities;

    private String operateKey;
    private OperateOption option;
    private ValidateResult validateResult;
    private final Set<ExtendedDataEntity> failed = Collections.newSetFromMap(new IdentityHashMap<>());

    /**
     * The entityKey argument is ignored in this stub, so the validator keeps no entity key, unlike
     * the platform's validator, which keeps it and returns it from getEntityKey.
     */
    public void initialize(String entityKey, String operateKey, OperateOption option) {
        this.operateKey = operateKey;
        this.option = option;
        this.validateResult = new ValidateResult();
    }

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OperateOption getOption() {
        return option;
    }

    public ValidateResult getValidateResult() {
        return validateResult;
    }

    public void onPreparePropertys(List<String> fieldKeys) {
    }

    public abstract void validate();

    public void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
        validateResult.getAllErrorInfo().add(new OperateErrorInfo(message, level, dataEntity.getBillPkId()));
        if (level != ErrorLevel.Warning) {
            failed.add(dataEntity);
        }
    }

    /** Whether this validator gave the bill an error. */
    public boolean hasError(ExtendedDataEntity dataEntity) {
        return failed.contains(dataEntity);
    }

    public void addMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }

    public void addWarningMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Warning);
    }
}
