/*
 * Host platform stand-in: the messages of every validator of an operation.
 */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class ValidateResultCollection {

    private final List<ValidateResult> validateErrors = new ArrayList<>();

    public List<ValidateResult> getValidateErrors() {
        return validateErrors;
    }

    public void addValidateError(ValidateResult result) {
        if (!result.getAllErrorInfo().isEmpty()) {
            validateErrors.add(result);
        }
    }

    public String getMessage() {
        return validateErrors.stream().flatMap(r -> r.getAllErrorInfo().stream())
                .map(OperateErrorInfo::getMessage).collect(Collectors.joining("\n"));
    }
}
