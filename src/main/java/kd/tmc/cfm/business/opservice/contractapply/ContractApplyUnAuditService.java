/*
 * Handles both reversing approval and returning a contract application, chosen by the "back"
 * operation variable. Returning only marks the bills as returned and sets their confirm status to
 * returned. Reversing moves settlement-center bills back to handling and reverts the loan contract
 * for all others, with guarantee contract ids gathered before the revert and refreshed after it.
 * On the reversal path only, afterProcess then calls deleteAttachmentHelp for those same
 * non-settlement-center bills.
 */
package kd.tmc.cfm.business.opservice.contractapply;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.cfm.common.enums.ApplyBizStatusEnum;
import kd.tmc.cfm.common.enums.ConfirmStatusEnum;
import kd.tmc.cfm.common.helper.ContractApplyHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;
import kd.tmc.fbp.common.helper.GuaranteeUseHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 合同申请 - 反审核/退回
 */
public class ContractApplyUnAuditService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> selector = new ArrayList<>(4);
        selector.add("loancontractbill");
        selector.add("bizstatus");
        selector.add("confirmstatus");
        selector.add("creditortype");
        selector.add("entry_rentplan");
        selector.add("entry_letterofgua");//分录-保函备忘录
        selector.add("entry_letterofgua.letterofguarantee");//保函 
        return selector;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        // A non-empty "back" variable selects the return path. An absent or empty one means
        // reversal.
        if (!EmptyUtil.isEmpty((String) getOperationVariable().get("back"))) {
            backProcess(dataEntities);
        } else {
            unAuditProcess(dataEntities);
        }
    }

    /**
     * 反审核处理
     */
    private void unAuditProcess(DynamicObject[] dataEntities) {
        List<DynamicObject> loanContractBillList = new ArrayList<>(dataEntities.length);
        for (DynamicObject applyBill : dataEntities) {
            String creditorType = (String) applyBill.get("creditortype");
            // Settlement-center bills are only set to handling and never reach revertContract.
            if (CreditorTypeEnum.SETTLECENTER.getValue().equals(creditorType)) {
                applyBill.set("bizstatus", ApplyBizStatusEnum.HANDING.getValue()); //业务状态-办理中

            } else {
                loanContractBillList.add(applyBill);
            }
        }
        if (EmptyUtil.isNoEmpty(loanContractBillList)) {
            // Guarantee contract ids are gathered before revertContract and passed on after it, so
            // that call order must be kept.
            Set<Long> oldGContractIds = GuaranteeUseHelper.collectGuaranteeContractIds(loanContractBillList.toArray(new DynamicObject[0]), "loancontractbill");
            ContractApplyHelper.revertContract(loanContractBillList.toArray(new DynamicObject[loanContractBillList.size()]));
            GuaranteeUseHelper.updateGuaranteeContractByIds(oldGContractIds);
        }
    }

    /**
     * Runs after process, and only on the reversal path. It repeats the creditor-type split of
     * unAuditProcess, so both must change together if that split changes.
     */
    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        if (EmptyUtil.isEmpty((String) getOperationVariable().get("back"))) {
            List<DynamicObject> loanContractBillList = new ArrayList<>(dataEntities.length);
            for (DynamicObject applyBill : dataEntities) {
                String creditorType = (String) applyBill.get("creditortype");
                if (!CreditorTypeEnum.SETTLECENTER.getValue().equals(creditorType)) {
                    loanContractBillList.add(applyBill);
                }
            }
            if (EmptyUtil.isNoEmpty(loanContractBillList)) {
                ContractApplyHelper.deleteAttachmentHelp(loanContractBillList.toArray(
                        new DynamicObject[loanContractBillList.size()]));
            }
        }
    }

    /**
     * 退回处理
     */
    private void backProcess(DynamicObject[] dynamicObjects) {
        // The return path touches neither the loan contract nor any guarantee contract.
        for (DynamicObject dataEntity : dynamicObjects) {
            dataEntity.set("confirmstatus", ConfirmStatusEnum.YETRETURN.getValue());
            dataEntity.set("bizstatus", ApplyBizStatusEnum.RETURNED.getValue());
        }
    }

}
