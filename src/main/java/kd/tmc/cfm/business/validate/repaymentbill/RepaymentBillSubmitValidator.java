/*
 * Checks repayment bills when they are submitted, running a fixed chain of checks in which each
 * step receives only the bills that passed the step before it. A bill that gets any message from a
 * step, whether an error or a warning, is dropped from the list and is not examined by later
 * steps. Most steps run one batch query for all the bills first, such as locked-in amounts,
 * in-flight applications or loan bills by repayment bill id, and then look up each bill's result
 * in that map. getSelector declares every header and loan-entry field that these steps read.
 */
package kd.tmc.cfm.business.validate.repaymentbill;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.tmc.cfm.business.helper.LoanBillApplyHelper;
import kd.tmc.cfm.business.resource.CfmBusinessResourceEnum;
import kd.tmc.cfm.common.bean.ValidateBean;
import kd.tmc.cfm.common.enums.ConfirmStatusEnum;
import kd.tmc.cfm.common.enums.DataSourceEnum;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.cfm.common.helper.CfmBillCommonHelper;
import kd.tmc.cfm.common.helper.CfmSysParamHelper;
import kd.tmc.cfm.common.helper.InterestValidateHelper;
import kd.tmc.cfm.common.repository.RepaymentBillRepository;
import kd.tmc.cfm.common.resource.AbstractBizResource;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

public class RepaymentBillSubmitValidator extends RepaymentBillSaveOrSubmitValidator {
    /**
     * Option variable read in validateLoanRepayAmount. When the caller does not set it, it
     * defaults to "true", so the pay-interest warning is raised.
     */
    private static final String FLAG_ISMUSTPAYINST = "flag_ismustpayinst";// 由页面传入的变量名

    @Override
    public List<String> getSelector() {
        // Adds the loan-entry fields and header fields read by the checks below to the parent's
        // selector list.
        List<String> sic = super.getSelector();
        sic.add("loans");
        sic.add(String.join(".", "loans", "e_loanbill"));
        sic.add(String.join(".", "loans", "e_ispayinst"));
        sic.add(String.join(".", "loans", "e_actintamt"));
        sic.add(String.join(".", "loans", "e_notrepayamount"));
        sic.add(String.join(".", "loans", "e_repayamount"));
        sic.add(String.join(".", "loans", "e_calintamt"));
        sic.add(String.join(".", "loans", "e_combineinst"));

        sic.add("amount");
        sic.add("bizdate");
        sic.add("datasource");
        sic.add("productfactory");
        sic.add("auto");
        sic.add("org");
        sic.add("creditorg");
        sic.add(String.join(".", "loans", "seq"));
        sic.add("loantype");
        return sic;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        // The first three steps belong to the superclass. The order matters because each step
        // filters the list the next one receives. The list left at the end is not used; only the
        // messages added along the way take effect.
        List<ExtendedDataEntity> dataEntityList = validateRepaymentHead(dataEntities);
        dataEntityList = validateIsOnSameContractBill(dataEntityList);
        dataEntityList = validateLoanEntrys(dataEntityList);
        dataEntityList = validateIngInterest(dataEntityList);
        dataEntityList = validateLoanRepayAmount(dataEntityList);
        dataEntityList = validateIsPayInterest(dataEntityList);
        dataEntityList = validateRepayAmountScale(dataEntityList);
        dataEntityList = validateIsOnWayApply(dataEntityList);
        dataEntityList = validateLoanBillStatus(dataEntityList);
        dataEntityList = validateRepayAmountSum(dataEntityList);
    }

    /**
     * 还款金额校验
     *
     * @param dataEntities 还款单
     * @return
     */
    private List<ExtendedDataEntity> validateRepayAmountSum(List<ExtendedDataEntity> dataEntities) {
        // Every step returns an empty or null input unchanged, so once all bills have failed, the
        // later steps do nothing.
        if (EmptyUtil.isEmpty(dataEntities)) {
            return dataEntities;
        }

        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntities.size());
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject repayBill = dataEntity.getDataEntity();
            // 融资租赁业务不校验
            if (LoanTypeEnum.isFinLease(repayBill.getString("loantype"))) {
                dataEntityList.add(dataEntity);
                continue;
            }

