/*
 * Validates loan bills on save: the underwriter rows of a bond issue (underwriter_entry). A bill
 * without underwriter rows passes. Otherwise each bill gets at most one error, for the first rule
 * it breaks: row by row, every row names its underwriter and has no negative amount or ratio; then
 * at most one row is the bookrunner, the ratios add up to at most 100 (percent), and the amounts
 * add up to at most the contract amount when the bill has a contract. The submit validator extends
 * this class, runs this check first and adds its own; getBizResource gives both the message
 * resource of a bill's data source.
 */
package kd.tmc.cfm.business.validate.loanbill;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.cfm.business.resource.CfmBusinessResourceEnum;
import kd.tmc.cfm.common.helper.BusinessHelper;
import kd.tmc.cfm.common.resource.AbstractBizResource;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * <p> 保存校验器
 * 1、簿记管理人只能有一个
 * 2、承销商不能为空，承销金额、承销比例不能小于0
 * 3、承销总比例不能大于100%，承销总金额不能大于合同金额
 */
public class LoanBillSaveValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> sic = super.getSelector();
        sic.add("datasource");
        sic.add("loantype");
        sic.add("drawamount");
        sic.add("loancontractbill");
        sic.add("currency");
        //承销分录
        sic.add("underwriter_entry");
        sic.add("underwriter_entry.e_underwritertype");
        sic.add("underwriter_entry.e_isbookrunner");
        sic.add("underwriter_entry.e_underwriter");
        sic.add("underwriter_entry.e_underwriteratio");
        sic.add("underwriter_entry.e_underwriteamount");
        return sic;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntitys) throws KDBizException {
        for (ExtendedDataEntity dataEntity : dataEntitys) {
            String errorMsg = validateUnderWriterEntry(dataEntity.getDataEntity());
            if (EmptyUtil.isNoEmpty(errorMsg)) {
                addErrorMessage(dataEntity, errorMsg);
            }
        }
    }

    /**
     * 校验承销分录，返回第一条不通过的提示，全部通过时返回null
     */
    private String validateUnderWriterEntry(DynamicObject loanBill) {
        DynamicObjectCollection underWriterEntrys = loanBill.getDynamicObjectCollection("underwriter_entry");
        if (EmptyUtil.isEmpty(underWriterEntrys)) {
            return null;
        }
        int bookRunnerCount = 0;
        BigDecimal totalRatio = BigDecimal.ZERO;
        BigDecimal totalAmount = BigDecimal.ZERO;
        for (DynamicObject underWriterEntry : underWriterEntrys) {
            if (underWriterEntry.getBoolean("e_isbookrunner")) {
                bookRunnerCount++;
            }
            if (EmptyUtil.isEmpty(underWriterEntry.get("e_underwriter"))) {
                return CfmBusinessResourceEnum.LoanBillSaveValidator_1.loadKDString();
            }
            BigDecimal amount = underWriterEntry.getBigDecimal("e_underwriteamount");
            if (amount.signum() < 0) {
                return CfmBusinessResourceEnum.LoanBillSaveValidator_2.loadKDString();
            }
            BigDecimal ratio = underWriterEntry.getBigDecimal("e_underwriteratio");
            if (ratio.signum() < 0) {
                return CfmBusinessResourceEnum.LoanBillSaveValidator_3.loadKDString();
            }
            totalRatio = totalRatio.add(ratio);
            totalAmount = totalAmount.add(amount);
        }
        // 簿记管理人只能有一个
        if (bookRunnerCount > 1) {
            return CfmBusinessResourceEnum.LoanBillSaveValidator_0.loadKDString();
        }
        if (totalRatio.compareTo(Constants.ONE_HUNDRED) > 0) {
            return CfmBusinessResourceEnum.LoanBillSaveValidator_4.loadKDString();
        }
        // 承销总金额不能大于合同金额
        DynamicObject contractBill = loanBill.getDynamicObject("loancontractbill");
        if (EmptyUtil.isNoEmpty(contractBill) && totalAmount.compareTo(contractBill.getBigDecimal("amount")) > 0) {
            return CfmBusinessResourceEnum.LoanBillSaveValidator_5.loadKDString();
        }
        return null;
    }

    /**
     * Protected, so the submit validator and other subclasses take their messages from the same
     * resource.
     */
    protected AbstractBizResource getBizResource(DynamicObject loanBill) {
        return BusinessHelper.getBizResource(loanBill);
    }
}
