/*
 * Checks on save that each draw application refers to a loan contract that can still be drawn on
 * and that has no other application in progress. Referenced contract ids are collected once. Two
 * batch queries then load those contracts and the draw applications for them whose business status
 * is apply, handing or not handed, both keyed by contract id. For each entity, the contract's
 * failed conditions and any conflicting in-progress application go into one list, reported as a
 * single message.
 */
package kd.tmc.cfm.business.validate.consistence;

import java.math.BigDecimal;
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
import kd.tmc.cfm.common.enums.ApplyBusinessStatusEnum;
import kd.tmc.cfm.common.enums.BizTypeEnum;
import kd.tmc.cfm.common.enums.ConfirmStatusEnum;
import kd.tmc.cfm.common.enums.LoanContractStatusEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * cfm_draw_apply的一致性校验
 *
 */
public class DrawApplyBillConsistenceSaveValidator extends AbstractTmcBizOppValidator {

    /**
     * Extends the parent's field list with the fields this check reads from the application being
     * saved.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("loancontractbill");
        selector.add("id");
        selector.add("businessstatus");
        selector.add("amount");
        selector.add("currency");
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        //贷款合同单据校验
        validateContractBill(dataEntity);
    }

    // 合同单据编号校验
    private void validateContractBill(ExtendedDataEntity[] dataEntity) {
        // Collects the primary keys of the referenced contracts, skipping entities without one; if
        // there are none, there is nothing to check.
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
                "id,billstatus,confirmstatus,contractstatus,loantype,notdrawamount",
                new QFilter[] {new QFilter("id", "in", contractBillIds)});
        // Keyed by contract id, so each entity's contract is looked up without another query.
        Map<Long, DynamicObject> contractMap = contracts.stream()
                .collect(Collectors.toMap(contract -> contract.getLong("id"), contract -> contract));

        // 在途的提款申请单据
        QFilter ingApplyFilter = new QFilter("businessstatus", "in",
                        Arrays.asList(ApplyBusinessStatusEnum.APPLY.getValue(),
                                ApplyBusinessStatusEnum.HANDING.getValue(),
                                ApplyBusinessStatusEnum.NOTHAND.getValue()))
                .and("loancontractbill", "in", contractBillIds);
        // Only applications still in progress count as conflicts; the status filter above leaves
        // finished ones out.
        DynamicObjectCollection drawApplyBills = QueryServiceHelper.query("cfm_draw_apply",
                "id,loancontractbill.id", ingApplyFilter.toArray());
        // Keyed by contract id; if two in-progress applications share a contract, the first one
        // is kept.
        Map<Long, DynamicObject> drawApplyBillMap = drawApplyBills.stream()
                .collect(Collectors.toMap(drawApplyBill -> drawApplyBill.getLong("loancontractbill.id"), drawApplyBill -> drawApplyBill,
                        (first, second) -> first));
        for (ExtendedDataEntity entity : dataEntity) {
            DynamicObject drawApplyBill = entity.getDataEntity();
            DynamicObject contract = drawApplyBill.getDynamicObject("loancontractbill");
            if (contract == null) {
                continue;
            }
            Long contractId = contract.getLong("id");
            // A contract the query did not return gives an empty list rather than a failure, so
            // only the conflict check below can report for it.
            List<String> errorMsg = checkContractBill(contractMap.get(contractId));
            if (EmptyUtil.isNoEmpty(drawApplyBillMap.get(contractId))) {
                DynamicObject drawApply = drawApplyBillMap.get(contractId);
                Long originalId = drawApply.getLong("id");
                Long currentId = drawApplyBill.getLong("id");
                // An in-progress application that is this same bill, as when it is saved again, is
                // not a conflict. Any other id adds its rule to the same list as the contract
                // conditions.
                if (!originalId.equals(currentId)) {
                    errorMsg.add(ResManager.loadKDString("不存在在途申请单", "DrawApplyBillSaveValidator_6",
                            "tmc-cfm-business", new Object[0]));
                }
            }
            // All failures end up in one message; for example, an unaudited contract with no
            // undrawn amount gives "A、B。" in place of %s.
            if (EmptyUtil.isNoEmpty(errorMsg)) {
                String errorMessage = String.join("、", errorMsg) + "。";
                this.addErrorMessage(entity, String.format(
                        ResManager.loadKDString("“合同单据编号”不满足：%s", "DrawApplyBillSaveValidator_0",
                                "tmc-cfm-business", new Object[0]), errorMessage));
            }
        }
    }

    /**
     * Returns the wording of each rule the contract breaks, in a fixed order; a null contract
     * gives an empty list.
     */
    private List<String> checkContractBill(DynamicObject contract) {
        List<String> errorMsg = new ArrayList<>();
        if (EmptyUtil.isNoEmpty(contract)) {
            // 校验单据状态
            boolean isNotAudit = !BillStatusEnum.AUDIT.getValue().equals(contract.getString("billstatus"));
            if (isNotAudit) {
                errorMsg.add(ResManager.loadKDString("“单据状态”为“已审核”", "DrawApplyBillSaveValidator_1", "tmc-cfm-business", new Object[0]));
            }
            // 校验合同确认状态
            boolean isNotConfirmed = !ConfirmStatusEnum.YETCONFIRM.getValue().equals(contract.getString("confirmstatus"));
            if (isNotConfirmed) {
                errorMsg.add(ResManager.loadKDString("“确认状态”为“已确认”", "DrawApplyBillSaveValidator_2", "tmc-cfm-business", new Object[0]));
            }
            // 校验合同状态
            boolean isInvalidContractStatus = !LoanContractStatusEnum.REGISTERED.getValue().equals(contract.getString("contractstatus"))
                    && !LoanContractStatusEnum.EXECUTING.getValue().equals(contract.getString("contractstatus"));
            // Passes only for the registered or executing status; any other value, including an
            // empty one, fails.
            if (isInvalidContractStatus) {
                errorMsg.add(ResManager.loadKDString("“合同状态”为“已登记”或“执行中”","DrawApplyBillSaveValidator_3", "tmc-cfm-business", new Object[0]));
            }
            // 校验借款类型
            boolean isInvalidLoanType = BizTypeEnum.BOND.getValue().equals(contract.getString("loantype"))
                    || BizTypeEnum.FINLEASE.getValue().equals(contract.getString("loantype"));
            if (isInvalidLoanType) {
                errorMsg.add(ResManager.loadKDString("“贷款类型”不为“债券发行”或“融资租赁”", "DrawApplyBillSaveValidator_4",
                        "tmc-cfm-business", new Object[0]));
            }
            // 校验未提款金额
            boolean hasNoAmountToDraw = contract.getBigDecimal("notdrawamount").compareTo(BigDecimal.ZERO) <= 0;
            // The undrawn amount must be strictly positive: 0 fails because compareTo returns 0,
            // while 0.01 passes.
            if (hasNoAmountToDraw) {
                errorMsg.add(ResManager.loadKDString("“未提款金额”大于0", "DrawApplyBillSaveValidator_5",
                        "tmc-cfm-business", new Object[0]));
            }
        }
        return errorMsg;
    }
}
