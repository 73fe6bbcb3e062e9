/*
 * Checks initial loan-contract bills on save and records every broken rule through addErrorMessage
 * instead of stopping at the first one. validate takes the bills one at a time. For each bill it
 * first loads a message resource chosen by the bill's datasource into the shared bizResource
 * field. It then runs the contract-header checks, the per-loan-row checks, the repayment-way
 * checks and the debtor check. Loan rows come from loanentry, with the sub-collections
 * repaysubentry, interestsubentry, bankroleentry and loan_feedetail. Row-level messages are
 * formatted with 1-based row and plan indices, and only the debtor check queries stored data.
 */
package kd.tmc.cfm.business.validate.initbill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.common.bean.BankLoansBean;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.cfm.common.enums.RepayStateEnum;
import kd.tmc.cfm.common.enums.ShareTypeEnum;
import kd.tmc.cfm.common.helper.InitBillHelper;
import kd.tmc.cfm.common.resource.AbstractBizResource;
import kd.tmc.cfm.common.resource.BizResourceFactory;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;
import kd.tmc.fbp.common.enums.InterestTypeEnum;
import kd.tmc.fbp.common.enums.InterestbillctgEnum;
import kd.tmc.fbp.common.enums.RepaymentWayEnum;
import kd.tmc.fbp.common.enums.SettleIntModeEnum;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * Validator whose checks only add messages, so a single bill can collect many errors in one save.
 */
public class InitBillFormSaveValidator extends AbstractTmcBizOppValidator {

