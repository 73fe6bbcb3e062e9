/*
 * Runs the inherited repayment and interest calculation consistency checks on initial bills. It
 * checks only entities whose datasource is "cfm" and whose entity type is cfm_initbill; any other
 * entity is skipped without an error.
 */
package kd.tmc.cfm.business.validate.consistence;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

public class InitBillConsistenceSaveValidator extends ConsistenceSaveValidator {

    /**
     * Adds datasource, which the filter in validate needs, plus the loan and creditor types, to
     * the parent's field list.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("datasource");
        selector.add("loantype");
        selector.add("creditortype");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity entity : dataEntity) {
            DynamicObject initBill = entity.getDataEntity();
            String dataSource = initBill.getString("datasource");
            String entityName = initBill.getDataEntityType().getName();
            // Both conditions must hold for the checks to run; failing either one skips the entity
            // rather than reporting an error.
            if (!dataSource.equals("cfm") || !entityName.equals("cfm_initbill")) {
                continue;
            }

            // 还款方式一致性校验
            validateRepayment(entity);

            // 利率计算方式一致性校验
            validateIntCalMethod(entity);
        }
    }

    // 借款类型校验
    private void validateLoanType(ExtendedDataEntity entity) throws KDBizException {
        // An empty loan type passes. Otherwise only LoanTypeEnum BANKLOAN or BANKSLOAN is
        // accepted, and anything else adds an error rather than throwing.
        DynamicObject initBill = entity.getDataEntity();
        String loanType = initBill.getString("loantype");
        if (EmptyUtil.isEmpty(loanType)) {
            return;
        }
        List<String> loanTypeList = new ArrayList<>();
        loanTypeList.add(LoanTypeEnum.BANKLOAN.getValue());
        loanTypeList.add(LoanTypeEnum.BANKSLOAN.getValue());
        if (!loanTypeList.contains(loanType)) {
            this.addErrorMessage(entity, ResManager.loadKDString("“借款类型”应为“普通贷款”或“银团贷款”。",
                    "InitBillSaveValidator_12", "tmc-cfm-business", new Object[0]));
        }
    }

    // 债权人类型校验
    private void validateCreditorType(ExtendedDataEntity entity) throws KDBizException {
        // Follows the same pattern as the loan type check: an empty value passes, and only
        // CreditorTypeEnum BANK or FINORG is accepted.
        DynamicObject initBill = entity.getDataEntity();
        String creditorType = initBill.getString("creditortype");
        if (EmptyUtil.isEmpty(creditorType)) {
            return;
        }
        List<String> creditorTypeList = new ArrayList<>();
        creditorTypeList.add(CreditorTypeEnum.BANK.getValue());
        creditorTypeList.add(CreditorTypeEnum.FINORG.getValue());
        if (!creditorTypeList.contains(creditorType)) {
            this.addErrorMessage(entity, ResManager.loadKDString("“债权人类型”应为“银行”或“非银行金融机构”。",
                    "InitBillSaveValidator_13", "tmc-cfm-business", new Object[0]));
        }
    }
}
