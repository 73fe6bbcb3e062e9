/*
 * What LoanWriteBackHelper writes back to loan bills: the loan bills (by id, or the bills
 * themselves), the kind of write-back and the flags the callers set on it (bond loans, started
 * from the interface, from the schedule, whether the loan bill is saved again).
 */
package kd.tmc.cfm.common.bean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.cfm.common.enums.LoanWBTypeEnum;

/**
 * 借款单反写参数
 */
public class LoanWriteParam {

    /** 借款单id */
    private List<Long> loanBillIds;
    /** 借款单（按单据反写时） */
    private List<DynamicObject> loanBills;
    /** 反写类型 */
    private LoanWBTypeEnum wbType;
    /** 是否债券 */
    private boolean bond;
    /** 是否来自接口 */
    private boolean fromIsc;
    /** 是否来自调度 */
    private boolean fromSch;
    /** 反写后是否重新保存借款单 */
    private boolean reSaveLoan = true;

    public static LoanWriteParam build(Long loanBillId, LoanWBTypeEnum wbType) {
        return build(Collections.singletonList(loanBillId), wbType);
    }

    public static LoanWriteParam build(List<Long> loanBillIds, LoanWBTypeEnum wbType) {
        LoanWriteParam param = new LoanWriteParam();
        param.loanBillIds = new ArrayList<>(loanBillIds);
        param.wbType = wbType;
        return param;
    }

    public static LoanWriteParam buildLoanBill(List<DynamicObject> loanBills, LoanWBTypeEnum wbType) {
        LoanWriteParam param = build(loanBills.stream().map(b -> b.getLong("id")).collect(Collectors.toList()), wbType);
        param.loanBills = new ArrayList<>(loanBills);
        return param;
    }

    public List<Long> getLoanBillIds() {
        return loanBillIds;
    }

    public List<DynamicObject> getLoanBills() {
        return loanBills;
    }

    public LoanWBTypeEnum getWbType() {
        return wbType;
    }

    public boolean isBond() {
        return bond;
    }

    public LoanWriteParam setBond(boolean bond) {
        this.bond = bond;
        return this;
    }

    public boolean isFromIsc() {
        return fromIsc;
    }

    public LoanWriteParam setFromIsc(boolean fromIsc) {
        this.fromIsc = fromIsc;
        return this;
    }

    public LoanWriteParam setFromSch(boolean fromSch) {
        this.fromSch = fromSch;
        return this;
    }

    public boolean isReSaveLoan() {
        return reSaveLoan;
    }

    public LoanWriteParam setReSaveLoan(boolean reSaveLoan) {
        this.reSaveLoan = reSaveLoan;
        return this;
    }
}
