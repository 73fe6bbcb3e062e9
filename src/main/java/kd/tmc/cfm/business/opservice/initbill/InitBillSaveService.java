/*
 * Prepares loan and investment initialization bills for saving by changing the DynamicObjects that
 * are passed in. For each bill it sorts interest plans and derives their accrual date ranges,
 * lines up syndicate bank rows with the contract's bank list, and fills registorg and the debtor
 * or creditor text. It then clears fields that the chosen interest type, loan type, repayment way
 * or bond type does not use. Imported bills of the ifm_initbill entity, or imported out-of-group
 * bills, also occupy credit limits through CreditLimitServiceHelper: one use per loan entry, per
 * syndicate bank or per bond investor, with ids from DB.genLongIds. Last, missing repayment plans
 * are generated, paid principal and interest totals are recomputed, and bond bills get a rebuilt
 * tiered rate list.
 */
package kd.tmc.cfm.business.opservice.initbill;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.common.bean.BankLoansBean;
import kd.tmc.cfm.common.enums.BondTypeEnum;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.cfm.common.enums.RateAdjustStyleEnum;
import kd.tmc.cfm.common.enums.RepayStateEnum;
import kd.tmc.cfm.common.helper.BusinessHelper;
import kd.tmc.cfm.common.helper.CfmFinVarietyHelper;
import kd.tmc.cfm.common.helper.InitBillHelper;
import kd.tmc.cfm.common.helper.RateHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.CreditFinTypeEnum;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;
import kd.tmc.fbp.common.enums.InterestTypeEnum;
import kd.tmc.fbp.common.enums.InterestbillctgEnum;
import kd.tmc.fbp.common.enums.RepaymentWayEnum;
import kd.tmc.fbp.common.enums.SettleIntModeEnum;
import kd.tmc.fbp.common.helper.CreditLimitServiceHelper;
import kd.tmc.fbp.common.model.CreditLimitUseBean;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 借款初始化单保存业务服务
 *
 */
public class InitBillSaveService extends AbstractTmcBizOppService {
    /**
     * Adds to the parent's field list the keys that the steps below read and write on the bill and
     * its entry collections.
     */
    @Override
    public List<String> getSelector() {
        List<String> selectors = super.getSelector();
        selectors.add("org");
        selectors.add("creditortype");
        selectors.add("debtortype");
        selectors.add("repaymentway");
        selectors.add("registorg");
        selectors.add("interesttype");
        selectors.add("interestrate");
        selectors.add("referencerate");
        selectors.add("startdate");
        selectors.add("ratefloatpoint");
        selectors.add("ratesign");
        selectors.add("textdebtor");
        selectors.add("textcreditor");
        selectors.add("creditorg");
        selectors.add("rateadjuststyle");
        selectors.add("rateadjustcycle");
        selectors.add("rateadjustcycletype");
        selectors.add("rateadjustdate");
        selectors.add("floorrate");
        selectors.add("isimport");
        selectors.add("creditor");
        selectors.add("loantype");
        selectors.add("banksyndicate_entry");
        selectors.add("isextend");
        //借款明细
        selectors.add("loanentry");
        //还款明细
        selectors.add("repaysubentry");
        selectors.add("repaystate");
        selectors.add("exdrawamount");
        selectors.add("exrepaymentdate");
        selectors.add("repayamount");
        selectors.add("repaydate");
        //利息信息
        selectors.add("interestsubentry");
        selectors.add("inststate");
        selectors.add("instamount");
        selectors.add("instdate");
        selectors.add("payinterestamount");
        selectors.add("endinstdate");
        selectors.add("loanentry.seq");
        selectors.add("repaysubentry.seq");
        selectors.add("interestsubentry.seq");
        selectors.add("drawamount");
        selectors.add("repaymentdesc");
        selectors.add("datasource");
        selectors.add("inststartdate");
        selectors.add("startinstdate");
        selectors.add("instctg");
        selectors.add("instenddate");
        selectors.add("currency");
        selectors.add("loan_stageplan");
        selectors.add("loan_repaymentway");
        selectors.add("ispayinst"); //已支付利息
        selectors.add("actintamt"); //实际利息金额
        selectors.add("loan_interestsettledplan"); //利息结算计划
        selectors.add("loan_settleintmode"); //利息结算方式
        selectors.add("tieredrate"); //阶梯利率维护信息

        selectors.add("bondtype"); //债券类型
        selectors.add("preinterestamount");
        selectors.add("endpreinstdate");
        selectors.add("rate_source"); //利率来源
        //借款最低利率
        selectors.add("loanfloorrate");
        return selectors;
    }

