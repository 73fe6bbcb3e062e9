/*
 * Replacement of the shared treasury base library: runs an operation of an entity on bills or ids
 * through the host (OperationServiceHelper.executeOperate). execOperate throws a KDBizException
 * with the result's messages when the operation did not succeed on the bills given (the boolean
 * form only when told to; no bills given is no failure); execOperateWithoutThrow hands every
 * failure back in the result.
 */
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class TmcOperateServiceHelper {

    public static OperationResult execOperate(String operateKey, String entity, Object[] billsOrIds, OperateOption option) {
        return execOperate(operateKey, entity, billsOrIds, option, true);
    }

    /**
     * Runs the operation; with isThrow a failed result becomes a KDBizException carrying its
     * messages.
     */
    public static OperationResult execOperate(String operateKey, String entity, Object[] billsOrIds, OperateOption option,
                                              boolean isThrow) {
        OperationResult result = OperationServiceHelper.executeOperate(operateKey, entity, billsOrIds, option);
        if (isThrow && !result.isSuccess() && billsOrIds != null && billsOrIds.length > 0) {
            throw new KDBizException(getErrorMessage(operateKey, result));
        }
        return result;
    }

    public static OperationResult execOperateWithoutThrow(String operateKey, String entity, Object[] billsOrIds,
                                                          OperateOption option) {
        return execOperate(operateKey, entity, billsOrIds, option, false);
    }

    /** The operation's error and validation messages, one per line. */
    private static String getErrorMessage(String operateKey, OperationResult result) {
        List<String> messages = new ArrayList<>();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            if (!messages.contains(info.getMessage())) {
                messages.add(info.getMessage());
            }
        }
        if (messages.isEmpty()) {
            messages.add(result.getMessage() != null ? result.getMessage() : "操作“" + operateKey + "”失败。");
        }
        return String.join("\n", messages);
    }
}
