/*
 * One repayment plan row of an initialization loan entry (repaysubentry), carried as JSON from
 * the init bill to the loan bill save and, one plan at a time, on to the repayment bill save. The
 * property names are the JSON names.
 */
package kd.tmc.cfm.common.bean;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 还款计划
 */
public class RepayPlanBean {

    /** 预计还款日 */
    private Date exrepaymentdate;
    /** 还款金额 */
    private BigDecimal exdrawamount;
    /** 说明 */
    private String repaymentdesc;
    /** 还款状态 */
    private String repayState;
    /** 是否同时付息 */
    private boolean payInst;
    /** 实际应计利息 */
    private BigDecimal actualInst;
    /** 还款账户（银行账户id） */
    private String loadAcctBank;
    /** 同日的还本付息计划 */
    private InterestPlanBean instPlan;

    public Date getExrepaymentdate() {
        return exrepaymentdate;
    }

    public void setExrepaymentdate(Date exrepaymentdate) {
        this.exrepaymentdate = exrepaymentdate;
    }

    public BigDecimal getExdrawamount() {
        return exdrawamount;
    }

    public void setExdrawamount(BigDecimal exdrawamount) {
        this.exdrawamount = exdrawamount;
    }

    public String getRepaymentdesc() {
        return repaymentdesc;
    }

    public void setRepaymentdesc(String repaymentdesc) {
        this.repaymentdesc = repaymentdesc;
    }

    public String getRepayState() {
        return repayState;
    }

    public void setRepayState(String repayState) {
        this.repayState = repayState;
    }

    public boolean isPayInst() {
        return payInst;
    }

    public void setPayInst(boolean payInst) {
        this.payInst = payInst;
    }

    public BigDecimal getActualInst() {
        return actualInst;
    }

    public void setActualInst(BigDecimal actualInst) {
        this.actualInst = actualInst;
    }

    public String getLoadAcctBank() {
        return loadAcctBank;
    }

    /**
     * Takes the account's pk as the init bill gives it, or its text as the operation variables
     * carry it.
     */
    public void setLoadAcctBank(Object loadAcctBank) {
        this.loadAcctBank = loadAcctBank == null ? null : String.valueOf(loadAcctBank);
    }

    public InterestPlanBean getInstPlan() {
        return instPlan;
    }

    public void setInstPlan(InterestPlanBean instPlan) {
        this.instPlan = instPlan;
    }
}