    /**
     * Each bill goes through the steps in a fixed order. Interest plans are sorted before their
     * accrual dates are set, because each row's start date comes from an earlier row. Bank rows
     * are aligned before clearFieldValueOnSave, and for non-syndicate loans that step then drops
     * them. The statistics step runs after clearInstInfo, so it sees interest plans already
     * emptied for non-float bills that have no positive rate. autoGenRepayPlan and
     * updateRepaymentAndInterestStatistics take the whole array, so every bill in it passes
     * through them on each iteration.
     */
    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject initBill : dataEntities) {
            //利息计划排序
            sortAndProcessInterestPlans(initBill);
            //银团分录排序
            sortBankRoleEntry(initBill);
            //判断是否为投资单据初始化
            boolean isInvestInit = "cim_invest_initbill".equals(initBill.getDataEntityType().getName());
            // The chosen org also becomes registorg, and its localized name fills the text field
            // for that side; for loan bills the creditor is first resolved by name in
            // dealCreditor.
            DynamicObject org;
            if (!isInvestInit) {
                //内部单位时按名称回填债权人
                dealCreditor(initBill);
                org = initBill.getDynamicObject("org");
                initBill.set("textdebtor", BusinessHelper.getLocalValue(org, "name"));
            } else {
                org = initBill.getDynamicObject("creditorg");
                initBill.set("textcreditor", BusinessHelper.getLocalValue(org, "name"));
            }
            initBill.set("registorg", org);
            //清除字段
            clearFieldValueOnSave(initBill);

            //导入标识为是才执行额度占用
            dealImp(initBill);

            //还款计划为空时自动生成还款计划
            autoGenRepayPlan(dataEntities);

            //更新实还本金、实还利息统计
            updateRepaymentAndInterestStatistics(dataEntities);

            //债券类处理阶梯利率维护
            tieredrateEntry(initBill);
        }
    }

    /**
     * 债券类补充入账阶梯利率维护
     */
    private void tieredrateEntry(DynamicObject initBill) {
        // Only bond initialization bills keep tiered rates here; other entity types are left
        // unchanged.
        if (!"cfm_initbill_bond".equals(initBill.getDataEntityType().getName())) {
            return;
        }
        DynamicObjectCollection loanEntrys = initBill.getDynamicObjectCollection("loanentry");
        for (DynamicObject loanEntry : loanEntrys) {
            String interestType = loanEntry.getString("loan_interesttype");
            DynamicObjectCollection tieredRateEntry = loanEntry.getDynamicObjectCollection("tieredrate");
            // Entries whose rate type is not fixed lose all tiered rates. Fixed entries keep the
            // rows the user entered, while the row tied to the interest start date is rebuilt.
            if (!InterestTypeEnum.isFixed(interestType)) {
                tieredRateEntry.clear();
                continue;
            }
            Date startDate = DateUtils.truncateDate(loanEntry.getDate("startinstdate"));
            // Rows with no effective date, and rows effective exactly on the truncated start date,
            // are removed. This also removes the start row added on an earlier save, so saving
            // again does not add a second one.
            tieredRateEntry.removeIf(tieredEntry -> EmptyUtil.isEmpty(tieredEntry.getDate("rate_effectivedate"))
                    || tieredEntry.getDate("rate_effectivedate").compareTo(startDate) == 0);
            // Remaining rows are marked with source "1" and the generated start row gets "0", so
            // the next save can tell the two kinds apart.
            tieredRateEntry.forEach(tieredEntry -> tieredEntry.set("rate_source", "1"));
            BigDecimal loanRate = loanEntry.getBigDecimal("loanrate");
            // Without a loan rate there is nothing to put in a start row, so only the rows the
            // user entered remain.
            if (EmptyUtil.isEmpty(loanRate)) {
                continue;
            }
            DynamicObject entry = new DynamicObject(tieredRateEntry.getDynamicObjectType());
            entry.set("rate_determinedate", startDate);
            entry.set("rate_effectivedate", startDate);
            entry.set("rate_year", loanEntry.getBigDecimal("loanrate"));
            entry.set("rate_source", "0");
            // The start row is inserted at index 0. Example: loanrate 3.5 with start date S gives
            // a first row whose determine date and effective date are both S and whose yearly rate
            // is 3.5.
            tieredRateEntry.add(0, entry);
        }
    }

    /**
     * 内部单位时按对方单位名称查询组织，保存时更新债权人
     *
     * @param initBill
     */
    private void dealCreditor(DynamicObject initBill) {
        // Only inner-unit creditors are looked up; for any other creditor type the creditor field
        // keeps what was entered.
        if (!StringUtils.equals(initBill.getString("creditortype"), CreditorTypeEnum.INNERUNIT.getValue())) {
            return;
        }
        String textCreditor = initBill.getString("textcreditor");
        // The match uses the exact name among orgs whose fisbankroll flag is true; the id of the
        // single row returned is written into creditor.
        QFilter filter = new QFilter("name", "=", textCreditor).and("fisbankroll", "=", Boolean.valueOf(true));
        DynamicObject org = QueryServiceHelper.queryOne("bos_org", "id", new QFilter[]{filter});
        if (org != null) {
            initBill.set("creditor", org.get("id"));
        }
    }

    private void clearFieldValueOnSave(DynamicObject initBill) {
        //根据利率类型处理相关字段
        String instType = initBill.getString("interesttype");
        // Fixed and agreed rates do not float, so reference, adjustment, sign, float-point and
        // floor fields are reset. referencerate and rateadjustcycle are set to 0 instead of null,
        // and floorrate to zero.
        if (InterestTypeEnum.FIXED.getValue().equals(instType) || InterestTypeEnum.AGREE.getValue().equals(instType)) {
            initBill.set("rateadjuststyle", null);
            initBill.set("referencerate", 0);
            initBill.set("rateadjustcycle", 0);
            initBill.set("rateadjustcycletype", null);
            initBill.set("rateadjustdate", null);
            initBill.set("ratesign", null);
            initBill.set("ratefloatpoint", null);
            initBill.set("floorrate", BigDecimal.ZERO);
        } else if (InterestTypeEnum.FLOAT.getValue().equals(instType)) {
            //更新浮动利率到合同利率
            setContractInterestRate(initBill);
            // Cycle fields only apply to the cycle adjustment style, so any other style, or an
            // empty one, loses them; the contract rate has already been recalculated just above.
            String adjuststyle = initBill.getString("rateadjuststyle");
            if (!RateAdjustStyleEnum.CYCLE.getValue().equals(adjuststyle)) {
                initBill.set("rateadjustcycle", 0);
                initBill.set("rateadjustcycletype", null);
                initBill.set("rateadjustdate", null);
            }
        }

        //清除银团数据
        clearBanksInfo(initBill);
        //重算借款利率
        recalLoanRate(initBill);
        //处理业务字段
        clearInstInfo(initBill);

        // Tiered rates are pruned in two passes: per entry when that entry's own rate type is
        // float, then across the whole bond bill when its bond type is not the fixed-rate one.
        clearTieredRate(initBill);

        clearLoanStagePlan(initBill);

        clearActualAmt(initBill);

        clearSettlePlan(initBill);

        clearTiredRateEntry(initBill);
    }

    /**
     * 处理导入初始化单据的额度占用
     *
     * @param initBill
     */
    private void dealImp(DynamicObject initBill) {
        // Investment bills and non-imported bills never occupy credit limits in this step.
        boolean isInvestInit = "cim_invest_initbill".equals(initBill.getDataEntityType().getName());
        if (isInvestInit) {
            return;
        }
        Boolean isImport = initBill.getBoolean("isimport");
        if (!isImport) {
            return;
        }
        //非ifm初始化单且非集团外业务，不更新额度占用
        boolean isIfm = initBill.getDynamicObjectType().getName().equals("ifm_initbill");
        // Other loan bills occupy limits only for out-of-group business; an imported ifm_initbill
        // always does.
        if (!isIfm && !BusinessHelper.isOutGroup(initBill)) {
            return;
        }

        DynamicObjectCollection loanEntrys = initBill.getDynamicObjectCollection("loanentry");
        if (EmptyUtil.isEmpty(loanEntrys)) {
            return;
        }
        // One id is drawn per loan entry. It is the loan bill id for that entry's own credit use
        // and for its bond investors' uses, so all of them point to the same bill.
        long[] genLongIds = DB.genLongIds("", loanEntrys.size());
        int count = 0;
        for (DynamicObject loanEntry : loanEntrys) {
            // count goes up once per entry, so the i-th entry always takes the i-th generated id.
            long loanbillId = genLongIds[count++];
            // 更新借款明细额度占用
            loanEntryCreditLimit(initBill, loanEntry, loanbillId);
            // 更新银团信息额度占用
            if (count == 1) {
                loanSlEntyCreditLimit(initBill, loanEntry);
            }
            // 更新投资方信息额度占用
            loanInvestorEntyCreditLimit(initBill, loanEntry, loanbillId);
        }
    }

    private void loanInvestorEntyCreditLimit(DynamicObject initBill, DynamicObject loanEntry, Long loanbillId) {
        String loanType = initBill.getString("loantype");
        //仅债券融资处理投资方额度占用
        if (!LoanTypeEnum.isBond(loanType)) {
            return;
        }
        // Only investor rows that have both an investor id and a credit limit take part; the other
        // rows get no entry id and no credit use.
        DynamicObjectCollection investorEntrys = loanEntry.getDynamicObjectCollection("investor_entry");
        List<DynamicObject> investList = investorEntrys.stream()
                .filter(o -> EmptyUtil.isNoEmpty(o.getLong("e_investorid"))
                        && EmptyUtil.isNoEmpty(o.getDynamicObject("e_vrcreditlimit")))
                .collect(Collectors.toList());
        if (EmptyUtil.isEmpty(investList)) {
            return;
        }
        // Each kept investor row gets its own generated id as the source entry id, while all of
        // them share the loan entry's loan bill id.
        long[] genLongIds = DB.genLongIds("", investList.size());
        loanEntry.set("loanbillid", loanbillId);
        for (int i = 0; i < investList.size(); i++) {
            DynamicObject investorEntry = investList.get(i);
            investorEntry.set("e_investorentryid", genLongIds[i]);
            BigDecimal creditAmount = investorEntry.getBigDecimal("e_vrcreditamt");
            BigDecimal drawAmount = investorEntry.getBigDecimal("e_investamount");
            // An empty credit amount falls back to the invest amount. Example: invest 1,000 with
            // no credit amount occupies 1,000 against the limit.
            if (EmptyUtil.isEmpty(creditAmount)) {
                creditAmount = drawAmount;
            }
            Long finOrgId = investorEntry.getLong("e_investorid");
            createCreditUse(initBill, loanEntry, finOrgId, drawAmount, creditAmount,
                    investorEntry.getDynamicObject("e_vrcreditlimit")
                            .getString("number"), "cfm_loanbill_bond", loanbillId, investorEntry.getLong("e_investorentryid"));
        }
    }

    private void loanSlEntyCreditLimit(DynamicObject initBill, DynamicObject loanEntry) {
        DynamicObjectCollection slEntrys = initBill.getDynamicObjectCollection("banksyndicate_entry");
        String loanType = initBill.getString("loantype");
        if (!LoanTypeEnum.isBanksLoan(loanType)) {
            // For non-syndicate loans the syndicate rows are emptied here; this only happens on
            // the imported path that reaches this method.
            slEntrys.clear();
            return;
        }
        // 更新银团信息额度占用
        List<DynamicObject> slEntryList = slEntrys.stream()
                .filter(o -> EmptyUtil.isNoEmpty(o.getDynamicObject("e_bank"))
                        && EmptyUtil.isNoEmpty(o.getDynamicObject("e_creditlimit")))
                .collect(Collectors.toList());
        if (EmptyUtil.isEmpty(slEntryList)) {
            return;
        }
        // One extra id is drawn: index 0 becomes loancontractid and indexes 1 to n become the bank
        // entry ids. With two banks, three ids are drawn. The method runs once per bill, with its
        // first loan entry.
        long[] genLongIds = DB.genLongIds("", slEntryList.size() + 1);
        initBill.set("loancontractid", genLongIds[0]);

        for (int i = 0; i < slEntryList.size(); i++) {
            DynamicObject slEntry = slEntryList.get(i);
            slEntry.set("bankentryid", genLongIds[i + 1]);
            BigDecimal creditAmount = slEntry.getBigDecimal("e_creditamt");
            BigDecimal drawAmount = slEntry.getBigDecimal("e_shareamount");
            if (EmptyUtil.isEmpty(creditAmount)) {
                creditAmount = drawAmount;
            }
            // The finance org is the syndicate bank itself, not the bill's creditor, and the drawn
            // amount is that bank's share.
            Long finOrgId = slEntry.getDynamicObject("e_bank").getLong("id");
            createCreditUse(initBill, loanEntry, finOrgId, drawAmount, creditAmount,
                    slEntry.getDynamicObject("e_creditlimit").getString("number"), "cfm_loancontractbill",
                    initBill.getLong("loancontractid"), slEntry.getLong("bankentryid"));
        }
    }

    private void loanEntryCreditLimit(DynamicObject initBill, DynamicObject loanEntry, long loanBillId) {
        String loanType = initBill.getString("loantype");
        DynamicObject creditLimit = loanEntry.getDynamicObject("creditlimit");
        Long finOrgId = initBill.getLong("creditor");
        //无授信额度或银团、债券融资时清空授信额度
        if (EmptyUtil.isEmpty(creditLimit) || LoanTypeEnum.isBanksLoan(loanType) || LoanTypeEnum.isBond(loanType)) {
            loanEntry.set("creditlimit", null);
            return;
        }

        BigDecimal creditAmount = loanEntry.getBigDecimal("creditamount");
        BigDecimal drawAmount = loanEntry.getBigDecimal("drawamount");
        if (EmptyUtil.isEmpty(creditAmount)) {
            creditAmount = drawAmount;
        }

        // The same generated id is both the pkId and the source entry id of the use, and it is
        // stored back on the entry as loanbillid.
        loanEntry.set("loanbillid", loanBillId);
        boolean isIfm = initBill.getDynamicObjectType().getName().equals("ifm_initbill");
        // The entity name follows the bill's entity type, so ifm_initbill uses ifm_loanbill and
        // every other bill uses cfm_loanbill.
        String entityName = isIfm ? "ifm_loanbill" : "cfm_loanbill";
        createCreditUse(initBill, loanEntry, finOrgId, drawAmount, creditAmount,
                creditLimit.getString("number"), entityName, loanBillId, loanBillId);
    }

    /**
     * Builds one credit-limit use and passes it on. billId and entryId identify the source, the
     * org is always the bill's org, bizAmt is the credit amount and maxAmt is the drawn amount,
     * and the dates come from the loan entry's loaddate and expiredate.
     */
    private void createCreditUse(DynamicObject initBill, DynamicObject loanEntry, Long finOrgId, BigDecimal amount,
                                 BigDecimal creditAmount, String creditLimitNo, String entryName, Long billId, Long entryId) {
        //更新额度占用
        CreditLimitUseBean useBean = new CreditLimitUseBean();
        useBean.setPkId(billId);
        useBean.setSourceBillEntryId(entryId);
        useBean.setEntityName(entryName);
        useBean.setOrgId(initBill.getDynamicObject("org").getLong("id"));
        useBean.setFinOrgId(finOrgId);
        String loanType = initBill.getString("loantype");
        // Only entrusted and linked loans are tagged with the ORG finance type; for other loan
        // types the bean's finance type is left unset.
        if (LoanTypeEnum.isEntrustLoan(loanType) || LoanTypeEnum.isLinklend(loanType)) {
            useBean.setCreditFinType(CreditFinTypeEnum.ORG.getValue());
        }
        useBean.setCurrencyId(initBill.getDynamicObject("currency").getLong("id"));
        DynamicObject finproduct = initBill.getDynamicObject("finproduct");
        // Without a financing product the credit type is null and the variety is an empty string.
        useBean.setCreditTypeId((finproduct != null) ? CfmFinVarietyHelper.getCreditTypeByFinVarietyId((Long) finproduct.getPkValue()) : null);
        useBean.setCreditVariety((finproduct != null) ? finproduct.getString("name") : "");
        useBean.setBizAmt(creditAmount);
        useBean.setMaxAmt(amount);
        useBean.setStartDate(loanEntry.getDate("loaddate"));
        useBean.setEndDate(loanEntry.getDate("expiredate"));
        useBean.setCreditLimitNo(creditLimitNo);
        // Each createCreditUse call makes exactly one call to this helper for its bean.
        CreditLimitServiceHelper.autoUseCreditLimit(useBean);
    }


    /**
     * 设置合同利率取值规则。
     * 保存浮动利率做到合同利率中
     *
     * @param initBill
     */
    private static void setContractInterestRate(DynamicObject initBill) {
        // The type is checked again here, so calling this for a non-float bill changes nothing.
        String interestType = initBill.getString("interesttype");
        if (!InterestTypeEnum.FLOAT.getValue().equals(interestType)) {
            return;
        }
        initBill.set("interestrate", getRate(initBill));
    }

    /**
     * 获取利率。
     */
    private static BigDecimal getRate(DynamicObject initBill) {
        // Uses the bill-level inputs; recalLoanRate makes the same RateHelper call with the
        // per-entry fields.
        DynamicObject referenceRate = initBill.getDynamicObject("referencerate");
        Date startDate = initBill.getDate("startdate");
        BigDecimal rateFloatPoint = initBill.getBigDecimal("ratefloatpoint");
        String rateSign = initBill.getString("ratesign");
        BigDecimal floorRate = initBill.getBigDecimal("floorrate");
        // 返回浮动利率
        return RateHelper.calGeneralFloatRate(referenceRate, startDate, rateFloatPoint, rateSign, floorRate);
    }

    //还款计划为空的借款明细自动生成还款计划
    private void autoGenRepayPlan(DynamicObject[] initBills) {

        // Only loan entries with an empty repaysubentry are passed on with the bill currency;
        // entries that already have a plan are never regenerated here.
        for (DynamicObject initBill : initBills) {
            DynamicObjectCollection loanEntry = initBill.getDynamicObjectCollection("loanentry");
            List<DynamicObject> loanList = loanEntry.stream()
                    .filter(loanItem -> EmptyUtil.isEmpty(loanItem.getDynamicObjectCollection("repaysubentry")))
                    .collect(Collectors.toList());
            DynamicObject currency = initBill.getDynamicObject("currency");
            //生成借款还款计划
            InitBillHelper.genRepayPlan(loanList, currency);
        }
    }

    /**
     * Bills with no loan entries are skipped. For each entry, principal totals come from
     * repaysubentry and interest totals from interestsubentry.
     */
    private void updateRepaymentAndInterestStatistics(DynamicObject[] initBills) {
        for (DynamicObject initBill : initBills) {
            DynamicObjectCollection loanEntries = initBill.getDynamicObjectCollection("loanentry");
            if (loanEntries == null || loanEntries.isEmpty()) {
                continue;
            }
            for (DynamicObject loanEntry : loanEntries) {
                updateRepaymentStatistics(loanEntry);
                updateInterestStatistics(loanEntry);
            }
        }
    }

    /**
     * Only rows whose repay state counts as paid are used: their exdrawamount values are summed
     * with nulls skipped, and the latest exrepaymentdate becomes repaydate. Example: paid rows of
     * 100 and 200 plus an unpaid 300 give repayamount 300. If no row is paid, repayamount becomes
     * zero and repaydate becomes null.
     */
    private void updateRepaymentStatistics(DynamicObject loanEntry) {
        DynamicObjectCollection repayPlans = loanEntry.getDynamicObjectCollection("repaysubentry");
        if (repayPlans == null || repayPlans.isEmpty()) {
            return;
        }
        // 1. 过滤已还款完成的记录 (repaystate = payed)
        List<DynamicObject> paidRepayPlans = repayPlans.stream()
                .filter(Objects::nonNull)
                .filter(plan -> RepayStateEnum.isPayed(plan.getString("repaystate")))
                .collect(Collectors.toList());

        // 2. 汇总exdrawamount (实还本金)
        BigDecimal totalRepaymentAmount = paidRepayPlans.stream()
                .map(plan -> plan.getBigDecimal("exdrawamount"))
                .filter(Objects::nonNull)
                .reduce(BigDecimal.ZERO, BigDecimal::add);

        // 3. 获取最大exrepaymentdate (实还日期)
        Date latestRepaymentDate = paidRepayPlans.stream()
                .map(plan -> plan.getDate("exrepaymentdate"))
                .filter(Objects::nonNull)
                .max(Date::compareTo)
                .orElse(null); // 如果没有匹配记录，保留为null

        // 4. 更新借款明细字段
        loanEntry.set("repayamount", totalRepaymentAmount);
        // Both fields are always written, so an earlier repaydate is replaced even when the new
        // value is null.
        loanEntry.set("repaydate", latestRepaymentDate);
    }

    /**
     * Entries without interest plans are skipped; sorting must come first because
     * processInterestDates walks the rows in sorted order.
     */
    private void sortAndProcessInterestPlans(DynamicObject initBill) {
        DynamicObjectCollection loanEntry = initBill.getDynamicObjectCollection("loanentry");
        for (DynamicObject loanItem : loanEntry) {
            DynamicObjectCollection interestColl = loanItem.getDynamicObjectCollection("interestsubentry");
            if (EmptyUtil.isEmpty(interestColl)) {
                continue;
            }

            //排序
            sortInterestPlans(interestColl);
            //设置计提开始日期、计提结束日期
            processInterestDates(interestColl, loanItem);
        }
    }

    /**
     * Loan-entry bank rows are rebuilt only for syndicated loans whose contract syndicate list is
     * not empty.
     */
    private void sortBankRoleEntry(DynamicObject initBill) {
        //只有银团融资需要处理
        String loanType = initBill.getString("loantype");
        if (!LoanTypeEnum.isBanksLoan(loanType)) {
            return;
        }

        DynamicObjectCollection bankLoanEntry = initBill.getDynamicObjectCollection("banksyndicate_entry");
        if (EmptyUtil.isEmpty(bankLoanEntry)) {
            return;
        }

        DynamicObjectCollection loanEntry = initBill.getDynamicObjectCollection("loanentry");
        //合并相同的银行
        Map<Long, DynamicObject> bankLoanEntryMap = new LinkedHashMap<>();
        for (DynamicObject row : bankLoanEntry) {
            DynamicObject bank = row.getDynamicObject("e_bank");
            if (EmptyUtil.isEmpty(bank) || EmptyUtil.isEmpty(bank.getLong("id"))) {
                continue;
            }
            Long bankId = bank.getLong("id");
            // putIfAbsent keeps the first contract row for each bank, and LinkedHashMap keeps
            // contract order, so a bank listed twice takes one position at its first occurrence.
            // Rows without a bank are ignored.
            bankLoanEntryMap.putIfAbsent(bankId, row);
        }

        //按合同银团顺序对齐借款银团分录
        for (DynamicObject loanItem : loanEntry) {
            alignLoanBankEntriesWithContract(loanItem, bankLoanEntryMap);
        }
    }

    /**
     * 对齐借款单银团分录与合同银团分录
     */
    private void alignLoanBankEntriesWithContract(DynamicObject loanItem, Map<Long, DynamicObject> bankLoanEntryMap) {
        // Entries with no bank rows are left as they are, even if the contract lists banks.
        DynamicObjectCollection loanBankEntry = loanItem.getDynamicObjectCollection("bankroleentry");
        if (EmptyUtil.isEmpty(loanBankEntry)) {
            return;
        }
        // 按银行记录现有借款银团分录
        Map<Long, List<BankLoansBean>> existingBankLoanMap = loanBankEntry.stream()
                .map(BankLoansBean::transfer)
                .filter(v -> EmptyUtil.isNoEmpty(v.getBankId()))
                .collect(Collectors.groupingBy(BankLoansBean::getBankId));
        // The existing rows were first copied into beans grouped by bank id, because the
        // collection is emptied here and refilled. A bank with two rows (two roles) keeps both,
        // in their own order.
        loanBankEntry.clear();
        // Rows are re-added in contract order, carrying only role, bank and share amount. A loan
        // bank missing from the contract is dropped, and a contract bank missing from the loan
        // gets no row. Example: contract A, B, C and loan rows C, A give A then C.
        for (DynamicObject contractBankEntry : bankLoanEntryMap.values()) {
            DynamicObject bank = contractBankEntry.getDynamicObject("e_bank");
            Long bankId = bank.getLong("id");
            for (BankLoansBean bankLoan : existingBankLoanMap.getOrDefault(bankId, Collections.emptyList())) {
                DynamicObject addNew = loanBankEntry.addNew();
                // 设置银行角色
                addNew.set("bankrole", bankLoan.getBankRole());
                addNew.set("bank", bankLoan.getBankId());
                addNew.set("shareamount", bankLoan.getAmount());
            }
        }
    }

    /**
     * Both values come from InitBillHelper and are recalculated only when interest plans exist;
     * otherwise the earlier values stay.
     */
    private void updateInterestStatistics(DynamicObject loanEntry) {
        DynamicObjectCollection interestPlans = loanEntry.getDynamicObjectCollection("interestsubentry");
        if (interestPlans == null || interestPlans.isEmpty()) {
            return;
        }

        // 已付利息金额
        loanEntry.set("payinterestamount", InitBillHelper.getTotalPayedInterest(loanEntry));

        // 结息截止日期
        loanEntry.set("endinstdate", InitBillHelper.getSettleInterestDate(loanEntry));
    }


    /**
     * Sort order for interest plans: prepaid-interest rows first, then by settlement date
     * ascending, same-day ties broken by category, and rows without a date last. Example: prepaid
     * on day 30, pay-interest on day 10 and an undated row sort as prepaid, day 10, undated.
     */
    private int compareInterestPlans(DynamicObject firstPlan, DynamicObject secondPlan) {
        String firstCategory = firstPlan.getString("instctg");
        String secondCategory = secondPlan.getString("instctg");

        // 1. 预收利息处理（最高优先级）
        if (InterestbillctgEnum.isPrePayint(firstCategory) && !InterestbillctgEnum.isPrePayint(secondCategory)) {
            return -1; // 第一条在前
        }
        if (!InterestbillctgEnum.isPrePayint(firstCategory) && InterestbillctgEnum.isPrePayint(secondCategory)) {
            return 1; // 第二条在前
        }

        // 2. 结算日期比较（次优先级）
        Date firstInstDate = firstPlan.getDate("instdate");
        // Two prepaid rows, like two rows that are not prepaid, are then ordered by the same date
        // rules.
        Date secondInstDate = secondPlan.getDate("instdate");
        if (firstInstDate != null && secondInstDate != null) {
            int dateComparison = firstInstDate.compareTo(secondInstDate);
            if (dateComparison != 0) {
                return dateComparison;
            }
            // 同日内结算计划的优先级排序
            return compareSameDatePlans(firstCategory, secondCategory);
        }

        // 3. 空值处理
        if (firstInstDate != null) {
            return -1;
        }
        if (secondInstDate != null) {
            return 1;
        }

        return 0; // 保持原顺序
    }

    /**
     * 处理同一天的结算计划优先级：
     * - 付本金利息优先于付利息
     * - 其他情况保持输入顺序
     */
    private int compareSameDatePlans(String firstCategory, String secondCategory) {
        // On the same day a pay-principal-and-interest row comes before a pay-interest row; any
        // other pair, including two rows of the same category, compares as equal.
        boolean isFirstPrincipal = InterestbillctgEnum.isPayprinandinte(firstCategory);
        boolean isSecondPrincipal = InterestbillctgEnum.isPayprinandinte(secondCategory);
        boolean isFirstInterest = InterestbillctgEnum.isPayinterst(firstCategory);
        boolean isSecondInterest = InterestbillctgEnum.isPayinterst(secondCategory);

        // 付本金利息优先于付利息
        if (isFirstPrincipal && isSecondInterest) {
            return -1; // 第一条在前
        }
        if (isFirstInterest && isSecondPrincipal) {
            return 1; // 第二条在前
        }

        return 0;
    }

    private void sortInterestPlans(DynamicObjectCollection interestColl) {
        interestColl.sort(this::compareInterestPlans);
        // 重新设置序号
        for (int i = 0; i < interestColl.size(); i++) {
            // seq is renumbered from 0 in the new order, so the stored sequence matches the sorted
            // list.
            interestColl.get(i).set("seq", i);
        }
    }

    /**
     * Each row's accrual start is the settlement date of the nearest earlier row that is not
     * pay-principal-and-interest, and falls back to the entry's startinstdate. Example: start S,
     * then pay-interest on day 30, principal-and-interest on day 45, pay-interest on day 60 give
     * starts S, day 30, day 30.
     */
    private void processInterestDates(DynamicObjectCollection interestArr, DynamicObject loanItem) {
        // 用于跟踪上一个计息行的结算日期
        Date lastInstDate = null;

        for (int index = 0; index < interestArr.size(); index++) {
            DynamicObject interestItem = interestArr.get(index);
            // 处理计提开始日期
            if (index == 0) {
                // 如果是第一行计息单，则取借款明细中的起息日期为计提开始日期
                interestItem.set("inststartdate", loanItem.getDate("startinstdate"));
            } else if (lastInstDate != null) {
                // 如果不是第一行计息单，则取上一行计息单的【结算日期】
                interestItem.set("inststartdate", lastInstDate);
            } else {
                // 如果上一行结算日期为空，默认取借款明细中的起息日期
                interestItem.set("inststartdate", loanItem.getDate("startinstdate"));
            }

            // 更新lastInstDate为当前行的结算日期（如果不是付本金和利息）
            String instCtg = interestItem.getString("instctg");
            // lastInstDate changes only after the current row's start is set, so it affects later
            // rows only; a qualifying row with a null instdate sets it to null, which sends the
            // next row back to the loan start date.
            if (!InterestbillctgEnum.isPayprinandinte(instCtg)) {
                lastInstDate = interestItem.getDate("instdate");
            }

            // 处理计提结束日期
            Date instDate = interestItem.getDate("instdate");
            // Rows without a settlement date keep their existing instenddate; otherwise it is
            // derived with DateUtils.getLastDay(instDate, 1).
            if (instDate != null) {
                // 由结算日期推算计提结束日期
                Date endDate = DateUtils.getLastDay(instDate, 1);
                interestItem.set("instenddate", endDate);
            }
        }
    }

    private void clearBanksInfo(DynamicObject initBill) {
        // 非银团融资清除借款银团分录
        String loanType = initBill.getString("loantype");
        // For any loan type other than syndicated, every loan entry's bank role rows are nulled.
        if (!LoanTypeEnum.isBanksLoan(loanType)) {
            DynamicObjectCollection loanEntry = initBill.getDynamicObjectCollection("loanentry");
            for (DynamicObject row : loanEntry) {
                row.set("bankroleentry", null);
            }
        }
    }

    private void clearInstInfo(DynamicObject initBill) {
        // Float-rate bills keep interest data because their rate comes from the reference rate.
        // Otherwise an entry whose loanrate is missing or not positive loses its interest plans,
        // its paid and prepaid totals with their end dates, and its settlement mode and plan.
        // Example: a rate of 0 clears them, 0.01 keeps them.
        boolean isFloatRateType = InitBillHelper.isFloatRateType(initBill);
        if (isFloatRateType) {
            return;
        }
        DynamicObjectCollection loanEntry = initBill.getDynamicObjectCollection("loanentry");
        for (DynamicObject row : loanEntry) {
            BigDecimal loanRate = row.getBigDecimal("loanrate");
            if (null == loanRate || loanRate.compareTo(BigDecimal.ZERO) <= 0) {
                row.set("interestsubentry", null);
                row.set("payinterestamount", BigDecimal.ZERO);
                row.set("endinstdate", null);
                row.set("preinterestamount", BigDecimal.ZERO);
                row.set("endpreinstdate", null);
                row.set("loan_settleintmode", null);
                row.set("loan_interestsettledplan", null);
            }
        }
    }


    /**
     * 借款利率类型为浮动利率，清除阶梯利率维护分录
     *
     * @param initBill 债券类初始化单据
     */
    private void clearTieredRate(DynamicObject initBill) {
        // Only bond bills are handled; entries whose own rate type is float lose their tiered
        // rates, and other entries keep them for tieredrateEntry.
        boolean isBondInit = "cfm_initbill_bond".equals(initBill.getDataEntityType().getName());
        if (!isBondInit) {
            return;
        }
        //初始化单据融资明细
        DynamicObjectCollection loanEntry = initBill.getDynamicObjectCollection("loanentry");
        for (DynamicObject loanItem : loanEntry) {
            //初始化单据融资明细\利率信息\阶梯利率维护信息
            DynamicObjectCollection tieredRateEntry = loanItem.getDynamicObjectCollection("tieredrate");
            if (EmptyUtil.isEmpty(tieredRateEntry)) {
                continue;
            }
            //初始化单据融资明细\利率信息\借款利率类型
            String interestType = loanItem.getString("loan_interesttype");
            if (InterestTypeEnum.isFloat(interestType)) {
                tieredRateEntry.clear();
            }
        }
    }

    /**
     * 还款方式为空或不是按计划还款时，清除分期计划
     */
    private void clearLoanStagePlan(DynamicObject initBill) {
        DynamicObjectCollection loanEntry = initBill.getDynamicObjectCollection("loanentry");
        for (DynamicObject loanItem : loanEntry) {
            DynamicObject stagePlan = loanItem.getDynamicObject("loan_stageplan");
            if (EmptyUtil.isEmpty(stagePlan)) {
                continue;
            }
            String repaymentWay = loanItem.getString("loan_repaymentway");
            // Only a scheduled repayment way keeps a stage plan; an empty repayment way counts as
            // not scheduled.
            if (EmptyUtil.isEmpty(repaymentWay)
                    || !RepaymentWayEnum.isScheduledPay(repaymentWay)) {
                loanItem.set("loan_stageplan", null);
            }
        }
    }

    /**
     * 未支付利息的还款计划，实际利息金额置零
     */
    private void clearActualAmt(DynamicObject initBill) {
        //初始化单据融资明细
        DynamicObjectCollection loanEntry = initBill.getDynamicObjectCollection("loanentry");
        for (DynamicObject loanItem : loanEntry) {
            DynamicObjectCollection repayPlanList = loanItem.getDynamicObjectCollection("repaysubentry");
            if (EmptyUtil.isEmpty(repayPlanList)) {
                continue;
            }
            for (DynamicObject repayPlan : repayPlanList) {
                // Rows not flagged as interest paid get a zero actual interest amount, whatever
                // was entered.
                boolean isPayInst = repayPlan.getBoolean("ispayinst");
                if (!isPayInst) {
                    repayPlan.set("actintamt", BigDecimal.ZERO);
                }
            }
        }
    }

    /**
     * 仅当利息结算方式满足 isGdpljx，且为浮动利率或借款利率大于0时保留利息结算计划，否则清空
     */
    private void clearSettlePlan(DynamicObject initBill) {
        //初始化单据融资明细
        DynamicObjectCollection loanEntry = initBill.getDynamicObjectCollection("loanentry");
        boolean isFloatRateType = InitBillHelper.isFloatRateType(initBill);
        for (DynamicObject loanItem : loanEntry) {
            String settleIntMode = loanItem.getString("loan_settleintmode");
            BigDecimal loanRate = loanItem.getBigDecimal("loanrate");
            // Example: an isGdpljx mode on a fixed-rate bill with loanrate 0 loses its plan, the
            // same mode with rate 4.2 keeps it, and any other mode always loses it.
            if (SettleIntModeEnum.isGdpljx(settleIntMode)
                    && (isFloatRateType || (null != loanRate && loanRate.compareTo(BigDecimal.ZERO) > 0))) {
                continue;
            }
            loanItem.set("loan_interestsettledplan", null);
        }
    }


    /**
     * 仅债券类，非固定利率债券时，清空阶梯利率
     */
    private void clearTiredRateEntry(DynamicObject initBill) {
        boolean isBondInit = "cfm_initbill_bond".equals(initBill.getDataEntityType().getName());
        if (!isBondInit) {
            return;
        }

        String bondType = initBill.getString("bondtype");
        // Any bond type other than the fixed-rate one, including an empty value, nulls the tiered
        // rates on every entry.
        boolean isFixed = EmptyUtil.equals(BondTypeEnum.FIXEDRATEBOND.getValue(), bondType);
        if (isFixed) {
            return;
        }

        DynamicObjectCollection loanEntry = initBill.getDynamicObjectCollection("loanentry");
        for (DynamicObject loanItem : loanEntry) {
            loanItem.set("tieredrate", null);
        }
    }

    /**
     * 浮动利率类型，重新计算借款利率
     */
    private void recalLoanRate(DynamicObject initBill) {
        // For float-rate bills only, each entry's loanrate is recalculated from its own reference
        // rate, start date, float point, sign and floor, replacing any loanrate that was entered.
        boolean isFloatRateType = InitBillHelper.isFloatRateType(initBill);
        if (!isFloatRateType) {
            return;
        }
        DynamicObjectCollection loanEntry = initBill.getDynamicObjectCollection("loanentry");
        for (DynamicObject rowEntity : loanEntry) {
            DynamicObject referenceRate = rowEntity.getDynamicObject("loan_referencerate");
            Date startDate = rowEntity.getDate("startinstdate");
            BigDecimal rateFloatPoint = rowEntity.getBigDecimal("loanratefloatpoint");
            String rateSign = rowEntity.getString("loanratesign");
            BigDecimal floorRate = rowEntity.getBigDecimal("loanfloorrate");
            BigDecimal loanRate = RateHelper.calGeneralFloatRate(referenceRate, startDate, rateFloatPoint, rateSign, floorRate);
            rowEntity.set("loanrate", loanRate);
        }
    }

}
