/*
 * Checks on save that a contract change application stays consistent with the loan contract it
 * points to. validate first compares each application's repayment way with its contract's, one
 * entity at a time. It then checks the whole batch in one pass: two batch queries load the
 * referenced contracts and every non-audited change application for them, each keyed by contract
 * id. For each entity it reports any competing pending application and any contract condition that
 * fails. Errors are added to the entity rather than thrown, so all problems in a batch surface
 * together.
 */
package kd.tmc.cfm.business.validate.consistence;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.common.enums.BizTypeEnum;
import kd.tmc.cfm.common.enums.ContractStatusEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.RepaymentWayEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 变更申请一致性校验
 */
public class ContractApplyConsistenceSaveValidator extends AbstractTmcBizOppValidator {

    /**
     * Extends the parent's field list with what the checks read from the application and its
     * contract reference, so these fields are loaded before validate runs.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("loancontractbill");
        selector.add("repaymentway");
        selector.add("id");
        selector.add("loantype");
        selector.add("contractstatus");
        selector.add("repaymentway");
        // 单据状态
        selector.add("billstatus");
        selector.add("org");
        selector.add("datasource");
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity entity : dataEntity) {
            // 校验还款方式
            validateRepayment(entity);
        }
        // 合同单据编号校验
        validateContract(dataEntity);
    }

    /**
     * Rejects only a change of repayment way, and only when RepaymentWayEnum.isHbfx accepts the
     * contract's current way. An empty way on either side leaves nothing to compare, so the check
     * passes. Example: the contract's way is accepted by isHbfx and the application's way differs,
     * which adds one error.
     */
    private void validateRepayment(ExtendedDataEntity entity) {
        DynamicObject contractChg = entity.getDataEntity();
        DynamicObject loanContractBill = contractChg.getDynamicObject("loancontractbill");
        String repayment = contractChg.getString("repaymentway");
        if (EmptyUtil.isEmpty(repayment)) {
            return;
        }
        String contractRepayment = loanContractBill.getString("repaymentway");
        if (EmptyUtil.isEmpty(contractRepayment)) {
            return;
        }
        if (RepaymentWayEnum.isHbfx(contractRepayment) && !repayment.equals(contractRepayment)) {
            //还款方式为“等额本金”、“等额本息”、“等本等息”时，“还款方式”不允许修改。
            this.addErrorMessage(entity, ResManager.loadKDString("“还款方式”为“等额本金”、“等额本息”、“等本等息”时，“还款方式”不允许修改。",
                    "ContractApplySaveValidator_2", "tmc-cfm-business", new Object[0]));
        }
    }

