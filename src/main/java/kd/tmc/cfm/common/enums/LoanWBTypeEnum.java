/*
 * Kinds of loan-bill write-back (LoanWriteBackHelper): regenerate the repayment plan, take in
 * repayments, take in interest bills, update the contract from its loan bills, update the
 * repayment-plan amounts.
 */
package kd.tmc.cfm.common.enums;

public enum LoanWBTypeEnum {
    REPAYPLAN,
    REPAYMENT,
    INTEREST,
    UPDATECONTRACT,
    UPDATEAMOUNT
}
