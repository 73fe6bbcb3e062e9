/*
 * Runs only the inherited repayment consistency check on each loan application in the batch, after
 * adding creditor type, interest rate, repayment way and loan type to the parent's selected
 * fields.
 */
package kd.tmc.cfm.business.validate.consistence;

import java.util.List;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;

/**
 * 借款申请一致性校验
 */
public class LoanApplyConsistenceSaveValidator extends ConsistenceSaveValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("creditortype");
        selector.add("interestrate");
        selector.add("repaymentway");
        selector.add("loantype");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for(ExtendedDataEntity entity : dataEntity){
            validateRepayment(entity);
        }
    }
}
