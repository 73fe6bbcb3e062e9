/*
 * Checks a loan-style bill on save: its dates, interest-rate settings, extension data, draw
 * entries with their repayment sub-schedules, and the counterparties on fee rows. validate handles
 * each entity in turn. It first checks fee rows, then stops that entity if the stored record is
 * already INITED, then runs header checks, validExtInfo and validateLoanEntry. validateLoanEntry
 * in turn calls validateRepaymentWay and, for each draw entry, validateRepaySubEntry. Message
 * texts come from an AbstractBizResource picked by the bill's datasource. Rule breaches go through
 * addErrorMessage, while fee counterparty mismatches go through addMessage. Nothing is shared
 * between calls except the entity being checked.
 */
package kd.tmc.cfm.business.validate.initbill;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.tmc.cfm.common.enums.InitStatusEnum;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.cfm.common.enums.RateAdjustStyleEnum;
import kd.tmc.cfm.common.helper.BusinessHelper;
import kd.tmc.cfm.common.resource.AbstractBizResource;
import kd.tmc.cfm.common.resource.BizResourceFactory;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;
import kd.tmc.fbp.common.enums.InterestTypeEnum;
import kd.tmc.fbp.common.enums.OppUnitTypeEnum;
import kd.tmc.fbp.common.enums.RepaymentWayEnum;
import kd.tmc.fbp.common.enums.SettleIntModeEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

