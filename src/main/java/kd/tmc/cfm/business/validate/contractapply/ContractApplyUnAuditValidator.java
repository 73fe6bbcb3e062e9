/*
 * Decides whether contract apply bills may be un-audited, and records an error for each bill that
 * may not. validate checks each bill in turn: downstream bills (only for a settlement-centre
 * creditor), other unfinished apply bills on the same contract, whether this is the
 * latest-modified apply bill, and whether the contract amount changed since the bill. The first
 * failing check records one error and skips the rest for that bill. Bills that pass everything go
 * to validateContractExistNewLoan, which loads the loan bills of all their contracts in one query.
 * A "back" option variable turns all checks off.
 */
package kd.tmc.cfm.business.validate.contractapply;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.business.resource.CfmBusinessResourceEnum;
import kd.tmc.cfm.common.enums.ApplyBizStatusEnum;
import kd.tmc.cfm.common.helper.BusinessHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;
import kd.tmc.fbp.common.helper.BillChangeHistoryHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 *
 * 合同申请单反审核校验器
 *
 */
public class ContractApplyUnAuditValidator extends AbstractTmcBizOppValidator {

    /**
     * 获取过滤字段
     *
     * @return 过滤字段
     */
    @Override
    public List<String> getSelector() {
        // Adds the fields read below: the contract for the lookups, the creditor type, the amount
        // compared with the change history, and the audit date compared with loan creation times.
        List<String> selector = super.getSelector();
        selector.add("loancontractbill");
        selector.add("creditortype");
        selector.add("amount");
        selector.add("auditdate");
        return selector;
    }

    /**
     * 通用校验器入口
     *
     * @param extendedDataEntities 合同申请单实体
     */
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {

        // The value is compared with equals on the literal, so null or any other value runs the
        // full validation.
        Object back = getOption().getVariables().get("back");
        if ("back".equals(back)) {
            // 携带back标识时不再校验
            return;
        }
        // Holds only the bills that passed every per-bill check; sized to the input because at
        // most all of them survive.
        List<ExtendedDataEntity> extendedDataEntityList = new ArrayList<>(extendedDataEntities.length);
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            // 合同申请单
            DynamicObject applyBill = extendedDataEntity.getDataEntity();
            long applyBillId = applyBill.getLong("id");
            // 借款合同
            DynamicObject loanContractF7 = applyBill.getDynamicObject("loancontractbill");

            // 校验下游单据
            boolean checkBillFlag = checkTargetBills(extendedDataEntity, applyBill);
            // An error was already recorded for downstream bills, so skip the other checks; each
            // bill gets at most one error from this loop.
            if (checkBillFlag) {
                continue;
            }

            // 判断当前是否存在不为已处理的合同申请单
            if (QueryServiceHelper.exists("cfm_contract_apply", new QFilter[]{new QFilter("loancontractbill", "=", loanContractF7.getPkValue()).and("bizstatus", "!=", ApplyBizStatusEnum.DONE.getValue())})) {
                // The query has no id exclusion, so it also matches this bill if its own bizstatus
                // is not DONE. The entity type name chooses the message: fl_contract_apply gets
                // resource _3, any other type gets _0, and both are filled with the contract
                // number.
                boolean isFlApply = applyBill.getDynamicObjectType().getName().equals("fl_contract_apply");
                CfmBusinessResourceEnum errorMsgEnum = isFlApply ? CfmBusinessResourceEnum.ContractApplyUnAuditValidator_3 : CfmBusinessResourceEnum.ContractApplyUnAuditValidator_0;
                addErrorMessage(extendedDataEntity, errorMsgEnum.loadKDString(loanContractF7.get("number")));
                continue;
            }

            // 查询该借款合同最后修改的一张合同申请单
            DynamicObjectCollection applyBills = QueryServiceHelper.query("cfm_contract_apply", "id", new QFilter[]{new QFilter("loancontractbill", "=", loanContractF7.getPkValue())}, "modifytime desc", 1);
            // 判断是否为最后修改的单据
            if (applyBillId != applyBills.get(0).getLong("id")) {
                // The query above sorts by modifytime descending with a limit of 1, so it returns
                // the newest apply bill of the contract. Example: with bill A modified before bill
                // B, un-auditing A fails until B has been un-audited.
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("%s存在多张申请单，必须按倒序顺序依次反审核。", "ContractApplyUnAuditValidator_1", "tmc-cfm-business", loanContractF7.get("number")));
                continue;
            }

