/*
 * Business constants of the financing module: operation-variable keys shared between operations.
 */
package kd.tmc.cfm.common.constant;

public class CfmBizConstant {

    /** Operation variable carrying the write-off batch id of a red write-off of accrual bills. */
    public static final String PARAM_REDWRITEOFFBATCH = "redwriteoffbatch";
}
