/*
 * A request to calculate the interest of a loan bill over a period, as InterestCalcHelper.callInt
 * takes it: the loan bill, the start and end date, whether it is an accrual (pre-interest)
 * calculation and whether overdue interest is calculated too.
 */
package kd.tmc.cfm.common.bean;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 计息请求
 */
public class InterestCalcRequest {

    /** 借款单 */
    private DynamicObject loanBill;
    /** 计息开始日 */
    private Date startDate;
    /** 计息结束日 */
    private Date endDate;
    /** 是否预提计息 */
    private boolean preInt;
    /** 是否计算逾期利息 */
    private boolean calcOverInt;

    public static InterestCalcRequest build(DynamicObject loanBill, Date startDate, Date endDate) {
        return build(loanBill, startDate, endDate, false);
    }

    public static InterestCalcRequest build(DynamicObject loanBill, Date startDate, Date endDate, boolean isPreInt) {
        InterestCalcRequest request = new InterestCalcRequest();
        request.loanBill = loanBill;
        request.startDate = startDate;
        request.endDate = endDate;
        request.preInt = isPreInt;
        return request;
    }

    public DynamicObject getLoanBill() {
        return loanBill;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public boolean isCalcOverInt() {
        return calcOverInt;
    }

    public InterestCalcRequest setCalcOverInt(boolean calcOverInt) {
        this.calcOverInt = calcOverInt;
        return this;
    }
}
