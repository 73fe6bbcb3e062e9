/*
 * Replacement of the shared treasury base library: an interest period with its split into
 * benchmark interest and float (spread) interest and the float rate.
 */
package kd.tmc.fbp.common.model.interest;

import java.math.BigDecimal;

public class IntBillDetailExtInfo extends IntBillDetailInfo {

    private BigDecimal benchmarkInt;
    private BigDecimal floatRate;
    private BigDecimal floatInt;

    public BigDecimal getBenchmarkInt() {
        return benchmarkInt;
    }

    public void setBenchmarkInt(BigDecimal benchmarkInt) {
        this.benchmarkInt = benchmarkInt;
    }

    public BigDecimal getFloatRate() {
        return floatRate;
    }

    public void setFloatRate(BigDecimal floatRate) {
        this.floatRate = floatRate;
    }

    public BigDecimal getFloatInt() {
        return floatInt;
    }

    public void setFloatInt(BigDecimal floatInt) {
        this.floatInt = floatInt;
    }
}