            // Adds up e_repayamount over all loan entries, starting from zero, so a bill with no
            // entries sums to 0.
            BigDecimal entryRepayAmountSum = repayBill.getDynamicObjectCollection("loans")
                .stream()
                .map(d -> d.getBigDecimal("e_repayamount"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
            // compareTo ignores scale, so 100.00 equals 100. For example, entries of 60 and 40
            // pass against an amount of 100 but fail against 90.
            if (entryRepayAmountSum.compareTo(repayBill.getBigDecimal("amount")) != 0) {
                AbstractBizResource bizResource = getBizResource(repayBill);
                addErrorMessage(dataEntity, bizResource.getRepayAmountSumCompare());
                continue;
            }

            dataEntityList.add(dataEntity);
        }
        return dataEntityList;
    }

    /**
     * 校验借款单状态是否为：审核、确认
     *
     * @param dataEntities 还款单
     * @return
     */
    private List<ExtendedDataEntity> validateLoanBillStatus(List<ExtendedDataEntity> dataEntities) {
        if (EmptyUtil.isEmpty(dataEntities)) {
            return dataEntities;
        }

        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntities.size());
        Map<Long, Set<DynamicObject>> loanBillMap = RepaymentBillValidatorHelper.getLoanBillMap(getRepayBills(dataEntities));
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject repayBill = dataEntity.getDataEntity();
            Set<DynamicObject> loanBillSet = loanBillMap.get(repayBill.getLong("id"));
            // A loan bill is reported unless it is both audited and confirmed. All offending bill
            // numbers are joined with commas into one message.
            String billNos = loanBillSet.stream()
                .filter(d -> !BillStatusEnum.isAudit(d.getString("status")) ||
                    !ConfirmStatusEnum.isYetconfirm(d.getString("confirmstatus")))
                .map(d -> d.getString("number"))
                .collect(Collectors.joining(","));
            if (EmptyUtil.isNoEmpty(billNos)) {
                String loanName = CfmBillCommonHelper.getLoanNameByDataSource(repayBill.getString("datasource"));
                addErrorMessage(dataEntity, CfmBusinessResourceEnum.ExtendBillSaveValidator_12.loadKDString(loanName, billNos));
                continue;
            }

