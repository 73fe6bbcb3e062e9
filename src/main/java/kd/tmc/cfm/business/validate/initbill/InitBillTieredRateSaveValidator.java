/*
 * Validates at save time the tiered-rate sub-entries under each loan entry row of an init bill.
 * Each effective date must fall between the row's start-interest date and its expiry date, both
 * ends included, and no two sub-entries of one row may share an effective date. An error is added
 * for each breach, naming the 1-based loan row and tiered-rate row.
 */
package kd.tmc.cfm.business.validate.initbill;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 *  @Description: 初始化单累进利率子表保存校验类
 */
public class InitBillTieredRateSaveValidator extends AbstractTmcBizOppValidator {

    /**
     * Loads the loan entry with its tiered-rate sub-entry and the three dates that the range and
     * duplicate checks compare.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("loanentry");
        selector.add("tieredrate");
        selector.add("startinstdate");
        selector.add("expiredate");
        selector.add("rate_effectivedate");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
            validateEffectiveDate(extendedDataEntity);
        }
    }

    /**
     *  校验累进利率记录的生效日期
     */
    private void validateEffectiveDate(ExtendedDataEntity extendedDataEntity) {
        DynamicObject bondInitBill = extendedDataEntity.getDataEntity();
        DynamicObjectCollection loanEntry = bondInitBill.getDynamicObjectCollection("loanentry");
        for (int i = 0; i < loanEntry.size(); i++) {
            DynamicObject loanRow = (DynamicObject) loanEntry.get(i);
            DynamicObjectCollection tieredRateEntry = loanRow.getDynamicObjectCollection("tieredrate");
            // Rows without tiered-rate records have nothing to check.
            if (EmptyUtil.isEmpty(tieredRateEntry)) continue;
            Date startInstDate = loanRow.getDate("startinstdate");
            Date expireDate = loanRow.getDate("expiredate");
            // A fresh set per loan row means effective dates only need to be unique within a row,
            // not across the bill.
            Set<Date> dateSet = new HashSet<>(tieredRateEntry.size());
            for (int j = 0; j < tieredRateEntry.size(); j++) {
                DynamicObject tieredRateRow = (DynamicObject) tieredRateEntry.get(j);
                Date effectiveDate = tieredRateRow.getDate("rate_effectivedate");
                // Records without an effective date are skipped, so they take part in neither the
                // range check nor the duplicate check.
                if (null == effectiveDate) continue;
                // before is strict, so a date equal to the start-interest date passes. A missing
                // start date disables this bound.
                if (null != startInstDate && effectiveDate.before(startInstDate)) {
                    addErrorMessage(extendedDataEntity,
                            String.format(ResManager.loadKDString(
                                    "第%1$s行发行信息的第%2$s行的累进利率记录的生效日期应晚于或等于起息日。",
                                    "InitBillTieredRateSaveValidator_0", "tmc-bdim-business", new Object[0]),
                                    i + 1, j + 1));
                }
                // after is strict, so a date equal to the expiry date passes. A missing expiry
                // date disables this bound.
                if (null != expireDate && effectiveDate.after(expireDate)) {
                    addErrorMessage(extendedDataEntity,
                            String.format(ResManager.loadKDString(
                                    "第%1$s行发行信息的第%2$s行的累进利率记录的生效日期应早于或等于到期日。",
                                    "InitBillTieredRateSaveValidator_1", "tmc-bdim-business", new Object[0]),
                                    i + 1, j + 1));
                }
                // The first occurrence is added to the set; each later repeat fails. For example,
                // if records 1 and 3 share a date, only record 3 is reported. One record can
                // receive all three errors.
                if (!dateSet.add(effectiveDate)) {
                    addErrorMessage(extendedDataEntity,
                            String.format(ResManager.loadKDString(
                                    "第%1$s行发行信息的第%2$s行的累进利率记录的生效日期不能重复。",
                                    "InitBillTieredRateSaveValidator_2", "tmc-bdim-business", new Object[0]),
                                    i + 1, j + 1));
                }
            }
        }
    }

}
