/*
 * Checks a syndicated-loan interest detail adjustment on standard interest bills. The adjusted
 * rows arrive as the string option "adjustbankloans" and are grouped by interest bill id. For
 * every bill that has rows, the non-empty row amounts are summed and must equal the bill's actual
 * interest amount exactly.
 */
package kd.tmc.cfm.business.validate.interestbill;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.cfm.common.bean.BankLoansBean;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 标准结息银团付息明细调整
 */
public class InterestBillBankLoansAdjustValidator extends AbstractTmcBizOppValidator {

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        String bankLoanStr = (String) getOption().getVariables().get("adjustbankloans");
        // <付息单id，List<银团>>
        Map<Long, List<BankLoansBean>> bankLoanMap = BankLoansBean.getBankLoanMapByInstId(bankLoanStr);
        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
            DynamicObject interestBill = extendedDataEntity.getDataEntity();
            // Bills with no adjusted rows in the option are skipped and get no error.
            List<BankLoansBean> bankLoansList =  bankLoanMap.get(interestBill.getLong("id"));
            if (EmptyUtil.isEmpty(bankLoansList)) {
                continue;
            }
            
            // Empty amounts are dropped before summing. For example, rows of 100.00, 50.00 and one
            // empty amount total 150.00.
            BigDecimal totalInstAmt = bankLoansList.stream().map(BankLoansBean::getAmount).filter(EmptyUtil::isNoEmpty).
                    reduce(BigDecimal.ZERO, BigDecimal::add);
            BigDecimal actualInstAmt = interestBill.getBigDecimal("actualinstamt");
            // compareTo ignores scale, so 150.0 and 150.00 count as equal, which equals would not
            // do.
            if (actualInstAmt.compareTo(totalInstAmt) != 0) {
                addErrorMessage(extendedDataEntity, ResManager
                        .loadKDString("银团付息明细中的实付利息合计值需等于对应付息单中付息金额。", "InterestBillBankLoansAdjustValidator_0",
                                "tmc-cfm-business"));
            }
        }
    }
}