            // 添加合同变更场景校验
            boolean errFlag = validateChgAmtScene(extendedDataEntity, applyBill);
            // A true result means an error was already recorded, so only bills returning false go
            // on to the batch loan check.
            if (!errFlag) {
                extendedDataEntityList.add(extendedDataEntity);
            }

        }

        validateContractExistNewLoan(extendedDataEntityList);
    }

    /**
     * 校验是否有下游单据
     */
    private boolean checkTargetBills(ExtendedDataEntity dataEntity, DynamicObject applyBill) {
        // Other creditor types skip the downstream lookup entirely and always return false.
        String creditorType = applyBill.getString("creditortype");

        // 仅针对债权人类型为结算中心的单据才需要判断
        if (CreditorTypeEnum.SETTLECENTER.getValue().equals(creditorType)) {
            // A non-blank message is shown as the error as it stands; returning true tells
            // validate to stop checking this bill.
            String checkTargetBillsMsg = BusinessHelper.checkTargetBills(applyBill.getDataEntityType().getName(), applyBill.getLong("id"), null);
            if (EmptyUtil.isNotBlank(checkTargetBillsMsg)) {
                addErrorMessage(dataEntity, checkTargetBillsMsg);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true after recording an error. The entity name picks the contract entity used for
     * the history: fl_contract_apply maps to fl_leasecontractbill, and every other name maps to
     * cfm_loancontractbill.
     */
    private boolean validateChgAmtScene(ExtendedDataEntity extData, DynamicObject applyBill) {
        String entityName = applyBill.getDynamicObjectType().getName();
        String contractName;
        switch (entityName) {
            case "fl_contract_apply":
                contractName = "fl_leasecontractbill";
                break;
            default:
                contractName = "cfm_loancontractbill";
                break;
        }
        DynamicObject historyBill = BillChangeHistoryHelper.getLastChangeHistory(applyBill.getLong("loancontractbill.id"), contractName);
        DynamicObject lastContractBill = BillChangeHistoryHelper.deserializeBillInfo(historyBill);
        // With no change-history snapshot the bill passes. compareTo ignores scale, so 100.00 and
        // 100 count as equal. Example: a snapshot amount of 1,000,000 against an apply amount of
        // 1,200,000 gives a non-zero result, which records an error.
        if (EmptyUtil.isNoEmpty(lastContractBill) && lastContractBill.getBigDecimal("amount").compareTo(applyBill.getBigDecimal("amount")) != 0) {
            this.addErrorMessage(extData, ResManager.loadKDString("合同变更金额后不支持反审核，请重新变更。", "ContractApplyUnAuditValidator_4", "tmc-cfm-business", new Object[0]));
            return true;
        }
        return false;
    }

    private List<ExtendedDataEntity> validateContractExistNewLoan(List<ExtendedDataEntity> extendedDataEntityList) {

        // With empty input it returns at once, without running the database query.
        if (EmptyUtil.isEmpty(extendedDataEntityList)) {
            return new ArrayList<>(0);
        }

        // The set merges duplicates, so several apply bills on one contract add a single id to the
        // in-filter.
        Set<Long> loanContractIdSet = extendedDataEntityList.stream()
                .map(ExtendedDataEntity::getDataEntity)
                .map(dataEntity -> dataEntity.getDynamicObject("loancontractbill"))
                .map(bill -> bill.getLong("id"))
                .collect(Collectors.toSet());
        // query db
        DynamicObjectCollection dbAllLoans = QueryServiceHelper.query("cfm_loanbill",
                String.join(",", "id", "billno", "createtime", "loancontractbill.id"),
                new QFilter[]{
                        new QFilter("loancontractbill", "in", loanContractIdSet),
                });
        // <contractId, List<LoanBill>>
        Map<Long, List<DynamicObject>> contract2LoanMap = dbAllLoans.stream()
                .collect(Collectors.groupingBy(loan -> loan.getLong("loancontractbill.id")));

        // 校验合同变更后是否已经存在新的提款单
        List<ExtendedDataEntity> reultl = new ArrayList<>(extendedDataEntityList.size());
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntityList) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            // 审核日期
            Date auditDate = dataEntity.getDate("auditdate");
            // 合同id
            Long contractId = dataEntity.getDynamicObject("loancontractbill").getLong("id");

            // A contract with no loan bills at all cannot have a new loan, so the bill passes.
            if (!contract2LoanMap.containsKey(contractId)) {
                reultl.add(extendedDataEntity);
                continue;
            }

            List<DynamicObject> loanList = contract2LoanMap.get(contractId);
            // Only loans created strictly after the audit date count. Example: audit at 10:00 and
            // loans created at 09:00 and 11:00 give only the 11:00 loan's billno; a loan created
            // at exactly 10:00 is not listed.
            List<String> newLoanBillNos = loanList.stream()
                    .filter(loan -> loan.getDate("createtime").compareTo(auditDate) > 0)
                    .map(loan -> loan.getString("billno"))
                    .collect(Collectors.toList());
            if (EmptyUtil.isNoEmpty(newLoanBillNos)) {
                // All new loan numbers are joined with a full-width comma into one message, so the
                // bill gets a single error.
                this.addErrorMessage(
                        extendedDataEntity,
                        String.format(
                                ResManager.loadKDString("变更后已发生了新的提款业务“%1$s”，不允许反审核。", "ContractApplyUnAuditValidator_5",
                                        "tmc-cfm-business", new Object[0]
                                ), String.join("，", newLoanBillNos)
                        )
                );
            } else {
                reultl.add(extendedDataEntity);
            }
        }
        return reultl;
    }

}
