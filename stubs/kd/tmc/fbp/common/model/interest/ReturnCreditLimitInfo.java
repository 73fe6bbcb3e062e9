/*
 * Replacement of the shared treasury base library: a request to give back (or to take back the
 * giving back of) credit that a bill holds, as CreditLimitServiceHelper.returnCreditLimit,
 * cancelReturnCreditLimit and their batch forms take it. id/entityName name the bill holding the
 * credit use; bizBillId/preEntityName the bill that gives it back (repayment, closed contract);
 * returnAmt is the amount, or entryReturnAmtMap the amount per entry row of the holding bill; last
 * means the use is given back completely.
 */
package kd.tmc.fbp.common.model.interest;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

public class ReturnCreditLimitInfo {

    private Long id;
    private String entityName;
    private Long bizBillId;
    private String preEntityName;
    private long returnBillId;
    private boolean preOccupy;
    private boolean last;
    private BigDecimal returnAmt;
    private Map<Long, BigDecimal> entryReturnAmtMap;
    private Date returnTime;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public Long getBizBillId() {
        return bizBillId;
    }

    public void setBizBillId(Long bizBillId) {
        this.bizBillId = bizBillId;
    }

    public String getPreEntityName() {
        return preEntityName;
    }

    public void setPreEntityName(String preEntityName) {
        this.preEntityName = preEntityName;
    }

    public long getReturnBillId() {
        return returnBillId;
    }

    public void setReturnBillId(long returnBillId) {
        this.returnBillId = returnBillId;
    }

    public boolean isPreOccupy() {
        return preOccupy;
    }

    public void setPreOccupy(boolean preOccupy) {
        this.preOccupy = preOccupy;
    }

    public boolean isLast() {
        return last;
    }

    public void setLast(boolean last) {
        this.last = last;
    }

    public BigDecimal getReturnAmt() {
        return returnAmt;
    }

    public void setReturnAmt(BigDecimal returnAmt) {
        this.returnAmt = returnAmt;
    }

    public Map<Long, BigDecimal> getEntryReturnAmtMap() {
        return entryReturnAmtMap;
    }

    public void setEntryReturnAmtMap(Map<Long, BigDecimal> entryReturnAmtMap) {
        this.entryReturnAmtMap = entryReturnAmtMap;
    }

    public Date getReturnTime() {
        return returnTime;
    }

    public void setReturnTime(Date returnTime) {
        this.returnTime = returnTime;
    }
}
