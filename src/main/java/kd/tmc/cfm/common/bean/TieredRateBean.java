/*
 * One tiered-rate row (rate_entry_t on bond loan bills), read from the "tieredrate" JSON that the
 * loan bill save receives from the bond initialization. The property names are the JSON names.
 */
package kd.tmc.cfm.common.bean;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 阶梯利率
 */
public class TieredRateBean {

    /** 生效日期 */
    private Date effectiveDate;
    /** 确定日期 */
    private Date determineDate;
    /** 年利率 */
    private BigDecimal yearRate;
    /** 来源 */
    private String datasource;
    /** 备注 */
    private String remarks;
    /** 修改人 */
    private Long modUser;
    /** 修改时间 */
    private Date modTime;

    public Date getEffectiveDate() {
        return effectiveDate;
    }

    public void setEffectiveDate(Date effectiveDate) {
        this.effectiveDate = effectiveDate;
    }

    public Date getDetermineDate() {
        return determineDate;
    }

    public void setDetermineDate(Date determineDate) {
        this.determineDate = determineDate;
    }

    public BigDecimal getYearRate() {
        return yearRate;
    }

    public void setYearRate(BigDecimal yearRate) {
        this.yearRate = yearRate;
    }

    public String getDatasource() {
        return datasource;
    }

    public void setDatasource(String datasource) {
        this.datasource = datasource;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public Long getModUser() {
        return modUser;
    }

    public void setModUser(Long modUser) {
        this.modUser = modUser;
    }

    public Date getModTime() {
        return modTime;
    }

    public void setModTime(Date modTime) {
        this.modTime = modTime;
    }
}