    /**
     * Message resource for the bill being checked. It is replaced at the start of each bill, so
     * every check must run after initBizResource for that same bill.
     */
    private AbstractBizResource bizResource;

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
            // Must run first, because every later check reads its messages from bizResource.
            this.initBizResource(extendedDataEntity);
            this.validateContractInfo(extendedDataEntity);
            this.validateLoanEntry(extendedDataEntity);
            this.validateRepaymentway(extendedDataEntity);
            this.validateDebtortype(extendedDataEntity);
            // 最晚结息日检查
            this.validateEndPreInstDate(extendedDataEntity);
        }
    }

    /**
     * 结息日期不能晚于最晚结息日
     */
    private void validateEndPreInstDate(ExtendedDataEntity extendedDataEntity) {
        // Rows with no endpreinstdate, or with no date derived by
        // InitBillHelper.getSettleInterestDate, are skipped.
        DynamicObject initBill = extendedDataEntity.getDataEntity();
        DynamicObjectCollection loanEntries = initBill.getDynamicObjectCollection("loanentry");
        for (DynamicObject loanEntry : loanEntries) {
            Date endPreinstDate = loanEntry.getDate("endpreinstdate");
            if (EmptyUtil.isEmpty(endPreinstDate)) {
                continue;
            }
            Date endInstDate = InitBillHelper.getSettleInterestDate(loanEntry);
            if (EmptyUtil.isEmpty(endInstDate)) {
                continue;
            }
            // Only a derived date strictly later than endpreinstdate fails, and equal dates pass.
            // The message has no row number, so each failing row adds the same text again.
            if (endInstDate.compareTo(endPreinstDate) > 0) {
                addErrorMessage(extendedDataEntity, bizResource.getEndPreInstDateCheck());
            }
        }
    }


    /**
     * 加载多语言资源
     *
     * @param extendedDataEntity
     */
    protected void initBizResource(ExtendedDataEntity extendedDataEntity) {
        DynamicObject initBill = extendedDataEntity.getDataEntity();
        // The datasource string alone selects the resource set, and all later messages come from
        // it.
        this.bizResource = new BizResourceFactory().getBizResource(initBill.getString("datasource"));
    }

    /**
     * 合同校验
     *
     * @param extendedDataEntity 初始化合同
     */
    private void validateContractInfo(ExtendedDataEntity extendedDataEntity) {
        // Both contract checks always run, and a failure in the first does not stop the second.
        this.validateContractBasisMatchIntCalMethod(extendedDataEntity);
        this.validateContractBankLoans(extendedDataEntity);
    }

    /**
     * 计息基准与计息方式匹配性校验
     *
     * @param extendedDataEntity 初始化合同
     */
    protected void validateContractBasisMatchIntCalMethod(ExtendedDataEntity extendedDataEntity) {
        DynamicObject initBill = extendedDataEntity.getDataEntity();
        String intCalMethod = initBill.getString("intcalmethod");
        String basis = initBill.getString("basis");
        // The allowed basis values depend on the contract's intcalmethod, and a basis missing from
        // that list adds one contract-level error.
        List<String> basisList = InitBillHelper.getBasisList(intCalMethod);
        if (!basisList.contains(basis)) {
            addErrorMessage(extendedDataEntity, this.bizResource.getContractBasisNotMatchIntCalMethod());
        }
    }

    /**
     * 合同银团信息校验
     *
     * @param extendedDataEntity
     */
    protected void validateContractBankLoans(ExtendedDataEntity extendedDataEntity) {
        DynamicObject initBill = extendedDataEntity.getDataEntity();
        String loanType = initBill.getString("loantype");
        DynamicObjectCollection bankLoans = initBill.getDynamicObjectCollection("banksyndicate_entry");
        // Only bank-syndicate loan types require banksyndicate_entry rows. The early return keeps
        // the row-completeness messages from being added on top of the empty-table message. For
        // other loan types, any rows present are still checked for completeness.
        if (LoanTypeEnum.isBanksLoan(loanType) && EmptyUtil.isEmpty(bankLoans)) {
            addErrorMessage(extendedDataEntity, this.bizResource.getContractBankLoansNullMsg());
            return;
        }
        for (DynamicObject bankLoanEntry : bankLoans) {
            String bankRole = bankLoanEntry.getString("e_bankrole");
            DynamicObject bank = bankLoanEntry.getDynamicObject("e_bank");
            BigDecimal shareAmount = bankLoanEntry.getBigDecimal("e_shareamount");
            // A row lacking its role, bank or share amount adds the message once, so three
            // incomplete rows give three identical errors.
            if (EmptyUtil.isAnyoneEmpty(bankRole, bank, shareAmount)) {
                addErrorMessage(extendedDataEntity, this.bizResource.getContractBankLoansIncompleteMsg());
            }
        }
    }

    /**
     * 借款单校验
     *
     * @param extendedDataEntity 初始化合同
     */
    protected void validateLoanEntry(ExtendedDataEntity extendedDataEntity) {

        // Each sub-check scans all loan rows on its own and none stops the others, so one row can
        // collect several errors.
        this.validateLoanBasisMatchIntCalMethod(extendedDataEntity);

        this.validateSettleIntMode(extendedDataEntity);

        this.validateZeroRate(extendedDataEntity);

        this.validatePreInstDate(extendedDataEntity);

        this.validateLastInstDate(extendedDataEntity);

        this.validateLoanBillBankLoans(extendedDataEntity);

        this.validateRepayPlan(extendedDataEntity);

        this.validateInstPlan(extendedDataEntity);

        this.validateLoanFee(extendedDataEntity);
    }

    /**
     * 校验结算日是否大于最后一次还款日
     *
     * @param extendedDataEntity
     */
    protected void validateLastInstDate(ExtendedDataEntity extendedDataEntity) {
        // Applies only to loan rows that are fully repaid, meaning the paid repayment plans cover
        // drawamount. In such a row no interest plan may fall after the latest repayment date. The
        // first offending row ends the whole method, so at most one message is added per bill.
        DynamicObjectCollection loanEntry = this.getLoanEntry(extendedDataEntity);
        int len = loanEntry.size();
        for (int i = 0; i < len; i++) {
            DynamicObject entryRow = loanEntry.get(i);
            // The latest repayment date is derived by InitBillHelper. When it is missing, or the
            // row has no repayment plans, the row is skipped.
            Date lastestRepayDate = InitBillHelper.getLastestRepayDate(entryRow);
            BigDecimal drawAmount = entryRow.getBigDecimal("drawamount");
            DynamicObjectCollection repaymentBillPlans = entryRow.getDynamicObjectCollection("repaysubentry");
            if (EmptyUtil.isAnyoneEmpty(repaymentBillPlans, lastestRepayDate)) {
                continue;
            }
            // Sums exdrawamount over plans whose repaystate counts as paid and ignores unpaid
            // ones. For example, paid plans of 60 and 40 give 100.
            BigDecimal repayAmount = repaymentBillPlans.stream().filter(v -> RepayStateEnum.isPayed(v.getString("repaystate")))
                    .map(v -> v.getBigDecimal("exdrawamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
            // With drawamount 100, a paid total of 60 skips the row as not fully repaid. A paid
            // total of 100 or more goes on to the date check.
            if (drawAmount.compareTo(repayAmount) > 0) {
                continue;
            }

            DynamicObjectCollection instPlanEntry = entryRow.getDynamicObjectCollection("interestsubentry");
            for (DynamicObject instPlan : instPlanEntry) {
                Date instDate = instPlan.getDate("instdate");
                if (null == instDate) {
                    continue;
                }
                if (instDate.compareTo(lastestRepayDate) > 0) {
                    // The message gets the 1-based row number and the latest repayment date as
                    // yyyy-MM-dd. Any instdate strictly later than that date fails.
                    addErrorMessage(extendedDataEntity, String.format(this.bizResource.getInstDateLargeRepayDateMsg(), i + 1, DateUtils.formatString(lastestRepayDate, "yyyy-MM-dd")));
                    return;
                }
            }
        }
    }

    /**
     * 借款单计息基准与计息方法匹配性校验
     *
     * @param extendedDataEntity 初始化合同
     */
    protected void validateLoanBasisMatchIntCalMethod(ExtendedDataEntity extendedDataEntity) {
        DynamicObjectCollection loanEntry = this.getLoanEntry(extendedDataEntity);
        int len = loanEntry.size();
        // Uses each row's own loanintcalmethod and loan_basis, independent of the contract-header
        // pair, and reports the 1-based row.
        for (int i = 0; i < len; i++) {
            DynamicObject entryRow = loanEntry.get(i);
            String intCalMethod = entryRow.getString("loanintcalmethod");
            List<String> basisList = InitBillHelper.getBasisList(intCalMethod);
            String loanBasis = entryRow.getString("loan_basis");
            if (!basisList.contains(loanBasis)) {
                addErrorMessage(extendedDataEntity,
                        String.format(this.bizResource.getLoanBasisNotMatchIntCalMethodMsg(), i + 1));
            }
        }
    }

    /**
     * 借款单结息方式校验（还款方式+结息方式）
     *
     * @param extendedDataEntity 初始化合同
     */
    protected void validateSettleIntMode(ExtendedDataEntity extendedDataEntity) {
        DynamicObjectCollection loanEntry = this.getLoanEntry(extendedDataEntity);
        // The float-rate flag is read once from the bill header and applies to every row's
        // zero-rate test below.
        boolean isFloatRate = InitBillHelper.isFloatRateType(extendedDataEntity.getDataEntity());
        for (int i = 0; i < loanEntry.size(); i++) {
            DynamicObject entryRow = loanEntry.get(i);
            String repaymentWay = entryRow.getString("loan_repaymentway");
            String settleIntMode = entryRow.getString("loan_settleintmode");
            // A row missing either the repayment way or the settlement mode is not checked at all.
            if (EmptyUtil.isAnyoneEmpty(repaymentWay, settleIntMode)) {
                continue;
            }
            // Bullet-pay rows need mode lsbq, and regular-pay-interest rows need mode gdpljx. Only
            // when neither mismatch fires does the else branch run the zero-rate test.
            if (RepaymentWayEnum.isBulletPay(repaymentWay) && !SettleIntModeEnum.isLsbq(settleIntMode)) {
                addErrorMessage(extendedDataEntity,
                        String.format(this.bizResource.getSettleIntModeNotMatchBulletPayRepaymentWayMsg(), i + 1));
            } else if (RepaymentWayEnum.isRegularPayInterest(repaymentWay) && !SettleIntModeEnum.isGdpljx(settleIntMode)) {
                addErrorMessage(extendedDataEntity,
                        String.format(this.bizResource.getSettleIntModeNotMatchRegularPayInstRepayWayMsg(), i + 1));
            } else {
                BigDecimal loanRate = entryRow.getBigDecimal("loanrate");
                // On a non-float bill, a missing, zero or negative loanrate combined with mode ykx
                // fails. A rate of 0 fails, while a rate of 0.035 passes.
                if (!isFloatRate && ((null == loanRate) || loanRate.compareTo(BigDecimal.ZERO) <= 0) && SettleIntModeEnum.isYkx(settleIntMode)) {
                    addErrorMessage(extendedDataEntity,
                            String.format(this.bizResource.getSettleIntModeNotMatchZeroRateMsg(), i + 1));
                }
            }
        }
    }

    /**
     * A fixed-rate loan row without a positive loanrate may not carry any interest plans.
     * Float-rate rows are never checked here.
     */
    protected void validateZeroRate(ExtendedDataEntity extendedDataEntity) {
        DynamicObjectCollection loanEntry = this.getLoanEntry(extendedDataEntity);
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        String interestType = dataEntity.getString("interesttype");
        for (int i = 0; i < loanEntry.size(); i++) {
            DynamicObject entryRow = loanEntry.get(i);
            // For the cfm_initbill_bond entity the interest type comes from each row's
            // loan_interesttype instead of the header. It is reassigned on every row, so each row
            // uses its own value.
            if ("cfm_initbill_bond".equals(dataEntity.getDynamicObjectType().getName())) {
                interestType = entryRow.getString("loan_interesttype");
            }
            if (InterestTypeEnum.isFixed(interestType)) {
                BigDecimal loanRate = entryRow.getBigDecimal("loanrate");
                DynamicObjectCollection interestEntry = entryRow.getDynamicObjectCollection("interestsubentry");
                // A rate of 0, a negative rate or no rate, together with at least one
                // interestsubentry row, adds the row's error.
                if ((null == loanRate || loanRate.compareTo(BigDecimal.ZERO) <= 0) && EmptyUtil.isNoEmpty(interestEntry)) {
                    addErrorMessage(extendedDataEntity,
                            String.format(this.bizResource.getZeroRateNotSupportInstMsg(), i + 1));
                }
            }
        }
    }

    /**
     * Requires endpreinstdate to fall strictly after startinstdate on each row, and the same day
     * fails. Rows missing either date are skipped.
     */
    protected void validatePreInstDate(ExtendedDataEntity extendedDataEntity) {
        DynamicObjectCollection loanEntry = this.getLoanEntry(extendedDataEntity);
        for (int i = 0; i < loanEntry.size(); i++) {
            DynamicObject entryRow = loanEntry.get(i);
            Date preInstDate = entryRow.getDate("endpreinstdate");
            Date startInstDate = entryRow.getDate("startinstdate");
            if (EmptyUtil.isAnyoneEmpty(startInstDate, preInstDate)) {
                continue;
            }
            if (startInstDate.compareTo(preInstDate) >= 0) {
                addErrorMessage(extendedDataEntity,
                        String.format(this.bizResource.getPreInstDateLessStartInstDateMsg(), i + 1));
            }
        }
    }

    /**
     * 校验借款单银团信息
     *
     * @param extendedDataEntity 初始化合同
     */
    protected void validateLoanBillBankLoans(ExtendedDataEntity extendedDataEntity) {
        DynamicObject initBill = extendedDataEntity.getDataEntity();
        // An empty map means the loan type is not bank-syndicate, the contract has no syndicate
        // rows, or one contract row is incomplete. In all three cases every loan-row syndicate
        // check is skipped.
        Map<String, BankLoansBean> bankLoanMap = this.getContractBankLoanMap(initBill);
        if (bankLoanMap.isEmpty()) {
            return;
        }
        // 证明合同已填写银团信息
        DynamicObjectCollection loanEntry = this.getLoanEntry(extendedDataEntity);
        // First pass: each row's bankroleentry must hold exactly the contract's bank and role
        // pairs. The first mismatching row is reported and ends the method, so the later passes
        // never run on bad structure.
        for (int i = 0; i < loanEntry.size(); i++) {
            DynamicObject entryRow = loanEntry.get(i);
            boolean result = this.isBankLoanInfoMatch(bankLoanMap, entryRow);
            if (!result) {
                addErrorMessage(extendedDataEntity,
                        String.format(this.bizResource.getBankLoanMotMatchContractMsg(), i + 1));
                return;
            }
        }
        // Second pass: the non-empty share amounts of a row must equal its drawamount by
        // compareTo, so 100 and 100.00 count as equal. The first mismatch is reported and ends the
        // method.
        for (int i = 0; i < loanEntry.size(); i++) {
            DynamicObject entryRow = loanEntry.get(i);
            BigDecimal drawAmount = entryRow.getBigDecimal("drawamount");
            DynamicObjectCollection instBankLoans = entryRow.getDynamicObjectCollection("bankroleentry");
            BigDecimal totalShareAmt = instBankLoans.stream().map(v -> v.getBigDecimal("shareamount"))
                    .filter(EmptyUtil::isNoEmpty).reduce(BigDecimal.ZERO, BigDecimal::add);
            if (drawAmount.compareTo(totalShareAmt) != 0) {
                addErrorMessage(extendedDataEntity,
                        String.format(this.bizResource.getShareAmtNotEqualContractMsg(), i + 1));
                return;
            }
        }
        // Third pass starts each bank and role pair at its contract share amount, then subtracts
        // every loan row's share for that pair.
        Map<String, BigDecimal> bankLoanAmtMap = bankLoanMap.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, v -> v.getValue().getAmount()));
        for (DynamicObject entryRow : loanEntry) {
            // 合同相关银团信息形成map，将借款单的银团信息从中扣减，如果结果小于0校验不通过
            DynamicObjectCollection instBankLoans = entryRow.getDynamicObjectCollection("bankroleentry");
            for (DynamicObject bankLoanRow : instBankLoans) {
                String bankRole = bankLoanRow.getString("bankrole");
                DynamicObject bank = bankLoanRow.getDynamicObject("bank");
                BigDecimal shareAmount = bankLoanRow.getBigDecimal("shareamount");
                if (EmptyUtil.isAnyoneEmpty(bankRole, bank, shareAmount)) {
                    continue;
                }
                // Built in the same bank-id_role form as the contract map keys. computeIfPresent
                // ignores pairs the contract does not list, and incomplete rows are skipped just
                // before this.
                String matchKey = bank.getString("id") + "_" + bankRole;
                bankLoanAmtMap.computeIfPresent(matchKey, (k, v) -> v.subtract(shareAmount));
            }
        }
        // Any negative remainder means the rows together exceed the contract share. A contract
        // share of 500 with row shares of 300 and 250 leaves -50 and fails. Leaving part of a
        // share unused is not an error.
        boolean anyMatch = bankLoanAmtMap.values().stream().anyMatch(v -> v.compareTo(BigDecimal.ZERO) < 0);
        if (anyMatch) {
            addErrorMessage(extendedDataEntity,
                    this.bizResource.getBankLoanAmtNotMatchContactMsg());
        }
    }

    /**
     * 获取合同银团信息 银行_角色
     *
     * @param initBill 初始化合同DO
     * @return map　匹配key　银行_银团角色　value 银团信息
     */
    protected Map<String, BankLoansBean> getContractBankLoanMap(DynamicObject initBill) {
        // Keys are bank id, an underscore and the bank role, and values carry that contract row's
        // share amount.
        Map<String, BankLoansBean> bankLoanMap = new HashMap<>();
        String loanType = initBill.getString("loantype");
        if (!LoanTypeEnum.isBanksLoan(loanType)) {
            return bankLoanMap;
        }
        DynamicObjectCollection contractBankLoanEntry = initBill.getDynamicObjectCollection("banksyndicate_entry");
        if (EmptyUtil.isEmpty(contractBankLoanEntry)) {
            return bankLoanMap;
        }
        for (DynamicObject bankLoanEntry : contractBankLoanEntry) {
            String bankRole = bankLoanEntry.getString("e_bankrole");
            DynamicObject bank = bankLoanEntry.getDynamicObject("e_bank");
            BigDecimal shareAmount = bankLoanEntry.getBigDecimal("e_shareamount");
            if (EmptyUtil.isAnyoneEmpty(bankRole, bank, shareAmount)) {
                // One incomplete contract row discards all rows and returns an empty map, which
                // makes validateLoanBillBankLoans skip its checks. The incomplete row itself is
                // reported by validateContractBankLoans.
                return new HashMap<>();
            }
            BankLoansBean bankLoansBean = new BankLoansBean()
                    .setBankId(bank.getLong("id"))
                    .setBankRole(bankRole)
                    .setAmount(shareAmount);
            // If two contract rows share a bank and role, the later row replaces the earlier one,
            // so only its amount is kept.
            bankLoanMap.put(bankLoansBean.getBankId() + "_" + bankLoansBean.getBankRole(), bankLoansBean);
        }
        return bankLoanMap;
    }

    /**
     * 借款单银团信息匹配性校验
     *
     * @param bankLoanMap
     * @param entryRow
     * @return
     */
    protected boolean isBankLoanInfoMatch(Map<String, BankLoansBean> bankLoanMap, DynamicObject entryRow) {
        DynamicObjectCollection instBankLoans = entryRow.getDynamicObjectCollection("bankroleentry");
        // The size test counts raw rows, including incomplete ones. Incomplete rows then drop out
        // of the key set below, so they also end in a mismatch.
        if (bankLoanMap.size() != instBankLoans.size()) {
            return false;
        }
        // Duplicate pairs collapse in the set. Contract pairs {A_lead, B_member} against a row
        // holding A_lead twice pass the size test, but the set {A_lead} differs, so the result is
        // false.
        Set<String> instBankLoanKeys = instBankLoans.stream().filter(instBankLoan -> {
            DynamicObject bank = instBankLoan.getDynamicObject("bank");
            return !EmptyUtil.isAnyoneEmpty(instBankLoan.getString("bankrole"), bank);
        }).map(instBankLoan -> {
            String bankRole = instBankLoan.getString("bankrole");
            DynamicObject bank = instBankLoan.getDynamicObject("bank");
            return bank.getLong("id") + "_" + bankRole;
        }).collect(Collectors.toSet());
        Set<String> contractBankLoanKeys = bankLoanMap.keySet();
        return instBankLoanKeys.equals(contractBankLoanKeys);
    }

    /**
     * 校验还款计划是否符合规范
     *
     * @param extendedDataEntity 初始化合同
     */
    protected void validateRepayPlan(ExtendedDataEntity extendedDataEntity) {
        // Per loan row, checks each repayment plan for a duplicate date, the zero-rate and
        // fixed-rate rule, the paid-state rule and the ykx date rule. Every failing test adds its
        // own message with the 1-based row and plan indices.
        DynamicObjectCollection loanEntry = this.getLoanEntry(extendedDataEntity);
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        String interestType = dataEntity.getString("interesttype");
        int len = loanEntry.size();
        for (int i = 0; i < len; i++) {
            DynamicObject entryRow = loanEntry.get(i);
            DynamicObjectCollection repayPlanList = entryRow.getDynamicObjectCollection("repaysubentry");
            if (EmptyUtil.isEmpty(repayPlanList)) {
                continue;
            }
            // The date set is rebuilt for each loan row, so the same date in two different rows is
            // allowed. Plans without a date are never added to the set.
            Set<Date> dateSet = new HashSet<>();
            BigDecimal loanRate = entryRow.getBigDecimal("loanrate");
            Date expireDate = entryRow.getDate("expiredate");
            String settleIntMode = entryRow.getString("loan_settleintmode");

            // Bond bills take the interest type from each row's loan_interesttype, in the same way
            // as validateZeroRate.
            if ("cfm_initbill_bond".equals(dataEntity.getDynamicObjectType().getName())) {
                interestType = entryRow.getString("loan_interesttype");
            }
            for (int j = 0; j < repayPlanList.size(); j++) {
                DynamicObject repayPlan = repayPlanList.get(j);
                Date repaymentDate = repayPlan.getDate("exrepaymentdate");
                // 校验还款日期不能重复
                if (EmptyUtil.isNoEmpty(repaymentDate) && !dateSet.add(repaymentDate)) {
                    addErrorMessage(extendedDataEntity,
                            String.format(this.bizResource.getRepayDateRepeatMsg(), i + 1, j + 1));
                }
                // 固定利率，且还款含本
                boolean isPayInst = repayPlan.getBoolean("ispayinst");
                // A plan flagged ispayinst on a fixed-rate row needs a positive loanrate.
                if (InterestTypeEnum.isFixed(interestType) && isPayInst && (null == loanRate || loanRate.compareTo(BigDecimal.ZERO) <= 0)) {
                    addErrorMessage(extendedDataEntity,
                            String.format(this.bizResource.getZeroRateNotSupportRepayAndPrincipleMsg(), i + 1, j + 1));
                }
                // 还款含本 用款状态必须为已付款
                String repayState = repayPlan.getString("repaystate");
                // A plan flagged ispayinst must have a paid repaystate, whatever the interest
                // type.
                if (isPayInst && !RepayStateEnum.isPayed(repayState)) {
                    addErrorMessage(extendedDataEntity,
                            String.format(this.bizResource.getUnPayStateNotSupportRepayAndPrincipleMsg(), i + 1, j + 1));
                }
                // 预收息还款,还款日期必须大于到期日期
                if (isPayInst && SettleIntModeEnum.isYkx(settleIntMode) && !EmptyUtil.isAnyoneEmpty(expireDate, repaymentDate)
                        && repaymentDate.compareTo(expireDate) <= 0) {
                    // Under mode ykx, a flagged plan must be repaid strictly after expiredate, and
                    // the same day fails. The test is skipped when either date is missing.
                    addErrorMessage(extendedDataEntity,
                            String.format(this.bizResource.getRepayDateLessStarInstDateMsg(), i + 1, j + 1));
                }
            }
        }
    }

    /**
     * 校验结息计划是否规范
     *
     * @param extendedDataEntity 初始化合同
     */
    protected void validateInstPlan(ExtendedDataEntity extendedDataEntity) {
        // The three interest-plan checks run in order and independently, so one row can fail all
        // of them.
        this.validatePrePayInst(extendedDataEntity);
        this.validateInstState(extendedDataEntity);
        this.validateInstDate(extendedDataEntity);
    }

    /**
     * 预付款期末含息日期校验
     *
     * @param extendedDataEntity 初始化合同
     */
    protected void validatePrePayInst(ExtendedDataEntity extendedDataEntity) {
        // Ties the prepay-interest plans to settlement mode ykx. Every row is checked, and its
        // outcome comes from the first matching branch below.
        DynamicObjectCollection loanEntry = this.getLoanEntry(extendedDataEntity);
        for (int i = 0; i < loanEntry.size(); i++) {
            DynamicObject entryRow = loanEntry.get(i);
            String settleIntMode = entryRow.getString("loan_settleintmode");
            DynamicObjectCollection interestEntry = entryRow.getDynamicObjectCollection("interestsubentry");
            boolean isPrePayInst = SettleIntModeEnum.isYkx(settleIntMode);
            // Collects the interest plans whose instctg is the prepay category. Their count
            // decides the branch.
            List<DynamicObject> prePayInstPlans = interestEntry.stream().filter(v -> InterestbillctgEnum.isPrePayint(v.getString("instctg"))).collect(Collectors.toList());
            // Rows under ykx need one prepay plan, and rows under other modes must have none. A
            // row under ykx with two or more prepay plans takes the third branch. Only a row under
            // ykx with exactly one, or a row under another mode with none, reaches the date
            // checks.
            if (isPrePayInst && EmptyUtil.isEmpty(prePayInstPlans)) {
                // 预付款利息结息单必须存在
                addErrorMessage(extendedDataEntity,
                        String.format(this.bizResource.getHasNoPrePayInstMsg(), i + 1));
            } else if (!isPrePayInst && EmptyUtil.isNoEmpty(prePayInstPlans)) {
                addErrorMessage(extendedDataEntity,
                        String.format(this.bizResource.getNotSupportPrePayInstMsg(), i + 1));
            } else if (isPrePayInst && prePayInstPlans.size() != 1) {
                addErrorMessage(extendedDataEntity,
                        String.format(this.bizResource.getMustHasOnePrePayInstMsg(), i + 1));
            } else {
                Date expireDate = entryRow.getDate("expiredate");
                // The single prepay plan's instdate must equal expiredate exactly. A missing date
                // on either side also fails.
                if (isPrePayInst && EmptyUtil.isNoEmpty(prePayInstPlans)) {
                    DynamicObject prePayInstPlan = prePayInstPlans.get(0);
                    Date subInstDate = prePayInstPlan.getDate("instdate");
                    if (EmptyUtil.isAnyoneEmpty(expireDate, subInstDate) || subInstDate.compareTo(expireDate) != 0) {
                        addErrorMessage(extendedDataEntity,
                                String.format(this.bizResource.getInstDateMustEqualExpireDateMsg(), i + 1));
                    }
                }
                // 预收息类型下，付息结息单的结息日期必须大于到期日期
                if (isPrePayInst && EmptyUtil.isNoEmpty(interestEntry) && EmptyUtil.isNoEmpty(expireDate)) {
                    // Under ykx, every payinterest plan must settle strictly after expiredate. The
                    // loop breaks after the first failure, so each row reports at most once here.
                    for (DynamicObject instRow : interestEntry) {
                        if (!InterestbillctgEnum.isPayinterst(instRow.getString("instctg"))) {
                            continue;
                        }
                        Date instDate = instRow.getDate("instdate");
                        if (EmptyUtil.isNoEmpty(instDate) && instDate.compareTo(expireDate) <= 0) {
                            addErrorMessage(extendedDataEntity,
                                    String.format(this.bizResource.getInstDateMustLargeExpireDateMsg(), i + 1));
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Every interest plan must have a paid inststate. A row adds one error however many plans are
     * unpaid, and a row with no interest plans passes.
     */
    protected void validateInstState(ExtendedDataEntity extendedDataEntity) {
        DynamicObjectCollection loanEntry = this.getLoanEntry(extendedDataEntity);
        for (int i = 0; i < loanEntry.size(); i++) {
            DynamicObject entryRow = loanEntry.get(i);
            DynamicObjectCollection interestEntry = entryRow.getDynamicObjectCollection("interestsubentry");
            boolean anyMatch = interestEntry.stream().anyMatch(v -> !RepayStateEnum.isPayed(v.getString("inststate")));
            if (anyMatch) {
                addErrorMessage(extendedDataEntity,
                        String.format(this.bizResource.getInstStateErrorMsg(), i + 1));
            }
        }
    }

    /**
     * Each interest plan's instdate must fall strictly after its inststartdate. Plans missing
     * either date are skipped.
     */
    protected void validateInstDate(ExtendedDataEntity extendedDataEntity) {
        DynamicObjectCollection loanEntry = this.getLoanEntry(extendedDataEntity);
        for (int i = 0; i < loanEntry.size(); i++) {
            DynamicObject entryRow = loanEntry.get(i);
            DynamicObjectCollection interestEntry = entryRow.getDynamicObjectCollection("interestsubentry");
            for (int j = 0; j < interestEntry.size(); j++) {
                DynamicObject instPlan = interestEntry.get(j);
                Date instStartDate = instPlan.getDate("inststartdate");
                Date endDate = instPlan.getDate("instdate");
                if (EmptyUtil.isAnyoneEmpty(instStartDate, endDate)) {
                    continue;
                }
                if (endDate.compareTo(instStartDate) <= 0) {
                    addErrorMessage(extendedDataEntity,
                            String.format(this.bizResource.getInstDateMustLargeStartDateMsg(), i + 1, j + 1));
                    // Stops at the first bad plan, so each row reports only that plan's index.
                    break;
                }
            }
        }
    }

    /**
     * Blank sharetype values and the NOTSHARE value are ignored, and the remaining distinct values
     * in a row must number at most one. {NOTSHARE, X, X} leaves {X} and passes, while {X, Y}
     * fails.
     */
    protected void validateLoanFee(ExtendedDataEntity extendedDataEntity) {
        DynamicObjectCollection loanEntry = this.getLoanEntry(extendedDataEntity);
        for (int i = 0; i < loanEntry.size(); i++) {
            DynamicObject entryRow = loanEntry.get(i);
            DynamicObjectCollection feeDetail = entryRow.getDynamicObjectCollection("loan_feedetail");
            if (EmptyUtil.isEmpty(feeDetail)) {
                continue;
            }
            Set<String> shareTypeSet = feeDetail.stream().map(v -> v.getString("sharetype"))
                    .filter(EmptyUtil::isNoEmpty).filter(v -> !EmptyUtil.equals(ShareTypeEnum.NOTSHARE.getValue(), v)).collect(Collectors.toSet());
            if (shareTypeSet.size() > 1) {
                addErrorMessage(extendedDataEntity, String.format(this.bizResource.getShareTypeMustSameMsg(), i + 1));
            }
        }
    }

    /**
     * 获取借款单集合
     *
     * @param extendedDataEntity 初始化合同
     * @return
     */
    private DynamicObjectCollection getLoanEntry(ExtendedDataEntity extendedDataEntity) {
        // Reads the collection from the bill on each call, so every check sees the same live rows
        // and nothing is cached.
        DynamicObject initBill = extendedDataEntity.getDataEntity();
        return initBill.getDynamicObjectCollection("loanentry");
    }

    /**
     * 还款方式校验
     *
     * @param extendedDataEntity 初始化合同
     */
    protected void validateRepaymentway(ExtendedDataEntity extendedDataEntity) {
        DynamicObject initBill = extendedDataEntity.getDataEntity();
        // The contract header rejects the repayment ways debx, debj and dbdx.
        List<RepaymentWayEnum> excludedRepaymentWays = new ArrayList<>(Arrays.asList(RepaymentWayEnum.debx,
                RepaymentWayEnum.debj,
                RepaymentWayEnum.dbdx));
        String repaymentWay = initBill.getString("repaymentway");
        // When the way is rejected, the settlement-mode check is skipped, so the bill gets only
        // the repayment-way message.
        if (excludedRepaymentWays.contains(RepaymentWayEnum.getByValue(repaymentWay))) {
            addErrorMessage(extendedDataEntity, bizResource.getPaymentWayCheck());
        } else {
            this.valideteSettleIntMode(extendedDataEntity);
        }
    }

    /**
     * 结息方式校验：检查单据还款方式和结息方式是否匹配
     *
     * @param extendedDataEntity 初始化合同
     */
    protected void valideteSettleIntMode(ExtendedDataEntity extendedDataEntity) {
        DynamicObject initBill = extendedDataEntity.getDataEntity();
        // Maps each repayment way to the one settlement mode it allows: bqhblsbq and dqhblsbq
        // allow lsbq, and bqhbdqhx and dqhbdqhx allow gdpljx.
        Map<String, String> repaymentWaySettleIntModeMap = new HashMap<>();
        repaymentWaySettleIntModeMap.put(RepaymentWayEnum.bqhblsbq.getValue(), SettleIntModeEnum.lsbq.getValue());
        repaymentWaySettleIntModeMap.put(RepaymentWayEnum.dqhblsbq.getValue(), SettleIntModeEnum.lsbq.getValue());
        repaymentWaySettleIntModeMap.put(RepaymentWayEnum.bqhbdqhx.getValue(), SettleIntModeEnum.gdpljx.getValue());
        repaymentWaySettleIntModeMap.put(RepaymentWayEnum.dqhbdqhx.getValue(), SettleIntModeEnum.gdpljx.getValue());
        String settleIntMode = initBill.getString("settleintmode");
        String repaymentWay = initBill.getString("repaymentway");
        // zdyhk allows any mode. A way absent from the map looks up null, which never equals the
        // mode string, so such a way always adds the error.
        if (!repaymentWay.equals(RepaymentWayEnum.zdyhk.getValue()) && !settleIntMode.equals(repaymentWaySettleIntModeMap.get(repaymentWay))) {
            addErrorMessage(extendedDataEntity, bizResource.getSettleIntModeCheck());
        }
    }


    /**
     * 收款单位类型校验
     *
     * @param extendedDataEntity 初始化合同
     */
    private void validateDebtortype(ExtendedDataEntity extendedDataEntity) {
        // Checks that the free-text debtor name matches exactly one record of the form tied to the
        // debtor type.
        DynamicObject initBill = extendedDataEntity.getDataEntity();
        String debtorType = initBill.getString("debtortype");
        // An empty debtor type, the OTHER type or an empty name ends the check without an error.
        if (EmptyUtil.isEmpty(debtorType)) {
            return;
        }
        if (CreditorTypeEnum.OTHER.getValue().equals(debtorType)) {
            return;
        }

        String textDebtor = initBill.getString("textdebtor");
        if (EmptyUtil.isEmpty(textDebtor)) {
            return;
        }

        QFilter textDebtorQF = new QFilter("name", "=", textDebtor);
        String formId = CreditorTypeEnum.getFormIdByValue(debtorType);
        // Looks up records of the debtor type's form whose name equals the text exactly. Only id
        // is selected, because only the number of matches matters.
        DynamicObjectCollection textDebtorDo = QueryServiceHelper.query(formId, "id", textDebtorQF.toArray());
        // No match adds the not-found message, and two or more matches add the ambiguous-name
        // message. Exactly one match passes.
        if (textDebtorDo.size() == 0) {
            addErrorMessage(extendedDataEntity, bizResource.getTextDebtorCheck());
        }
        if (textDebtorDo.size() > 1) {
            addErrorMessage(extendedDataEntity, bizResource.getTextDebtorsCheck());
        }
    }
}