public class InitBillSaveValidator extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        // Starts from the superclass's property list and appends the header, extension,
        // draw-entry, repayment sub-entry and fee properties that the checks below read. Entry
        // properties carry their entry prefix, for example loanentry.drawamount or
        // repaysubentry.exdrawamount.
        List<String> selector = super.getSelector();

        // 利率信息
        selector.add("ratesign");
        selector.add("ratefloatpoint");
        selector.add("rateadjuststyle");
        selector.add("rateadjustdate");
        selector.add("rateadjustcycletype");
        selector.add("rateadjustcycle");
        // 其他信息
        selector.add("creditortype");
        selector.add("debtortype");
        selector.add("repaymentway");
        selector.add("settleintmode");
        selector.add("basis");
        selector.add("stageplan");
        selector.add("interestsettledplan");
        selector.add("floatingratio");
        selector.add("islimitclause");
        selector.add("limitclauseexplain");
        selector.add("loantype");
        selector.add("loaneracctbank");
        // 展期信息
        selector.add("expiredate");
        selector.add("isextend");
        selector.add("protocolno");
        selector.add("renewaldate");
        selector.add("renewalexpiredate");
        selector.add("renewalinteresttype");
        selector.add("renewalinterestrate");
        selector.add("exreferencerate");
        selector.add("exratesign");
        selector.add("exratefloatpoint");
        selector.add("exrateadjuststyle");
        selector.add("exrateadjustcycletype");
        selector.add("exrateadjustcycle");
        // 部分字段
        selector.add("initstatus");
        selector.add("lendernature");
        selector.add("creditorg");
        selector.add("interesttype");//利率方式
        selector.add("interestrate");
        selector.add("isclientloan");
        selector.add("clientorg");
        selector.add("repaymentway");
        selector.add("stageplan");


        selector.add("startdate");
        selector.add("enddate");
        selector.add("interesttype");
        selector.add("rateadjuststyle");
        selector.add("ratefloatpoint");
        selector.add("rateadjuststyle");
        selector.add("rateadjustdate");
        selector.add("startdate");
        selector.add("enddate");
        selector.add("datasource");
        selector.add("rateadjustcycle");
        selector.add("renewalinteresttype");
        selector.add("iscycleloan");
        selector.add("amount");
        selector.add("loanentry");
        selector.add("loanentry.creditamount");
        selector.add("loanentry.creditlimit");
        selector.add("loanentry.loanratesign");
        selector.add("loanentry.loanratefloatpoint");
        selector.add("loanentry.loanrateadjuststyle");
        selector.add("loanentry.loanrateadjustdate");
        selector.add("loanentry.loaddate");
        selector.add("loanentry.expiredate");
        selector.add("loanentry.drawamount");
        selector.add("loanentry.repaydate");
        selector.add("loanentry.payinterestamount");
        selector.add("loanentry.endinstdate");

        selector.add("loanentry.endpreinstdate");
        selector.add("loanentry.isloanextend");
        selector.add("loanentry.loanexpiredate");
        selector.add("loanentry.loanexpiredate");
        selector.add("loanentry.extrateajustdate");
        selector.add("loanentry.loanrateadjusttype");

        selector.add("loanentry.seq");

        selector.add("repaysubentry.exrepaymentdate");
        selector.add("repaysubentry.exdrawamount");

        selector.add("repaysubentry.repaymentscseq");
        selector.add("repaysubentry.seq");
        //贷款合同手续费信息
        selector.add("feedetail");
        selector.add("feeoppunittype");
        selector.add("feeoppunit");
        selector.add("feeoppunittext");
        //借款手续费信息
        selector.add("loan_feedetail");
        selector.add("lfeeoppunittype");
        selector.add("lfeeoppunit");
        selector.add("lfeeoppunittext");
        //担保信息
        selector.add("guarantee");
        //借款信息
        selector.add("loanentry");
        selector.add("creditorg");
        selector.add("org");
        return selector;
    }

    /**
     * Runs every check on each bill and keeps going after most failures, so one bill can collect
     * several errors. Only two outcomes skip the rest of a bill: a stored INITED status and an
     * absent lender bank account on a linked loan. In both cases `continue` moves straight to the
     * next entity.
     */
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject initBill = dataEntity.getDataEntity();
            // Runs before the INITED check, so fee counterparty notices are produced even for a
            // bill that is then rejected as already initialized.
            validateFeeInfo(dataEntity, initBill);
            AbstractBizResource bizResource = new BizResourceFactory()
                    .getBizResource(initBill.getString("datasource"));
            // Only a bill that already exists in storage is reloaded by primary key. A new bill
            // has no stored status and always proceeds to the field checks.
            if (TmcDataServiceHelper.isFromDatabase(dataEntity)) {
                Long pkId = (Long) initBill.getPkValue();
                // 查询出数据库中记录
                DynamicObject initDb = TmcDataServiceHelper.loadSingle(pkId, "cfm_initbill", "initstatus");
                String initStatus = initDb.getString("initstatus");
                // A stored status of INITED rejects the save outright. The status is read from the
                // stored copy rather than the incoming one, so a changed initstatus on the
                // incoming bill does not get around this check.
                if (InitStatusEnum.INITED.getValue().equals(initStatus)) {
                    this.addErrorMessage(dataEntity, bizResource.getInbSaveInited());
                    continue;
                }
            }
            // 关联方贷款且债权人类型为内部单位时，需要录入贷款人银行账号
            if (LoanTypeEnum.isLinklend(initBill.getString("loantype"))
                    && CreditorTypeEnum.INNERUNIT.getValue().equals(initBill.getString("creditortype"))) {
                if (EmptyUtil.isEmpty(initBill.getDynamicObject("loaneracctbank"))) {
                    this.addErrorMessage(dataEntity, bizResource.mustInputCreditorAcct());
                    continue;
                }
            }

            // A client-loan bill must name a client org. Without one an error is added, but the
            // remaining checks still run.
            if (initBill.getBoolean("isclientloan")) {
                if (EmptyUtil.isEmpty(initBill.getDynamicObject("clientorg"))) {
                    this.addErrorMessage(dataEntity, bizResource.getCbClientorgNotNull());
                }
            }

            // When BusinessHelper.isOutGroup says the bill is not out-of-group, the creditor id is
            // compared with the org's primary key. Equal values mean the bill lends to its own
            // organization and are rejected.
            if (!BusinessHelper.isOutGroup(initBill)) {
                // 贷款人不能与组织相同
                Long loanOrgId = initBill.getLong("creditor");
                if (EmptyUtil.isNoEmpty(loanOrgId)) {
                    DynamicObject org = initBill.getDynamicObject("org");
                    if (org.getPkValue().equals(loanOrgId)) {
                        this.addErrorMessage(dataEntity, bizResource.getInbLoanorgSame());
                    }
                }
            }
            // For an inner-unit creditor typed in as text, the name must match an org row whose
            // fisbankroll flag is '1'. A blank text name skips the lookup entirely.
            if (StringUtils.equals(initBill.getString("creditortype"), CreditorTypeEnum.INNERUNIT.getValue())) {
                String textCreditor = initBill.getString("textcreditor");
                if (EmptyUtil.isNoEmpty(textCreditor)) {
                    QFilter filter = new QFilter("name", "=", textCreditor).and("fisbankroll", "=", '1');
                    DynamicObject org = QueryServiceHelper.queryOne("bos_org", "id", new QFilter[]{filter});
                    if (EmptyUtil.isEmpty(org)) {
                        this.addErrorMessage(dataEntity, bizResource.checkCreditorNoData());
                    }
                }
            }

            Date startDate = initBill.getDate("startdate");
            Date endDate = initBill.getDate("enddate");
            Date signDate = initBill.getDate("bizdate");
            if (startDate == null) {
                this.addErrorMessage(dataEntity, bizResource.getInbStartdateNotNull());
            }
            if (endDate == null) {
                this.addErrorMessage(dataEntity, bizResource.getInbEnddateNotNull());
            }
            // Shared by the two date checks below. Each uses DateUtils.getDiffDays and reads its
            // result against a different threshold.
            int diffDays;
            if (startDate != null && endDate != null) {
                diffDays = DateUtils.getDiffDays(startDate, endDate);
                // A getDiffDays result of 0 or 1 between start and end is rejected, and 2 or more
                // passes. The end date must lie further after the start than that minimal gap.
                if (diffDays <= 1) {
                    this.addErrorMessage(dataEntity, bizResource.getCbEnddateMin());
                }
            }
            if (startDate != null && signDate != null) {
                // The raw difference from the sign date to the start date is reduced by one before
                // the test. A raw value of 1 becomes 0 and passes, while a raw value of 0 becomes
                // -1 and is rejected. The sign date is only checked when both it and the start
                // date are set.
                diffDays = DateUtils.getDiffDays(signDate, startDate) - 1;
                if (diffDays < 0) {
                    this.addErrorMessage(dataEntity, bizResource.getCbSigndateMin());
                }
            }

            boolean isLimitClause = initBill.getBoolean("islimitclause");
            String limitClauseExplain = initBill.getString("limitclauseexplain");
            // Ticking the limit-clause flag makes the explanation mandatory. Whitespace-only text
            // counts as blank.
            if (isLimitClause && StringUtils.isBlank(limitClauseExplain)) {
                this.addErrorMessage(dataEntity, bizResource.getCbIslimitCheck());
            }

            String interestType = initBill.getString("interesttype");
            // Fixed and agreed interest types both require an explicit rate. A rate of zero is
            // accepted because only null is tested.
            if (InterestTypeEnum.FIXED.getValue().equals(interestType) ||
                    InterestTypeEnum.AGREE.getValue().equals(interestType)) {
                BigDecimal interestrate = initBill.getBigDecimal("interestrate");
                if (null == interestrate) {
                    this.addErrorMessage(dataEntity, bizResource.getCbIntereStrateNotNull());
                }
            }

            // Float rates need an adjust style and a reference rate. When the style is CYCLE, they
            // also need an adjust date, an adjust cycle and a cycle type.
            if (InterestTypeEnum.FLOAT.getValue().equals(interestType)) {
                if (EmptyUtil.isEmpty(initBill.getString("rateadjuststyle"))) {
                    this.addErrorMessage(dataEntity, bizResource.getRateAdjustStyleNotNull());
                }
                if (EmptyUtil.isEmpty(initBill.getDynamicObject("referencerate"))) {
                    this.addErrorMessage(dataEntity, bizResource.getReferenceRateNotNull());
                }
                if (RateAdjustStyleEnum.CYCLE.getValue().equals(initBill.getString("rateadjuststyle"))) {
                    Date rateAdjustDate = initBill.getDate("rateadjustdate");
                    if (EmptyUtil.isEmpty(rateAdjustDate)) {
                        this.addErrorMessage(dataEntity, bizResource.getRateadjustDateNotNull());
                    } else {
                        // Re-reads the bill's end date. The adjust date must fall strictly before
                        // it, so an adjust date equal to the end date is rejected by the `>= 0`
                        // comparison.
                        endDate = initBill.getDate("enddate");
                        // 利率调整日在贷款期限之内
                        if (endDate != null && rateAdjustDate.compareTo(endDate) >= 0) {
                            this.addErrorMessage(dataEntity, bizResource.getRateadjustDateRange());
                        }
                    }
                    if (EmptyUtil.isEmpty(initBill.get("rateadjustcycle"))) {
                        this.addErrorMessage(dataEntity, bizResource.getRateAdjustCycleNotNull());
                    }
                    if (EmptyUtil.isEmpty(initBill.get("rateadjustcycletype"))) {
                        this.addErrorMessage(dataEntity, bizResource.getRateAdjustCycleTypeNotNull());
                    }
                }
                // Under float interest every draw entry is checked as well. Each entry needs its
                // own adjust style, and CYCLE entries need an adjust date before that entry's
                // expiredate plus a cycle type and a cycle.
                DynamicObjectCollection loanEntry = initBill.getDynamicObjectCollection("loanentry");
                for (DynamicObject loan : loanEntry) {
                    String entryLoanRateAdjustStyle = loan.getString("loanrateadjuststyle");
                    if (EmptyUtil.isEmpty(entryLoanRateAdjustStyle)) {
                        this.addErrorMessage(dataEntity, bizResource.initBillRateloanrateadjuststyleCanNotNull());
                    }
                    if (RateAdjustStyleEnum.CYCLE.getValue().equals(loan.getString("loanrateadjuststyle"))) {
                        Date rateAdjustDate = loan.getDate("loanrateadjustdate");
                        if (EmptyUtil.isEmpty(rateAdjustDate)) {
                            this.addErrorMessage(dataEntity, bizResource.getRateadjustDateNotNull());
                        } else {
                            // Reads this entry's expiredate into a local variable, so the
                            // method-level endDate passed to validExtInfo below stays the bill's.
                            Date entryEndDate = loan.getDate("expiredate");
                            // 利率调整日在贷款期限之内
                            if (entryEndDate != null && rateAdjustDate.compareTo(entryEndDate) >= 0) {
                                this.addErrorMessage(dataEntity, bizResource.getLoanRateadjustDateRange());
                            }
                            if (EmptyUtil.isEmpty(loan.get("loanrateadjusttype"))) {
                                this.addErrorMessage(dataEntity, bizResource.getLoanRateAdjustCycleTypeNotNull());
                            }
                            if (EmptyUtil.isEmpty(loan.get("loanrateadjustcycle"))) {
                                this.addErrorMessage(dataEntity, bizResource.getLoanRateAdjustCycleNotNull());
                            }
                            if (EmptyUtil.isEmpty(loan.get("loanrateadjuststyle"))) {
                                this.addErrorMessage(dataEntity, bizResource.initBillRateloanrateadjuststyleCanNotNull());
                            }
                        }
                    }
                }
            }
            // Extension checks use startDate and endDate, which are the bill's start and end
            // dates.
            validExtInfo(dataEntity, initBill, bizResource, startDate, endDate);
            // Draw-entry checks read the entity again themselves and need nothing passed from the
            // steps above.
            validateLoanEntry(dataEntity);
        }
    }

    /**
     * Derives two requirements from the repayment way. It is only reached from validateLoanEntry,
     * and only when the bill has at least one draw entry.
     */
    private void validateRepaymentWay(ExtendedDataEntity dataEntity, AbstractBizResource bizResource) {
        DynamicObject initBill = dataEntity.getDataEntity();
        String repaymentWay = initBill.getString("repaymentway");

        List<String> intPlanWays = Arrays.asList(RepaymentWayEnum.bqhbdqhx.getValue(),
                RepaymentWayEnum.dqhbdqhx.getValue(), RepaymentWayEnum.zdyhk.getValue());
        // For these three ways an interest settlement plan is required, but only if interest
        // applies (a non-empty rate or float interest) and the settlement mode is gdpljx. With a
        // fixed type and no rate this check passes even under gdpljx.
        if (intPlanWays.contains(repaymentWay)) {

            BigDecimal interestrate = initBill.getBigDecimal("interestrate");
            String interestType = initBill.getString("interesttype");
            String settleMode = initBill.getString("settleintmode");

            // 有利率且按计划结息时需要录入利息结算计划
            if ((EmptyUtil.isNoEmpty(interestrate) || InterestTypeEnum.FLOAT.getValue().equals(interestType))
                    && SettleIntModeEnum.gdpljx.getValue().equals(settleMode)
                    && EmptyUtil.isEmpty(initBill.getDynamicObject("interestsettledplan"))) {
                this.addErrorMessage(dataEntity, bizResource.getInterestSettledPlanNotNull());
            }
        }
        // These ways require a stage plan. dqhbdqhx appears in both lists, so a bill using it can
        // receive both the settlement-plan error and the stage-plan error.
        List<String> repayWays = Arrays.asList(RepaymentWayEnum.dqhblsbq.getValue(),
                RepaymentWayEnum.dqhbdqhx.getValue(), RepaymentWayEnum.debx.getValue());
        if (repayWays.contains(repaymentWay)
                && EmptyUtil.isEmpty(initBill.getDynamicObject("stageplan"))) {
            this.addErrorMessage(dataEntity, bizResource.getStagePlanNotNull());
        }

    }

    /**
     * 校验费用明细的对方单位类型与对方单位值是否匹配，不匹配时只提示，不阻断保存
     *
     * @param dataEntity
     * @param initBill
     */
    private void validateFeeInfo(ExtendedDataEntity dataEntity, DynamicObject initBill) {
        // 投资类初始化单据的资金组织字段为creditorg
        String fundOrgProp = "org";
        // The fund org used to scope supplier and customer lookups comes from creditorg for the
        // two named investment entity types, and from org for every other type.
        String entityName = initBill.getDynamicObjectType().getName();
        if ("cim_invest_initbill".equals(entityName) || "ifm_initbill".equals(entityName)) {
            fundOrgProp = "creditorg";
        }
        DynamicObject fundOrg = initBill.getDynamicObject(fundOrgProp);
        DynamicObjectCollection contractFeeDetailEntrys = initBill.getDynamicObjectCollection("feedetail");
        // The label starts out as the contract wording and is swapped for the issuance-plan
        // wording on bond loans. It is later shown as the prefix of each mismatch notice.
        String feeBillType = ResManager.loadKDString("合同", "BusinessInfoSaveValidator_5", "tmc-cfm-business");
        String loanType = initBill.getString("loantype");
        if (LoanTypeEnum.BOND.getValue().equals(loanType)) {
            feeBillType = ResManager.loadKDString("发行计划", "InitBillSaveValidator_1", "tmc-cfm-business");
        }
        // Row numbers passed on are zero-based indexes into the contract fee collection. The
        // notice shows them one-based.
        for (int i = 0; i < contractFeeDetailEntrys.size(); i++) {
            DynamicObject feeEntry = (DynamicObject) contractFeeDetailEntrys.get(i);
            String oppType = feeEntry.getString("feeoppunittype");
            String oppName = feeEntry.getString("feeoppunittext");
            volidateOppUnitInfo(dataEntity, fundOrg, feeBillType, i, oppType, oppName);
        }

        // Fee rows inside each draw entry are checked the same way. The index restarts at 0 for
        // every draw entry, so the row number in the notice does not say which draw entry it
        // belongs to.
        DynamicObjectCollection loanEntrys = initBill.getDynamicObjectCollection("loanentry");
        for (DynamicObject loanEntry : loanEntrys) {
            DynamicObjectCollection loanFeeDetailEntrys = loanEntry.getDynamicObjectCollection("loan_feedetail");
            for (int i = 0; i < loanFeeDetailEntrys.size(); i++) {
                DynamicObject feeEntry = (DynamicObject) loanFeeDetailEntrys.get(i);
                String oppType = feeEntry.getString("lfeeoppunittype");
                String oppName = feeEntry.getString("lfeeoppunittext");
                // Sets the label again on every row: the draw wording normally, or the issuance
                // wording on bond loans.
                feeBillType = ResManager.loadKDString("提款", "InitBillSaveValidator_2", "tmc-cfm-business");
                if (LoanTypeEnum.BOND.getValue().equals(loanType)) {
                    feeBillType = ResManager.loadKDString("发行", "BusinessInfoSaveValidator_4", "tmc-cfm-business");
                }
                volidateOppUnitInfo(dataEntity, fundOrg, feeBillType, i, oppType, oppName);
            }
        }
    }

    /**
     * Confirms that a fee row's counterparty name exists in the data type named by the
     * counterparty type. A mismatch is added with addMessage, not addErrorMessage.
     */
    private void volidateOppUnitInfo(ExtendedDataEntity dataEntity, DynamicObject mainOrg, String feeBillType,
                                     int i, String oppType, String oppName) {
        // Rows with an empty type or an empty name are skipped entirely. So are OTHER-type
        // counterparties, which may be free text.
        if (EmptyUtil.isNoEmpty(oppType) && EmptyUtil.isNoEmpty(oppName)) {
            if (!OppUnitTypeEnum.OTHER.getValue().equals(oppType)) {
                QFilter existFilter = new QFilter("name", "=", oppName);
                // Supplier and customer lookups are narrowed with the base-data filter for the
                // main org's id. Other types are matched by name alone, across all rows of that
                // type.
                if (OppUnitTypeEnum.SUPPLIER.getValue().equals(oppType) ||
                        OppUnitTypeEnum.CUSTOMER.getValue().equals(oppType)) {
                    existFilter.and(BaseDataServiceHelper.getBaseDataFilter(oppType, mainOrg.getLong("id")));
                }
                // The counterparty type value doubles as the entity name queried by exists. The
                // format fills %1$s with the label and %2$s with the one-based row number, so
                // index 2 is shown as row 3.
                if (!TmcDataServiceHelper.exists(oppType, existFilter.toArray())) {
                    this.addMessage(dataEntity, String.format(
                            ResManager.loadKDString("%1$s费用明细的第【%2$s】行对方单位类型和对方单位值不匹配,请重新点击对方单位选择。",
                                    "InitBillSaveValidator_3", "tmc-cfm-business"),
                            feeBillType, i + 1));
                }
            }
        }
    }

    /**
     * Checks extension data only when the bill's isextend flag is set. Each rule that fails adds
     * its own error.
     */
    private void validExtInfo(ExtendedDataEntity dataEntity, DynamicObject initBill, AbstractBizResource bizResource,
                              Date startDate, Date endDate) {
        boolean isextend = initBill.getBoolean("isextend");
        if (isextend) {
            Date renewaldate = initBill.getDate("renewaldate");
            if (renewaldate == null) {
                this.addErrorMessage(dataEntity, bizResource.getInbRenewaldateNotNull());
            }
            Date renewalExpiredate = initBill.getDate("renewalexpiredate");
            if (EmptyUtil.isEmpty(renewalExpiredate)) {
                this.addErrorMessage(dataEntity, bizResource.getInbRenewalexpiredateNotNull());
            }
            // The date-range checks further down sit in this else branch. They run only when a
            // renewal interest type is set, and are skipped whenever the type is empty.
            if (EmptyUtil.isEmpty(initBill.getString("renewalinteresttype"))) {
                this.addErrorMessage(dataEntity, bizResource.getInitExtRateTypeNotNull());
            } else {
                // A floating renewal rate requires a renewal reference rate and a renewal adjust
                // style.
                if (InterestTypeEnum.FLOAT.getValue().equals(initBill.getString("renewalinteresttype"))) {
                    if (EmptyUtil.isEmpty(initBill.getDynamicObject("exreferencerate"))) {
                        this.addErrorMessage(dataEntity, bizResource.getExtReferenceRateNotNull());
                    }
                    if (EmptyUtil.isEmpty(initBill.getString("exrateadjuststyle"))) {
                        this.addErrorMessage(dataEntity, bizResource.getInitExtRateAdjustStyleNotNull());
                    }
                }
                // The renewal date must lie inside the loan term. A getDiffDays value below 1 from
                // the start date is rejected, as is a value above 1 from the end date. The error
                // message shows both boundary dates as yyyy-MM-dd.
                if (startDate != null && endDate != null && renewaldate != null) {
                    int sdiffDays = DateUtils.getDiffDays(startDate, renewaldate);
                    int ediffDays = DateUtils.getDiffDays(endDate, renewaldate);
                    if (sdiffDays < 1 || ediffDays > 1) {
                        this.addErrorMessage(dataEntity,
                                String.format(bizResource.getEbBizDateOut(), DateUtils.formatString(startDate, "yyyy-MM-dd"),
                                        DateUtils.formatString(endDate, "yyyy-MM-dd")));
                    }
                }
                // The renewed expiry date must come after the original end date. A getDiffDays
                // value of 0 or less is rejected and a value of 1 passes.
                if (endDate != null && renewalExpiredate != null) {
                    int diffDays = DateUtils.getDiffDays(endDate, renewalExpiredate);
                    if (diffDays <= 0) {
                        this.addErrorMessage(dataEntity, String.format(bizResource.getEbExpiredateMin(),
                                DateUtils.formatString(endDate, "yyyy-MM-dd")));
                    }
                }
            }
        }
    }

    /**
     * Checks each draw entry, then compares the running draw total with the bill amount. A bill
     * without draw entries gets one error and returns before the repayment-way check and any
     * per-entry check.
     */
    private void validateLoanEntry(ExtendedDataEntity dataEntity) {
        DynamicObject initBill = dataEntity.getDataEntity();
        AbstractBizResource bizResource = new BizResourceFactory().getBizResource(initBill.getString("datasource"));
        DynamicObjectCollection loanEntrys = initBill.getDynamicObjectCollection("loanentry");
        if (EmptyUtil.isEmpty(loanEntrys)) {
            this.addErrorMessage(dataEntity, bizResource.getInbEndLoanNotNull());
            return;
        }
        validateRepaymentWay(dataEntity, bizResource);
        BigDecimal loanTotalAmt = BigDecimal.ZERO;
        for (DynamicObject loanEntry : loanEntrys) {
            Date loadDate = loanEntry.getDate("loaddate");
            Date receiveDate = loanEntry.getDate("receivedate");
            Date expireDate = loanEntry.getDate("expiredate");
            // Both date checks are skipped when either date is empty. A receive-date difference
            // below 1 from the draw date is rejected, and an expiry difference of 1 or less is
            // rejected. Messages carry the entry's seq.
            if (loadDate != null && receiveDate != null && DateUtils.getDiffDays(loadDate, receiveDate) < 1) {
                this.addErrorMessage(dataEntity,
                        String.format(bizResource.getInbReceivedateCheck(), loanEntry.getInt("seq")));
            }

            if (loadDate != null && expireDate != null && DateUtils.getDiffDays(loadDate, expireDate) <= 1) {
                this.addErrorMessage(dataEntity,
                        String.format(bizResource.getInbExpiredateCheck(), loanEntry.getInt("seq")));
            }
            BigDecimal drawamount = loanEntry.getBigDecimal("drawamount");
            BigDecimal repayAmount = loanEntry.getBigDecimal("repayamount");
            // A positive repaid amount may not exceed the drawn amount. A repaid amount of zero is
            // never compared.
            if (repayAmount.compareTo(BigDecimal.ZERO) > 0) {
                if (repayAmount.compareTo(drawamount) > 0) {
                    this.addErrorMessage(dataEntity,
                            String.format(bizResource.getInbRepayamountCheck(), loanEntry.getInt("seq")));
                }
            }
            Date repayDate = loanEntry.getDate("repaydate");
            // A positive repayment needs a repay date. That date must have a getDiffDays value
            // above 1 from the draw date, and this part is checked only when a draw date is
            // present.
            if (repayAmount.compareTo(BigDecimal.ZERO) > 0) {
                if (repayDate == null) {
                    this.addErrorMessage(dataEntity, String.format(bizResource.getInbRepayadateNotNull(), loanEntry.getInt("seq")));
                } else if (loadDate != null && DateUtils.getDiffDays(loadDate, repayDate) <= 1) {
                    this.addErrorMessage(dataEntity, String.format(bizResource.getInbRepayadateCheck(), loanEntry.getInt("seq")));
                }
            }
            // The reverse case is also rejected: a repay date with an empty repaid amount.
            if (EmptyUtil.isEmpty(repayAmount) && EmptyUtil.isNoEmpty(repayDate)) {
                this.addErrorMessage(dataEntity, String.format(bizResource.getRepayInfoCannotAllnull(), loanEntry.getInt("seq")));
            }

            BigDecimal payinterestamount = loanEntry.getBigDecimal("payinterestamount");
            Date endinstDate = loanEntry.getDate("endinstdate");
            // The interest-paid-to date is compared with the draw date only when interest has
            // actually been paid. A difference below 1 is rejected.
            if (payinterestamount.compareTo(BigDecimal.ZERO) > 0 && null != endinstDate) {
                if (loadDate != null && DateUtils.getDiffDays(loadDate, endinstDate) < 1) {
                    this.addErrorMessage(dataEntity,
                            String.format(bizResource.getInbEndinstdateCheck(), loanEntry.getInt("seq")));
                }
            }
            Date endPreInstDate = loanEntry.getDate("endpreinstdate");
            // The pre-interest date is tested against the interest-paid-to date when that date is
            // set. The else branch then tests it against the draw date whenever the first test did
            // not fail, including when no interest-paid-to date exists.
            if (endPreInstDate != null) {
                if (endinstDate != null && DateUtils.getDiffDays(endinstDate, endPreInstDate) < 1) {
                    this.addErrorMessage(dataEntity,
                            String.format(bizResource.getInbEndpreinstdateCheck(), loanEntry.getInt("seq")));
                } else if (loadDate != null && DateUtils.getDiffDays(loadDate, endPreInstDate) < 1) {
                    this.addErrorMessage(dataEntity,
                            String.format(bizResource.getInbEndpreinstdateLdcheck(), loanEntry.getInt("seq")));
                }
            }

            boolean isLoanExtend = loanEntry.getBoolean("isloanextend");
            Date extExpireDate = loanEntry.getDate("loanexpiredate");
            Date extRateAjustDate = loanEntry.getDate("extrateajustdate");
            Boolean isextend = initBill.getBoolean("isextend");
            String exRateAdjustStyle = initBill.getString("exrateadjuststyle");
            String extInterestType = initBill.getString("renewalinteresttype");
            boolean isFloatExt = InterestTypeEnum.FLOAT.getValue().equals(extInterestType);
            // Draw-level extension applies only when both the bill and the entry are flagged and
            // the entry has an expiry date. The else-if chain reports only the first failing rule.
            if (isextend && isLoanExtend && expireDate != null) {
                if (EmptyUtil.isEmpty(extExpireDate)) {
                    this.addErrorMessage(dataEntity,
                            String.format(bizResource.getInbLoanexpiredateNotnull(), loanEntry.getInt("seq")));
                } else if (EmptyUtil.isNoEmpty(extExpireDate) && extExpireDate.compareTo(expireDate) < 0) {
                    this.addErrorMessage(dataEntity,
                            String.format(bizResource.getInbLoanexpiredateCheck(), loanEntry.getInt("seq")));
                } else if (isFloatExt && RateAdjustStyleEnum.CYCLE.getValue().equals(exRateAdjustStyle)
                        && EmptyUtil.isEmpty(extRateAjustDate)) {
                    this.addErrorMessage(dataEntity,
                            String.format(bizResource.getInitRateadjustDateNotNull(), loanEntry.getInt("seq")));
                } else if (isFloatExt && RateAdjustStyleEnum.CYCLE.getValue().equals(exRateAdjustStyle)
                        &&
                        (extRateAjustDate.before(expireDate) || extRateAjustDate.after(extExpireDate))) {
                    this.addErrorMessage(dataEntity,
                            String.format(bizResource.getInitRateAdjustDatCheck(), loanEntry.getInt("seq")));
                }
            }
            // Each draw entry's repayment schedule is checked with the bill-level extension flag.
            // That flag decides whether the extended expiry replaces the original one.
            validateRepaySubEntry(dataEntity, loanEntry, isextend);
            // Builds the total that is compared with the bill amount. For example, draws of 100
            // and 50 with 30 repaid on the first give 120 for a cycle loan and 150 otherwise. The
            // bill fails if that total exceeds the amount.
            loanTotalAmt = loanTotalAmt.add(drawamount);
            if (initBill.getBoolean("iscycleloan")) {
                loanTotalAmt = loanTotalAmt.subtract(repayAmount);
            }
        }
        BigDecimal amount = initBill.getBigDecimal("amount");
        if (loanTotalAmt.compareTo(amount) > 0) {
            this.addErrorMessage(dataEntity, bizResource.getLbDrawamountChecksum());
        }
    }

    /**
     * Checks one draw entry's repayment schedule rows: a date and amount for each row, dates
     * inside the loan window and rising row by row, and a sum equal to the drawn amount. The
     * repayment way debx returns at once, so such bills never have schedules checked.
     */
    private void validateRepaySubEntry(ExtendedDataEntity dataEntity, DynamicObject loanEntry, Boolean isextend) {
        String repaymentway = dataEntity.getDataEntity().getString("repaymentway");
        if (RepaymentWayEnum.debx.getValue().equals(repaymentway)) {
            return;
        }
        DynamicObjectCollection repaySubEntrys = loanEntry.getDynamicObjectCollection("repaysubentry");
        BigDecimal entryDrawAmt = loanEntry.getBigDecimal("drawamount");
        BigDecimal entryrepayAmt = loanEntry.getBigDecimal("repayamount");
        AbstractBizResource cfmBizResource = new BizResourceFactory()
                .getBizResource(dataEntity.getDataEntity().getString("datasource"));
        // An entry that still has principal outstanding (draw greater than repaid) and no schedule
        // rows is accepted. An entry drawn and fully repaid with no rows continues on, and then
        // fails the total check unless its draw amount is zero.
        if (entryDrawAmt != null && entryDrawAmt.compareTo(entryrepayAmt) > 0 && EmptyUtil.isEmpty(repaySubEntrys)) {
            return;
        }
        String repaymentWay = dataEntity.getDataEntity().getString("repaymentway");
        // 借款展期时以展期到期日作为到期日
        boolean isLoanExtend = loanEntry.getBoolean("isloanextend");
        Date loanExpireDate = loanEntry.getDate("loanexpiredate");
        Date loadDate = loanEntry.getDate("loaddate");
        Date expireDate = loanEntry.getDate("expiredate");
        // When both extension flags are set and an extended expiry exists, schedule dates are
        // measured against that extended expiry instead of the entry's expiredate.
        if (isextend && isLoanExtend && loanExpireDate != null) {
            expireDate = loanExpireDate;
        }
        Date compareDate = null;
        BigDecimal repayTotalAmt = BigDecimal.ZERO;
        for (DynamicObject repaySubEntry : repaySubEntrys) {
            Date exRepaymentDate = repaySubEntry.getDate("exrepaymentdate");
            BigDecimal exdrawamount = repaySubEntry.getBigDecimal("exdrawamount");
            if (exRepaymentDate == null) {
                this.addErrorMessage(dataEntity, String.format(cfmBizResource.getInbExrepaymentdateNotnull(),
                        loanEntry.getInt("seq"), repaySubEntry.getInt("seq")));
            }
            // A zero amount on a schedule row is reported, since every row must carry principal.
            if (exdrawamount.compareTo(BigDecimal.ZERO) == 0) {
                // 还款方式为等额本息时不校验
                if (!RepaymentWayEnum.debx.getValue().equals(repaymentWay)) {
                    this.addErrorMessage(dataEntity, String.format(cfmBizResource.getInbExdrawamountNotnull(),
                            loanEntry.getInt("seq"), repaySubEntry.getInt("seq")));
                }
            }
            // 还款日期在提款日之后到到期日之前
            if (loadDate != null && expireDate != null && exRepaymentDate != null) {
                if (DateUtils.getDiffDays(loadDate, exRepaymentDate) <= 1
                        || DateUtils.getDiffDays(expireDate, exRepaymentDate) > 1) {
                    this.addErrorMessage(dataEntity, String.format(cfmBizResource.getInbExrepaymentdateCheck(),
                            loanEntry.getInt("seq"), repaySubEntry.getInt("seq"),
                            DateUtils.formatString(loadDate, "yyyy-MM-dd"),
                            DateUtils.formatString(expireDate, "yyyy-MM-dd")));
                }
            }
            // Each row's date must lie more than one getDiffDays step after the previous row's
            // date, so rows must be entered in rising date order.
            if (compareDate != null && exRepaymentDate != null) {
                if (DateUtils.getDiffDays(compareDate, exRepaymentDate) <= 1) {
                    this.addErrorMessage(dataEntity, String.format(cfmBizResource.getInbExrepaymentdateMax(),
                            loanEntry.getInt("seq"), repaySubEntry.getInt("seq"),
                            DateUtils.formatString(compareDate, "yyyy-MM-dd")));
                }
            }
            // Holds this row's date for the next row. A row without a date sets it to null, which
            // skips the ordering check for the row after it.
            compareDate = exRepaymentDate;
            repayTotalAmt = repayTotalAmt.add(exdrawamount);
        }
        BigDecimal drawamount = loanEntry.getBigDecimal("drawamount");
        // The schedule must add up exactly to the drawn amount. compareTo ignores scale, so 100.00
        // matches 100. Rows totalling 60 + 30 against a draw of 100 are rejected.
        if (repayTotalAmt.compareTo(drawamount) != 0) {
            // 还款方式为等额本息，不用校验
            if (!RepaymentWayEnum.debx.getValue().equals(repaymentWay)) {
                this.addErrorMessage(dataEntity,
                        String.format(cfmBizResource.getInbExdrawamountCheck(), loanEntry.getInt("seq")));
            }
        }
    }

}
