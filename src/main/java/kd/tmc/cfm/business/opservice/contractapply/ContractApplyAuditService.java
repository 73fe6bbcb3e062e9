/*
 * Approves contract applications. Each bill is routed by entity and creditor type. Bills of the
 * cim or ifm contract apply entities go to a contract update, as do bills whose creditor is
 * neither the settlement center nor an inner unit. Settlement-center bills only move to the
 * handling status, and inner-unit bills also move to waiting for confirmation. Collected bills
 * then update their loan contracts through ContractApplyHelper, with guarantee contract ids
 * gathered before that update and refreshed after it.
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
 * @Description 合同申请-审核
 */
public class ContractApplyAuditService extends AbstractTmcBizOppService {

    /**
     * Built from an empty list instead of super.getSelector(), so only the fields listed here are
     * requested for the bills. They cover contract, guarantee, project, letter-of-guarantee and
     * bank syndicate data.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = new ArrayList<>(8);
        selector.add("loancontractbill");
        selector.add("contractno");// 合同编号
        selector.add("contractname");//合同名称
        selector.add("accountbank");//本方开户账号
        selector.add("loaneracctbank");//贷款方开户账号
        selector.add("guarantee");//抵质押要求
        selector.add("region");//所属区域
        selector.add("confirmdescription");//回执说明
        selector.add("description");//备注
        selector.add("settleintmode");//结息方式
        selector.add("bizstatus");//业务状态
        selector.add("confirmstatus");//回执状态
        selector.add("creditortype");//放款对象类型
        selector.add("stageplan");//放款计划
        selector.add("interestsettledplan");//结息计划
        selector.add("repaymentway");//还款方式
        selector.add("amount");//合同金额
        selector.add("loantype");//贷款类型
        selector.add("gcontract");//担保合同
        selector.add("gratio");//担保比例
        selector.add("gamount");//担保金额
        selector.add("gcontractamount");//担保合同金额
        selector.add("gcontractcurrency");//担保合同币种
        selector.add("gexchrate");//担保合同汇率
        selector.add("gcomment");//担保合同备注
        selector.add("gcreditortype");//放款对象类型
        selector.add("gcreditor");//组织（担保合同申请）
        selector.add("gcreditortext");//文本（担保合同申请）
        selector.add("e_project");//项目
        selector.add("e_projdescription");//项目说明
        selector.add("entry_letterofgua");//分录-保函备忘录
        selector.add("entry_letterofgua.letterofguarantee");//保函 

        selector.add("banksyndicate_entry");//分录-银行银团
        selector.add("e_bank");//银行
        selector.add("e_shareamount");//出资

        return selector;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        List<DynamicObject> loanContractBillList = new ArrayList<>(dataEntities.length);
        for (DynamicObject applyBill : dataEntities) {
            String creditorType = (String) applyBill.get("creditortype");
            // The entity check comes first, so a cim or ifm application always takes the
            // contract-update path whatever its creditor type.
            if ("cim_contract_apply".equals(applyBill.getDataEntityType().getName())
                    || "ifm_contract_apply".equals(applyBill.getDataEntityType().getName())) {
                loanContractBillList.add(applyBill);
            } else if (CreditorTypeEnum.SETTLECENTER.getValue().equals(creditorType)) {
                applyBill.set("bizstatus", ApplyBizStatusEnum.HANDING.getValue()); //业务状态-办理中

            } else if (CreditorTypeEnum.INNERUNIT.getValue().equals(creditorType)) {
                applyBill.set("bizstatus", ApplyBizStatusEnum.HANDING.getValue()); //业务状态-办理中
                applyBill.set("confirmstatus", ConfirmStatusEnum.WAITCONFIRM.getValue()); //回执状态-待确认

            } else {
                loanContractBillList.add(applyBill);
            }
        }

        // When every bill is a settlement-center or inner-unit bill, nothing is collected and no
        // guarantee or contract helper runs.
        if (EmptyUtil.isNoEmpty(loanContractBillList)) {
            // The guarantee contract ids are gathered before updateContractInfo runs and are
            // passed to updateGuaranteeContractByIds only after it, so the order of these three
            // calls has to be kept.
            Set<Long> oldGContractIds = GuaranteeUseHelper.collectGuaranteeContractIds(loanContractBillList.toArray(new DynamicObject[0]), "loancontractbill");
            ContractApplyHelper.updateContractInfo(loanContractBillList.toArray(new DynamicObject[loanContractBillList.size()]));
            GuaranteeUseHelper.updateGuaranteeContractByIds(oldGContractIds);
        }
    }
}
