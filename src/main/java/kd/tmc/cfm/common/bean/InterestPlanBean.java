/*
 * One interest plan row of an initialization loan entry (interestsubentry), carried from the
 * init bill to the loan bill save as JSON. The property names are the JSON names.
 */
package kd.tmc.cfm.common.bean;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 付息计划
 */
public class InterestPlanBean {

    /** 付息类别 */
    private String instCtg;
    /** 计息开始日 */
    private Date instStartDate;
    /** 计息结束日 */
    private Date instEndDate;
    /** 付息日 */
    private Date instDate;
    /** 付息金额 */
    private BigDecimal instAmount;
    /** 付息状态 */
    private String instState;
    /** 说明 */
    private String instDesc;

    public String getInstCtg() {
        return instCtg;
    }

    public InterestPlanBean setInstCtg(String instCtg) {
        this.instCtg = instCtg;
        return this;
    }

    public Date getInstStartDate() {
        return instStartDate;
    }

    public InterestPlanBean setInstStartDate(Date instStartDate) {
        this.instStartDate = instStartDate;
        return this;
    }

    public Date getInstEndDate() {
        return instEndDate;
    }

    public InterestPlanBean setInstEndDate(Date instEndDate) {
        this.instEndDate = instEndDate;
        return this;
    }

    public Date getInstDate() {
        return instDate;
    }

    public InterestPlanBean setInstDate(Date instDate) {
        this.instDate = instDate;
        return this;
    }

    public BigDecimal getInstAmount() {
        return instAmount;
    }

    public InterestPlanBean setInstAmount(BigDecimal instAmount) {
        this.instAmount = instAmount;
        return this;
    }

    public String getInstState() {
        return instState;
    }

    public InterestPlanBean setInstState(String instState) {
        this.instState = instState;
        return this;
    }

    public String getInstDesc() {
        return instDesc;
    }

    public InterestPlanBean setInstDesc(String instDesc) {
        this.instDesc = instDesc;
        return this;
    }
}