    // 校验合同单据编号
    private void validateContract(ExtendedDataEntity[] dataEntity) {
        // Collects the primary keys of the referenced contracts, skipping entities without one, so
        // the queries below run once for the whole batch.
        Object[] contractBillIds = Arrays.stream(dataEntity)
                .map(ExtendedDataEntity::getDataEntity)
                .map(v -> v.getDynamicObject("loancontractbill"))
                .filter(EmptyUtil::isNoEmpty)
                .map(DataEntityBase::getPkValue).toArray();
        if (EmptyUtil.isEmpty(contractBillIds)) {
            return;
        }

        // 合同单据
        DynamicObjectCollection contracts = QueryServiceHelper.query("cfm_loancontractbill",
                "id,org,datasource,loantype,billstatus,contractstatus",
                new QFilter[] {new QFilter("id", "in", contractBillIds)});
        Map<Long, DynamicObject> contractMap = contracts.stream()
                .collect(Collectors.toMap(contract -> contract.getLong("id"), contract -> contract));

        // 合同执行变更申请单据
        DynamicObjectCollection contractChanges = QueryServiceHelper.query("cfm_contract_apply",
                "id,billstatus,loancontractbill.id",
                new QFilter[] {new QFilter("loancontractbill", "in", contractBillIds)});
        // Audited applications are left out, so only an unfinished one blocks a new application.
        // The map is keyed by contract id; if two unfinished applications share a contract, the
        // first one found is kept.
        Map<Long, DynamicObject> contractChangeMap = contractChanges.stream()
                .filter(o -> !o.getString("billstatus").equals(BillStatusEnum.AUDIT.getValue()))
                .collect(Collectors.toMap(o -> o.getLong("loancontractbill.id"), o -> o, (a, b) -> a));
        for (ExtendedDataEntity entity : dataEntity) {
            DynamicObject contractChange = entity.getDataEntity();
            DynamicObject loanContractBill = contractChange.getDynamicObject("loancontractbill");
            if (loanContractBill == null) {
                continue;
            }
            DynamicObject contractChangeDo = contractChangeMap
                    .get(loanContractBill.getLong("id"));
            if (EmptyUtil.isNoEmpty(contractChangeDo)) {
                // The pending application found is the one being saved, so it does not conflict
                // with itself; continue also skips the contract conditions below for this entity.
                if (contractChangeDo.getLong("id") == contractChange.getLong("id")) {
                    continue;
                }
                // Another pending application exists. The loop does not stop here, so the contract
                // conditions are still checked and may add a second error.
                this.addErrorMessage(entity, ResManager.loadKDString("“合同单据编号”需满足：不存在变更申请单。",
                        "ContractApplySaveValidator_1", "tmc-cfm-business", new Object[0]));
            }
            Long loanContractBillId = loanContractBill.getLong("id");
            DynamicObject contract = contractMap.get(loanContractBillId);
            // A contract missing from the query result gives an empty list, so no condition error
            // is raised for it.
            List<String> errorMsg = checkContract(contract);
            if (EmptyUtil.isNoEmpty(errorMsg)) {
                // Failed conditions are joined with the Chinese enumeration comma and end with a
                // full stop; for example, two failures give "A、B。", which fills %s in the message.
                String errorMessage = String.join("、", errorMsg) + "。";
                this.addErrorMessage(entity, String.format(
                        ResManager.loadKDString("“合同单据编号”需满足：%s", "ContractApplySaveValidator_0", "tmc-cfm-business", new Object[0]),
                        errorMessage));
            }
        }
    }

    // 变更申请校验合同编号是否符合以下条件
    private List<String> checkContract(DynamicObject contract) {
        // Each failed condition adds the wording of the rule it breaks, in a fixed order: loan
        // type is not bond issue, contract status is executing or registered, and bill status is
        // audited.
        List<String> errorMsg = new ArrayList<>();
        // 是否存在这条合同
        if (EmptyUtil.isNoEmpty(contract)) {
            // 校验合同借款类型
            boolean isInvalidLoanType = contract.getString("loantype").equals(BizTypeEnum.BOND.getValue());
            if (isInvalidLoanType) {
                errorMsg.add(ResManager.loadKDString("“借款类型”不能是“债券发行”", "ContractApplySaveValidator_4", "tmc-cfm-business", new Object[0]));
            }
            // 校验合同状态
            boolean isInvalidContractStatus = !ContractStatusEnum.EXECUTING.getValue()
                    .equals(contract.getString("contractstatus"))
                    && !ContractStatusEnum.REGISTERED.getValue().equals(contract.getString("contractstatus"));
            if (isInvalidContractStatus) {
                errorMsg.add(ResManager.loadKDString("“合同状态”等于“执行中”或“已登记”", "ContractApplySaveValidator_6", "tmc-cfm-business", new Object[0]));
            }
            // 校验单据状态
            boolean isInvalidStatus = !BillStatusEnum.AUDIT.getValue().equals(contract.getString("billstatus"));
            if (isInvalidStatus) {
                errorMsg.add(ResManager.loadKDString("“单据状态”等于“已审核”", "ContractApplySaveValidator_7", "tmc-cfm-business", new Object[0]));
            }
        }
        return errorMsg;
    }
}
