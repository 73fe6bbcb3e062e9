/*
 * Rate helper of the financing module: derives a floating loan rate from a reference rate.
 */
package kd.tmc.cfm.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.RateSignEnum;
import kd.tmc.fbp.common.helper.MarketDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 利率计算
 */
public class RateHelper {

    /**
     * 浮动利率 = 参考利率在起始日的报价 ± 利差点数/100，且不低于利率下限。
     * 参考利率、起始日或报价缺失时返回0；无下限按0处理。
     * 例：参考利率3.45，加50个点，得3.95；下限4.00时取4.00。
     *
     * @param referenceRate  参考利率（取其编码查询报价）
     * @param startDate      取价日期
     * @param rateFloatPoint 利差点数（基点，100点=1%）
     * @param rateSign       利差正负号
     * @param floorRate      利率下限
     */
    public static BigDecimal calGeneralFloatRate(DynamicObject referenceRate, Date startDate, BigDecimal rateFloatPoint,
                                                 String rateSign, BigDecimal floorRate) {
        if (referenceRate == null || startDate == null) {
            return BigDecimal.ZERO;
        }
        BigDecimal rate = MarketDataServiceHelper.referRate(referenceRate.getString("number"), startDate, false);
        if (rate == null) {
            return BigDecimal.ZERO;
        }
        BigDecimal rateFloat = BigDecimal.ZERO;
        if (EmptyUtil.isNoEmpty(rateFloatPoint) && EmptyUtil.isNoEmpty(rateSign)) {
            rateFloat = rateFloatPoint.divide(Constants.ONE_HUNDRED, 6, RoundingMode.HALF_UP);
            if (RateSignEnum.SUBTRACT.getValue().equals(rateSign)) {
                rateFloat = rateFloat.negate();
            }
        }
        rate = rate.add(rateFloat);
        BigDecimal floor = floorRate == null ? BigDecimal.ZERO : floorRate;
        return rate.compareTo(floor) >= 0 ? rate : floor;
    }
}
