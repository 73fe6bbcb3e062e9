/*
 * Replacement of the shared treasury base library: the result of an interest calculation: the
 * interest period, pay date, total interest with its benchmark and float parts, and the periods
 * it was computed over. calcIntYearRate turns an interest amount into the yearly rate it means
 * over these periods.
 */
package kd.tmc.fbp.common.model.interest;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.alibaba.fastjson.annotation.JSONField;

import kd.tmc.fbp.common.constant.Constants;

public class IntBillExtInfo {

    private Date beginDate;
    private Date endDate;
    private Date bizDate;
    private BigDecimal amount;
    private BigDecimal benchmarkInt;
    private BigDecimal floatInt;
    private List<IntBillDetailExtInfo> extDetails = new ArrayList<>();

    /**
     * The yearly rate (percent) that gives the interest amount over the periods:
     * amount * 100 / sum(principal * days / day basis). Zero when the periods carry no principal.
     */
    public BigDecimal calcIntYearRate(BigDecimal intAmount) {
        BigDecimal base = BigDecimal.ZERO;
        for (IntBillDetailInfo detail : extDetails) {
            if (detail.getPrinciple() != null && detail.getBasisDay() > 0) {
                base = base.add(detail.getPrinciple().multiply(BigDecimal.valueOf(detail.getDays()))
                        .divide(BigDecimal.valueOf(detail.getBasisDay()), 10, RoundingMode.HALF_UP));
            }
        }
        if (intAmount == null || base.signum() == 0) {
            return BigDecimal.ZERO;
        }
        return intAmount.multiply(Constants.ONE_HUNDRED).divide(base, 6, RoundingMode.HALF_UP);
    }

    public Date getBeginDate() {
        return beginDate;
    }

    public void setBeginDate(Date beginDate) {
        this.beginDate = beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Date getBizDate() {
        return bizDate;
    }

    public void setBizDate(Date bizDate) {
        this.bizDate = bizDate;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public BigDecimal getBenchmarkInt() {
        return benchmarkInt;
    }

    public void setBenchmarkInt(BigDecimal benchmarkInt) {
        this.benchmarkInt = benchmarkInt;
    }

    public BigDecimal getFloatInt() {
        return floatInt;
    }

    public void setFloatInt(BigDecimal floatInt) {
        this.floatInt = floatInt;
    }

    /** The periods as plain details (not a separate property in JSON). */
    @JSONField(serialize = false)
    public List<IntBillDetailInfo> getDetails() {
        return new ArrayList<>(extDetails);
    }

    public List<IntBillDetailExtInfo> getExtDetails() {
        return extDetails;
    }

    public void setExtDetails(List<IntBillDetailExtInfo> extDetails) {
        this.extDetails = extDetails;
    }
}
