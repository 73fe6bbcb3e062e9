/*
 * On submit, blocks a contract-level rate adjustment when another adjustment already exists on the
 * same loan contract with an effect date on or after this one. Each bill is checked on its own. An
 * error names the contract number and every conflicting bill number instead of throwing. Bills
 * that adjust another element, or that have no effect date, always pass.
 */
package kd.tmc.cfm.business.validate.rateadjust;

import java.util.Date;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.cfm.common.enums.AdjustEleEnum;
import kd.tmc.cfm.common.repository.RateAdjustBillRepository;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 利率调整单提交校验器
 */
public class RateAdjustBillExtSubmitValidator extends AbstractTmcBizOppValidator {

    @Override
    public void validate(ExtendedDataEntity[] dataEntitys) throws KDBizException {
        // Bills are validated one by one; a failure adds an error to that bill and does not stop
        // the loop.
        for (ExtendedDataEntity dataEntity : dataEntitys) {
            this.validaContractEffectDate(dataEntity);
        }
    }

    private void validaContractEffectDate(ExtendedDataEntity dataEntity) {
        DynamicObject adjustBill = dataEntity.getDataEntity();
        DynamicObject loanContractBill = adjustBill.getDynamicObject("loancontractbill");
        String adjustEle = adjustBill.getString("adjustele");
        Date adjustEffectDate = adjustBill.getDate("adjusteffectdate");
        if (AdjustEleEnum.ADJUSTCONTRACT.getValue().equals(adjustEle) && EmptyUtil.isNoEmpty(adjustEffectDate)) {
            // Excludes this bill by id and does not filter on bill status, so drafts count too.
            // Example: this bill takes effect 1 March; another contract adjustment on the same
            // contract dated 1 March or later fails the submit, while one dated 28 February does
            // not.
            QFilter adjustEffectDateFilter = new QFilter("id", "!=", adjustBill.getLong("id"))
                    .and("loancontractbill", "=", loanContractBill.getLong("id"))
                    .and("adjustele", "=", AdjustEleEnum.ADJUSTCONTRACT.getValue())
                    .and("adjusteffectdate", ">=", adjustEffectDate);

            DynamicObjectCollection adjustEffeBills = RateAdjustBillRepository.queryByFilter(adjustEffectDateFilter, "billno", null);
            if (EmptyUtil.isNoEmpty(adjustEffeBills) && adjustEffeBills.size() > 0) {
                // All conflicting bill numbers go into one comma-joined string, such as
                // "RA01,RA02", which fills the second placeholder.
                String billnos= adjustEffeBills.stream().map(o->o.getString("billno")).collect(Collectors.joining(","));
                addErrorMessage(dataEntity, ResManager.loadKDString("单据“%1$s”已存在大于或等于该利率调整生效日的利率调整单“%2$s”，请确认。",
                        "RateAdjustBillExtSubmitValidator_01", "tmc-cfm-business",
                        new Object[]{loanContractBill.getString("number"), billnos}));
            }
        }
    }
}
