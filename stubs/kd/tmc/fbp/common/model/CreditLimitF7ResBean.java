/*
 * Replacement of the shared treasury base library: the answer of a credit-limit check
 * (CreditLimitServiceHelper.validataCreditLimitAmt): whether the limit can take the amount, and
 * the reason when it cannot.
 */
package kd.tmc.fbp.common.model;

public class CreditLimitF7ResBean {

    private Boolean success;

    private String msg;

    public CreditLimitF7ResBean(boolean success, String msg) {
        this.success = success;
        this.msg = msg;
    }

    public Boolean getSuccess() {
        return success;
    }

    public String getMsg() {
        return msg;
    }
}
