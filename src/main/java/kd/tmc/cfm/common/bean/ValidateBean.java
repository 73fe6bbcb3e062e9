/*
 * The finding of a validation helper for one bill: its message and whether it is an error or
 * only a warning. Validators add the message at the level isError gives.
 */
package kd.tmc.cfm.common.bean;

/**
 * 校验结果
 */
public class ValidateBean {

    /** true 错误，false 警告 */
    private final boolean error;

    private final String errorInfo;

    public ValidateBean(boolean error, String errorInfo) {
        this.error = error;
        this.errorInfo = errorInfo;
    }

    public boolean isError() {
        return error;
    }

    public String getErrorInfo() {
        return errorInfo;
    }
}
