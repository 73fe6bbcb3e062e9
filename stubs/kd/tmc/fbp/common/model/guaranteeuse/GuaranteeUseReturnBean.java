/*
 * Replacement of the shared treasury base library: a giving back of guarantee use, as
 * GuaranteeUseHelper.returnGuaranteeUse and cancelReturnGuaranteeUse take it. gUseId names one
 * guarantee-use record (gm_guaranteeuse), or, when it is null, srcBillId names the debt bill whose
 * guarantee uses are meant. returnBillId/returnBillType/returnBillNo name the bill that gives the
 * use back (a repayment, a closed loan); returnAmount is the amount given back on each use (null:
 * all that is still in use); returnDate its date. A cancel takes back what returnBillId gave back.
 */
package kd.tmc.fbp.common.model.guaranteeuse;

import java.math.BigDecimal;
import java.util.Date;

public class GuaranteeUseReturnBean {

    private Long gUseId;
    private Long srcBillId;
    private Long returnBillId;
    private String returnBillType;
    private String returnBillNo;
    private BigDecimal returnAmount;
    private Date returnDate;

    public Long getgUseId() {
        return gUseId;
    }

    public void setgUseId(Long gUseId) {
        this.gUseId = gUseId;
    }

    public Long getSrcBillId() {
        return srcBillId;
    }

    public void setSrcBillId(Long srcBillId) {
        this.srcBillId = srcBillId;
    }

    public Long getReturnBillId() {
        return returnBillId;
    }

    public void setReturnBillId(Long returnBillId) {
        this.returnBillId = returnBillId;
    }

    public String getReturnBillType() {
        return returnBillType;
    }

    public void setReturnBillType(String returnBillType) {
        this.returnBillType = returnBillType;
    }

    public String getReturnBillNo() {
        return returnBillNo;
    }

    public void setReturnBillNo(String returnBillNo) {
        this.returnBillNo = returnBillNo;
    }

    public BigDecimal getReturnAmount() {
        return returnAmount;
    }

    public void setReturnAmount(BigDecimal returnAmount) {
        this.returnAmount = returnAmount;
    }

    public Date getReturnDate() {
        return returnDate;
    }

    public void setReturnDate(Date returnDate) {
        this.returnDate = returnDate;
    }
}
