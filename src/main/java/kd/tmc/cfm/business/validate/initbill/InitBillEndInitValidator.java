/*
 * Checks an init bill before it ends initialization. Each loan entry row must have its required
 * fields, and the bill must be in the initializing state. Linked trade-finance documents must not
 * be claimed by another bill of the same entity, and the bill-level repayment way must be set and
 * must not be an equal-installment kind. Each row's paid interest amount must equal the sum of its
 * paid interest plans. Problems are added as error messages and nothing throws. Texts come from a
 * resource chosen by datasource, and row numbers in messages start at 1.
 */
package kd.tmc.cfm.business.validate.initbill;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.common.enums.BondTypeEnum;
import kd.tmc.cfm.common.enums.DataSourceEnum;
import kd.tmc.cfm.common.enums.InitStatusEnum;
import kd.tmc.cfm.common.enums.RepayStateEnum;
import kd.tmc.cfm.common.resource.AbstractBizResource;
import kd.tmc.cfm.common.resource.BizResourceFactory;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.InterestTypeEnum;
import kd.tmc.fbp.common.enums.RepaymentWayEnum;
import kd.tmc.fbp.common.enums.SettleIntModeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @description 初始化单结束初始化校验
 */
public class InitBillEndInitValidator extends AbstractTmcBizOppValidator {

    /**
     * Loads the header, loan entry, interest plan and trade-finance fields that the checks below
     * read, so they are present on the entity.
     */
    @Override
    public List<String> getSelector() {
        List<String> sic = super.getSelector();
        sic.add("initstatus");
        sic.add("datasource");
        sic.add("repaymentway");
        sic.add("tradefin_entry");
        sic.add("tradefin_entry.e_tf_relatebillid");
        sic.add("loanentry");
        sic.add("payinterestamount");
        sic.add("interestsubentry");
        sic.add("inststate");
        sic.add("instamount");
        sic.add("bondtype");
        sic.add("interesttype");
        sic.add("loan_referencerate");
        sic.add("loan_repaymentway");
        sic.add("loan_stageplan");
        sic.add("loanrate");
        sic.add("loan_settleintmode");
        sic.add("loan_interestsettledplan");
        return sic;
    }

    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        // 只有初始化中的借款单才能点初始化操作，其他情况给出提示
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject initBill = dataEntity.getDataEntity();
            // The resource is chosen per bill, so bills from different data sources in one batch
            // get their own message texts and labels.
            AbstractBizResource bizResource = new BizResourceFactory()
                    .getBizResource(initBill.getString("datasource"));

            if (validateMustInput(dataEntity, bizResource)) return;

            String initStatus = initBill.getString("initstatus");
            // Only the INITING status passes, so an already inited bill or one with an empty
            // status is reported.
            if (!InitStatusEnum.INITING.getValue().equals(initStatus)) {
                addErrorMessage(dataEntity, bizResource.getInbEndinitInitstatus());
            }

            // 校验外部信息是否被其他单据引用（仅信用证和到证）
            validateTradeFinInfo(dataEntity, initBill);
            // 校验非法还款方式
            String repaymentWay = initBill.getString("repaymentway");
            // The three equal-installment repayment ways are rejected at bill level, and so is an
            // empty value.
            List<String> repaymentWayList = Arrays.asList(RepaymentWayEnum.debx.getValue(),
                    RepaymentWayEnum.debj.getValue(), RepaymentWayEnum.dbdx.getValue());