            dataEntityList.add(dataEntity);
        }
        return dataEntityList;
    }

    /**
     * 校验借款单是否存在在途申请单
     *
     * @param dataEntities 还款单
     * @return
     */
    private List<ExtendedDataEntity> validateIsOnWayApply(List<ExtendedDataEntity> dataEntities) {
        if (EmptyUtil.isEmpty(dataEntities)) {
            return dataEntities;
        }

        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntities.size());
        // Loan bill ids from every repayment bill are merged so that in-flight application bills
        // are queried once for the whole batch.
        Map<Long, Set<Long>> loanBillIdMap = RepaymentBillValidatorHelper.getLoanBillIdMap(getRepayBills(dataEntities));
        Set<Long> loanBillIds = new HashSet<>(10);
        loanBillIdMap.values().forEach(loanBillIds::addAll);
        DynamicObjectCollection onWayApplys = LoanBillApplyHelper.queryOnWayApplyByIds(loanBillIds);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject repayBill = dataEntity.getDataEntity();
            Set<Long> loanBillIdSet = loanBillIdMap.get(repayBill.getLong("id"));
            // Keeps only the in-flight applications whose loanbill belongs to this repayment bill,
            // and joins their bill numbers.
            String billNos = onWayApplys.stream()
                .filter(d -> loanBillIdSet.contains(d.getLong("loanbill")))
                .map(d -> d.getString("billno"))
                .collect(Collectors.joining(","));
            if (EmptyUtil.isNoEmpty(billNos)) {
                addErrorMessage(dataEntity, CfmBusinessResourceEnum.ExtendBillSaveValidator_11.loadKDString(billNos));
                continue;
            }

            dataEntityList.add(dataEntity);
        }
        return dataEntityList;
    }

    /**
     * 校验需支付利息的借款分录
     *
     * @param dataEntities 还款单
     * @return
     */
    private List<ExtendedDataEntity> validateIsPayInterest(List<ExtendedDataEntity> dataEntities) {
        if (EmptyUtil.isEmpty(dataEntities)) {
            return dataEntities;
        }

        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntities.size());
        // Maps each loan bill that pays interest this period to the repayment bill's bizdate. If
        // two bills in the batch share a loan bill, the date of the bill processed later is kept.
        Map<Long, Date> loanBillDateMap = new HashMap<>(dataEntities.size());
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject repayBill = dataEntity.getDataEntity();
            Date repayDate = repayBill.getDate("bizdate");
            List<DynamicObject> loanEntrys = repayBill.getDynamicObjectCollection("loans")
                .stream()
                .filter(d -> d.getBoolean("e_ispayinst"))
                .collect(Collectors.toList());
            for (DynamicObject loanEntry : loanEntrys) {
                loanBillDateMap.put(loanEntry.getLong("e_loanbill.id"), repayDate);
            }
        }

        // When no entry pays interest, the interest helper is not called and every bill passes.
        if (loanBillDateMap.isEmpty()) {
            return dataEntities;
        }

        // The helper is called once for the whole batch, using the business resource of the first
        // bill.
        Map<Long, ValidateBean> validateBeanMap = InterestValidateHelper.validateOnSubmit(loanBillDateMap, getBizResource(dataEntities.get(0).getDataEntity()));
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject repayBill = dataEntity.getDataEntity();
            boolean isBreak = false;
            List<DynamicObject> loanEntrys = repayBill.getDynamicObjectCollection("loans")
                .stream()
                .filter(d -> d.getBoolean("e_ispayinst"))
                .collect(Collectors.toList());
            for (DynamicObject loanEntry : loanEntrys) {
                long loanBillId = loanEntry.getLong("e_loanbill.id");
                ValidateBean bean = validateBeanMap.get(loanBillId);
                // A bean for a loan bill means a problem was found. Every flagged entry adds its
                // own message, at error or warning level, and either level removes the bill from
                // later steps.
                if (bean != null) {
                    addMessage(dataEntity, bean.getErrorInfo(),
                        bean.isError() ? ErrorLevel.Error : ErrorLevel.Warning);
                    isBreak = true;
                }
            }

            if (!isBreak) {
                dataEntityList.add(dataEntity);
            }
        }
        return dataEntityList;
    }

    /**
     * 校验实付利息与测算利息的偏差
     *
     * @param dataEntities 还款单
     * @return
     */
    private List<ExtendedDataEntity> validateRepayAmountScale(List<ExtendedDataEntity> dataEntities) {
        if (EmptyUtil.isEmpty(dataEntities)) {
            return dataEntities;
        }

        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntities.size());
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject repayBill = dataEntity.getDataEntity();
            // For invest-sourced bills the parameters are read from creditorg instead of org. When
            // that org is empty, the check is skipped.
            DynamicObject org = repayBill.getDynamicObject("org");
            if (DataSourceEnum.isInvest(repayBill.getString("datasource"))) {
                org = repayBill.getDynamicObject("creditorg");
            }
            if (EmptyUtil.isEmpty(org)) {
                dataEntityList.add(dataEntity);
                continue;
            }
            long orgId = org.getLong("id");
            // Parameter cfm007 switches this check on for the org, and cfm008 gives the allowed
            // deviation.
            if (!CfmSysParamHelper.getAppBoolParameter(orgId, "cfm007")) {
                dataEntityList.add(dataEntity);
                continue;
            }

            boolean isBreak = false;
            BigDecimal controlAmt = CfmSysParamHelper.getAppBigDecimalParameter(orgId, "cfm008");
            for (DynamicObject entry : repayBill.getDynamicObjectCollection("loans")) {
                BigDecimal calIntAmt = entry.getBigDecimal("e_calintamt");
                BigDecimal actIntAmt = entry.getBigDecimal("e_actintamt");
                // The difference is rounded half-up to two places before comparing. For example,
                // calculated 100.004 and actual 100.5 give 0.496, which rounds to 0.50; against an
                // allowed 0.50 this is not greater, so the bill passes.
                BigDecimal abs = actIntAmt.subtract(calIntAmt).abs().setScale(2, RoundingMode.HALF_UP);

                String entityName = repayBill.getDynamicObjectType().getName();
                // Bills whose entity type is fl_rentpaybill never fail here. Checking stops at the
                // first entry that exceeds the limit.
                if (!StringUtils.equals(entityName, "fl_rentpaybill") && abs.compareTo(controlAmt) > 0) {
                    String dataSource = repayBill.getString("datasource");
                    addErrorMessage(dataEntity,
                            String.format(ResManager.loadKDString("第%1$s行%2$s与测算利息之差绝对值%3$s不能大于参数设置的允许偏差金额%4$s，请修改%5$s。",
                                    "RepaymentBillSubmitValidator_1", "tmc-cfm-business", new Object[0]),
                                    entry.get("seq"), InterestValidateHelper.getPayIntName(dataSource), abs,
                                    controlAmt, InterestValidateHelper.getPayIntName(dataSource)));
                    isBreak = true;
                    break;
                }
            }

            if (!isBreak) {
                dataEntityList.add(dataEntity);
            }
        }
        return dataEntityList;
    }

    /**
     * 校验是否存在在途利息变更单
     *
     * @param dataEntities 还款单
     * @return
     */
    private List<ExtendedDataEntity> validateIngInterest(List<ExtendedDataEntity> dataEntities) {
        if (EmptyUtil.isEmpty(dataEntities)) {
            return dataEntities;
        }
        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntities.size());
        // The helper returns a message for each repayment bill id that has an in-progress interest
        // change. A bill with no message passes.
        Map<Long, String> validIngInterestMap = InterestValidateHelper.validIngInterest(getRepayBills(dataEntities));
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject repayBill = dataEntity.getDataEntity();
            long repayBillId = repayBill.getLong("id");
            String intIntInfo = validIngInterestMap.get(repayBillId);
            if (EmptyUtil.isNoEmpty(intIntInfo)) {
                addErrorMessage(dataEntity, intIntInfo);
                continue;
            }
            dataEntityList.add(dataEntity);
        }
        return dataEntityList;
    }

    /**
     * 校验还款金额是否超过可还金额
     *
     * @param dataEntities 还款单
     * @return
     */
    private List<ExtendedDataEntity> validateLoanRepayAmount(List<ExtendedDataEntity> dataEntities) {
        if (EmptyUtil.isEmpty(dataEntities)) {
            return dataEntities;
        }

        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntities.size());
        Set<Long> loanBillIds = RepaymentBillValidatorHelper.getLoanBillIds(dataEntities);
        Map<Long, BigDecimal> loanRepayAmtMap = RepaymentBillRepository.getLockInAmout(loanBillIds);

        // The running total per loan bill is kept across all bills in the batch. Amounts added by
        // a bill stay in the map even if that bill later fails.
        Map<Long, BigDecimal> amtByBill = new HashMap<>(loanBillIds.size());
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject repayBill = dataEntity.getDataEntity();
            boolean isBreak = false;
            AbstractBizResource bizResource = getBizResource(repayBill);
            for (DynamicObject entry : repayBill.getDynamicObjectCollection("loans")) {
                DynamicObject loanBillF7 = entry.getDynamicObject("e_loanbill");
                Long loanBillpkid = loanBillF7.getLong("id");
                Date loanEndInstDate = loanBillF7.getDate("endinstdate");
                BigDecimal lockinamount = loanRepayAmtMap.get(loanBillpkid);
                // Repayable equals drawamount minus the locked-in amount. For example, draw 1000
                // and locked 300 give 700. If bill A repays 400 and bill B repays 350 on the same
                // loan bill, B's running total of 750 exceeds 700, so B fails.
                BigDecimal repayableamount = loanBillF7.getBigDecimal("drawamount").subtract(lockinamount);
                BigDecimal repayamount = entry.getBigDecimal("e_repayamount");

                if (amtByBill.containsKey(loanBillpkid)) {
                    amtByBill.put(loanBillpkid, amtByBill.get(loanBillpkid).add(repayamount));
                } else {
                    amtByBill.put(loanBillpkid, repayamount);
                }

                if (amtByBill.get(loanBillpkid).compareTo(repayableamount) > 0) {
                    addErrorMessage(dataEntity, CfmBusinessResourceEnum.RepaymentBillSubmitValidator_0.loadKDString(dataEntity.getValue("billno"), repayableamount.toPlainString()));
                    isBreak = true;
                    break;
                } else {
                    // The pay-interest warning is considered only when this entry does not pay
                    // interest and the running total exactly clears the repayable amount.
                    if (entry.getBoolean("e_ispayinst") || amtByBill.get(loanBillpkid).compareTo(repayableamount) != 0) {
                        continue;
                    }

                    DynamicObject product = repayBill.getDynamicObject("productfactory");
                    // 产品需计息
                    if ((product == null || product.getBoolean("iscallint")) &&
                            // 距到期日两天以内不进行提示
                            (loanEndInstDate == null || DateUtils.getDiffDays(loanEndInstDate, repayBill.getDate("bizdate")) > 2)) {
                        BigDecimal loanRate = loanBillF7.getBigDecimal("loanrate");
                        if (null != loanRate && loanRate.compareTo(BigDecimal.ZERO) != 0 && !repayBill.getBoolean("auto")) {
                            // 未勾选本期支付利息且本笔还清剩余本金时，提示需支付利息
                            if ("true".equals(getOption().getVariableValue(FLAG_ISMUSTPAYINST, "true"))) {
                                addWarningMessage(dataEntity, bizResource.getRbLastRepayInst());
                                isBreak = true;
                                break;
                            }
                        }
                    }
                }
            }

            if (!isBreak) {
                dataEntityList.add(dataEntity);
            }
        }
        return dataEntityList;
    }
}
