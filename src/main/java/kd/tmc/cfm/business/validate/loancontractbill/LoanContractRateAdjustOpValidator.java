/*
 * Checks that a contract can go through a floating-rate adjustment: it must be audited and its
 * contract status must be executing or registered.
 */
package kd.tmc.cfm.business.validate.loancontractbill;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.cfm.common.enums.LoanContractStatusEnum;
import kd.tmc.cfm.common.resource.BizResourceFactory;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;

/**
 * 浮动利率利率调整
 */
public class LoanContractRateAdjustOpValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Adds to the superclass field list the status and datasource fields read below, plus
        // rate-related fields.
        List<String> selector = super.getSelector();
        selector.add("productfactory");
        selector.add("billstatus");
        selector.add("contractstatus");
        selector.add("interesttype");
        selector.add("datasource");
        selector.add("interestrate");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        // Every entity of the array is read. The two checks are independent, so a
        // contract that fails both gets two messages.
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject contract = extendedDataEntity.getDataEntity();
            if(!BillStatusEnum.isAudit(contract.getString("billstatus"))){
                this.addErrorMessage(extendedDataEntity,new BizResourceFactory().getBizResource("").getCbStatusError());
            }
            String contractStatus = contract.getString("contractstatus");
            if(!LoanContractStatusEnum.isExecuting(contractStatus) && !LoanContractStatusEnum.isRegistered(contractStatus)){
                // This message comes from the resource chosen by the contract's datasource.
                this.addErrorMessage(extendedDataEntity,new BizResourceFactory().getBizResource(contract.getString("datasource")).getCbContractStatusIngError());
            }
        }
    }
}