            // 本金/还款的收回方式不能为空，且不能为等额方式（主页面的还款方式）
            if (EmptyUtil.isEmpty(repaymentWay) || repaymentWayList.contains(repaymentWay)) {
                addErrorMessage(dataEntity,
                        ResManager.loadKDString("还款/本金收回方式不能为空，且不能为等额本息、等额本金、等本等息。",
                                "InitBillEndInitValidator_2", "tmc-cfm-business", new Object[0]));
            }
            // 校验付息金额，与付息计划金额要相等（主页面的应付利息金额、分录的利息计划信息）
            validateTotalInstAmount(dataEntity, bizResource);
        }
    }

    /**
     * 校验必填项
     */
    private boolean validateMustInput(ExtendedDataEntity dataEntity, AbstractBizResource bizResource) {
        DynamicObject initBill = dataEntity.getDataEntity();
        DynamicObjectCollection loanEntry = initBill.getDynamicObjectCollection("loanentry");
        boolean isFloatRate = isFloatRate(initBill);

        // Each loan entry row is checked on its own, and all missing field labels for one row are
        // gathered into a single message.
        for (int i = 0; i < loanEntry.size(); i++) {
            DynamicObject loanItem = (DynamicObject) loanEntry.get(i);
            StringJoiner joiner = new StringJoiner("、");
            // 校验浮动利率的参考利率，必填
            DynamicObject referenceRate = loanItem.getDynamicObject("loan_referencerate");
            // The reference rate is required only when the bill counts as floating-rate according
            // to isFloatRate.
            if (isFloatRate && EmptyUtil.isEmpty(referenceRate)) {
                joiner.add(bizResource.getReferenceRateLabel());
            }
            // 校验还款方式，必填
            String repaymentWay = loanItem.getString("loan_repaymentway");
            if (EmptyUtil.isEmpty(repaymentWay)) {
                joiner.add(bizResource.getRepaymentWayLabel());
            } else {
                // 校验分期还款计划，分期还款时必填
                DynamicObject stagePlan = loanItem.getDynamicObject("loan_stageplan");
                // The stage plan is checked only when a repayment way is present, since an empty
                // way has already been reported. It is required just for ways that
                // RepaymentWayEnum reports as scheduled.
                if (RepaymentWayEnum.isScheduledPay(repaymentWay) && EmptyUtil.isEmpty(stagePlan)) {
                    joiner.add(bizResource.getStagePlanLabel());
                }
            }

            // 利率大于0时，必填结息方式
            BigDecimal loanRate = loanItem.getBigDecimal("loanrate");
            // A null, zero or negative loan rate skips both the settle-mode and the settled-plan
            // checks.
            if (null != loanRate && loanRate.compareTo(BigDecimal.ZERO) > 0) {
                String settleIntMode = loanItem.getString("loan_settleintmode");
                if (EmptyUtil.isEmpty(settleIntMode)) {
                    joiner.add(bizResource.getSettleIntModeLabel());
                } else {
                    // 校验结息计划
                    DynamicObject interestSettledPlan = loanItem.getDynamicObject("loan_interestsettledplan");
                    // A settled plan is required only for the settle mode recognised by isGdpljx.
                    if (SettleIntModeEnum.isGdpljx(settleIntMode) && EmptyUtil.isEmpty(interestSettledPlan)) {
                        joiner.add(bizResource.getInstSettledPlanLabel());
                    }
                }
            }

            // For example, if row 2 lacks both its reference rate and its repayment way, the two
            // labels are joined with "、" and formatted into the must-input message along with the
            // row number 2.
            if (joiner.length() > 0) {
                addErrorMessage(dataEntity, String.format(bizResource.getMustInputMsg(), i + 1, joiner));
            }
        }
        return false;
    }

    /**
     * 判断是否浮动利率
     */
    private boolean isFloatRate(DynamicObject initBill) {
        // Bond data sources decide floating rate by bondtype equal to the floating-rate bond
        // value; all other sources use interesttype.
        String dataSource = initBill.getString("datasource");
        if (DataSourceEnum.isBond(dataSource)) {
            String bondType = initBill.getString("bondtype");
            return EmptyUtil.equals(BondTypeEnum.FLOATRATEBOND.getValue(), bondType);
        }
        String interestType = initBill.getString("interesttype");
        return InterestTypeEnum.isFloat(interestType);
    }

    /**
     * 校验信用证/到证的关联单据是否已被其他初始化单管理
     */
    private void validateTradeFinInfo(ExtendedDataEntity dataEntity, DynamicObject initBill) {
        DynamicObjectCollection tradeEntry = initBill.getDynamicObjectCollection("tradefin_entry");
        // Bills with no trade-finance rows skip this check.
        if (EmptyUtil.isEmpty(tradeEntry)) return;

        // Empty related-bill ids are dropped, and repeated ids are merged in the set before
        // querying.
        Set<Long> relateSet = tradeEntry.stream()
                .map(r -> r.getLong("e_tf_relatebillid"))
                .filter(r -> EmptyUtil.isNoEmpty(r))
                .collect(Collectors.toSet());
        if (EmptyUtil.isNoEmpty(relateSet)) {
            // Excludes this bill's own id, so a bill does not conflict with itself. The query runs
            // on the same entity type as the bill.
            QFilter qFilter = new QFilter("id", "!=", initBill.getPkValue());
            qFilter.and("tradefin_entry.e_tf_relatebillid", "in", relateSet);
            DynamicObjectCollection existCols = QueryServiceHelper.query(initBill.getDataEntityType().getName(),
                    "billno", new QFilter[]{qFilter}, "");
            if (EmptyUtil.isNoEmpty(existCols)) {
                List<String> existBills = existCols.stream().map(r -> r.getString("billno"))
                        .collect(Collectors.toList());
                // Lists every conflicting bill number, joined with commas, in one message.
                addErrorMessage(dataEntity,
                        ResManager.loadKDString("贸融关联的信用证交单或到单已经被其他初始化单【%s】管理。",
                                "InitBillEndInitValidator_1", "tmc-cfm-business", new Object[]{String.join(",", existBills)}));
            }
        }

    }

    /**
     * 付息金额，与付息计划金额要相等
     */
    private void validateTotalInstAmount(ExtendedDataEntity extendedDataEntity, AbstractBizResource bizResource) {
        DynamicObject initBill = extendedDataEntity.getDataEntity();
        DynamicObjectCollection loanEntry = initBill.getDynamicObjectCollection("loanentry");
        if (EmptyUtil.isEmpty(loanEntry)) return;

        for (int i = 0; i < loanEntry.size(); i++) {
            DynamicObject loanItem = (DynamicObject) loanEntry.get(i);
            BigDecimal payInterestAmount = loanItem.getBigDecimal("payinterestamount");
            // Rows without a paid interest amount are skipped entirely.
            if (!EmptyUtil.isEmpty(payInterestAmount)) {
                // 只统计已付息的计划
                DynamicObjectCollection interestColl = loanItem.getDynamicObjectCollection("interestsubentry");
                BigDecimal totalInstAmt = BigDecimal.ZERO;
                if (EmptyUtil.isNoEmpty(interestColl)) {
                    // Only plans whose inststate counts as paid are summed. With no plans the
                    // total stays zero, so any nonzero paid amount then fails.
                    totalInstAmt = interestColl.stream()
                            .filter(v -> RepayStateEnum.isPayed(v.getString("inststate")))
                            .map(v -> v.getBigDecimal("instamount"))
                            .reduce(BigDecimal.ZERO, BigDecimal::add);
                }
                // compareTo ignores scale, so 100.00 equals 100. For example, paid plans of 60 and
                // 40 plus an unpaid 30 give a total of 100, which matches a paid amount of 100.
                if (payInterestAmount.compareTo(totalInstAmt) != 0) {
                    addErrorMessage(extendedDataEntity, String.format(bizResource.getInstAmountMustEqInstPlanAmountMsg(), i + 1));
                }
            }
        }
    }

}
