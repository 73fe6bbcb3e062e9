/*
 * Turns loan bills saved from an initialization page into audited, confirmed loan bills, taking
 * nearly every value from the string map of operation variables carried by LoanBillSaveParam. The
 * handler acts only when that param is flagged as by-init. doBeforeProcess rebuilds the fee rows.
 * doProcess fills header fields, rates, bond sub-entries, syndicate shares, repayment and interest
 * plans and guarantee usage. doBeforeCommit reloads each stored bill, updates its accrual dates
 * and pushes follow-up repayment, interest and accrual bills, then copies attachments and records
 * source links. All steps share the same variable map, and dealYkxBiz writes into it, so the call
 * order in doByInitOnBeforeCommit matters. Dates arrive as yyyyMMdd strings and amounts as decimal
 * strings.
 */
package kd.tmc.cfm.business.opservice.loanbill.save;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.tmc.cfm.common.bean.InterestPlanBean;
import kd.tmc.cfm.common.bean.RepayPlanBean;
import kd.tmc.cfm.common.bean.TieredRateBean;
import kd.tmc.cfm.common.enums.BizTypeEnum;
import kd.tmc.cfm.common.enums.ConfirmStatusEnum;
import kd.tmc.cfm.common.enums.DataSourceEnum;
import kd.tmc.cfm.common.enums.DrawTypeEnum;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.cfm.common.enums.LoanWBTypeEnum;
import kd.tmc.cfm.common.enums.RateAdjustStyleEnum;
import kd.tmc.cfm.common.enums.RepayStateEnum;
import kd.tmc.cfm.common.enums.SettleCenterStatusEnum;
import kd.tmc.cfm.common.enums.SlBankRoleEnum;
import kd.tmc.cfm.common.helper.BusinessHelper;
import kd.tmc.cfm.common.helper.CfmBillCommonHelper;
import kd.tmc.cfm.common.helper.LoanBillHelper;
import kd.tmc.cfm.common.helper.LoanWriteBackHelper;
import kd.tmc.cfm.common.resource.AbstractBizResource;
import kd.tmc.cfm.common.resource.BizResourceFactory;
import kd.tmc.fbp.business.opservice.common.chain.AbstractBusinessBatchHandler;
import kd.tmc.fbp.business.opservice.common.chain.BusinessHandleParam;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;
import kd.tmc.fbp.common.enums.InterestTypeEnum;
import kd.tmc.fbp.common.enums.InterestbillctgEnum;
import kd.tmc.fbp.common.enums.RateSignEnum;
import kd.tmc.fbp.common.helper.CodeRuleHelper;
import kd.tmc.fbp.common.helper.CreditLimitServiceHelper;
import kd.tmc.fbp.common.helper.GuaranteeUseHelper;
import kd.tmc.fbp.common.helper.MarketDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcAttachmentHelper;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.model.guaranteeuse.GuaranteeUseBean;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 初始化单据-保存
 */
public class LoanBillSaveByInitHandler extends AbstractBusinessBatchHandler {


    /**
     * Runs before doProcess, so the bill number copied into each fee row is the one the bill
     * carries at this point. doByInitOnProcess may still replace it with the page's loanbillno or
     * a generated number.
     */
    @Override
    public void doBeforeProcess(DynamicObject[] bizBills, BusinessHandleParam businessHandleParam) {
        dealInitLoanFeeEntry(bizBills, (LoanBillSaveParam) businessHandleParam.getInParam());
    }

    /**
     * The order matters. doByInitOnProcess must run first because dealInitGmSubEntry reads the
     * draw amount, bill number, dates, org and currency it sets. setRateEntry reads the start
     * interest date and start rate, and sees the tiered rate rows that the bond branch has just
     * rebuilt.
     */
    public void doProcess(DynamicObject[] bizBills, BusinessHandleParam param){
        //初始化单据保存
        doByInitOnProcess(bizBills, (LoanBillSaveParam) param.getInParam());
        // Guarantee usage is built and saved here, before commit, from the draw amount and dates
        // already on the bill.
        dealInitGmSubEntry(bizBills, (LoanBillSaveParam) param.getInParam());
        // Runs last so that a start-date rate row is added only when the tiered rates loaded above
        // lack one.
        setRateEntry(bizBills);
    }

    /**
     * Acts only on bond loan bills, which it detects from the type name of the first bill, so the
     * batch is expected to hold a single bill type. For fixed-interest bills, it makes sure
     * rate_entry_t has a row effective on the start interest date and carrying the start loan
     * rate.
     */
    private void setRateEntry(DynamicObject[] bizBills) {
        if(!EmptyUtil.isEmpty(bizBills) && "cfm_loanbill_bond".equals(bizBills[0].getDynamicObjectType().getName())){
            for (DynamicObject bizBill : bizBills) {
                if(InterestTypeEnum.isFixed(bizBill.getString("interesttype"))){
                    DynamicObjectCollection rateEntry = bizBill.getDynamicObjectCollection("rate_entry_t");
                    Date startIntDate = bizBill.getDate("startintdate");
                    BigDecimal startLoanRate = bizBill.getBigDecimal("startloanrate");

                    if(EmptyUtil.isAnyoneEmpty(startIntDate, startLoanRate)){
                        continue;
                    }

                    // Both dates are truncated before comparison, so rows count as matching by
                    // calendar day even when their time parts differ.
                    long entryCount = rateEntry.stream().filter(e -> DateUtils.truncateDate(startIntDate)
                            .equals(DateUtils.truncateDate(e.getDate("rate_effectivedate")))).count();

                    // Adding a row only when no row matches keeps repeated saves from stacking
                    // duplicate start-date rates. The bill's creator and create time are stamped
                    // as the modifier of the new row.
                    if(entryCount == 0){
                        DynamicObject entry = rateEntry.addNew();
                        entry.set("rate_effectivedate", startIntDate);
                        entry.set("rate_determinedate", startIntDate);
                        entry.set("rate_year", startLoanRate);
                        entry.set("rate_source", "0");
                        entry.set("rate_moduser", bizBill.get("creator"));
                        entry.set("rate_modtime", bizBill.get("createtime"));
                    }
                }
            }
        }
    }

    /**
     * Used for bank syndicated loans when the page sends bankroleentry, a JSON object that maps
     * bank ids to share amounts. It overwrites e_shareamount on every syndicate row. A bank
     * missing from the map gets a null share.
     */
    private void setBankLoans(DynamicObject loanBill, LoanBillSaveParam saveParam){
        String bankLoanStr = saveParam.getOperationVariable().get("bankroleentry");
        String loanType = loanBill.getString("loantype");
        if(LoanTypeEnum.isBanksLoan(loanType) && !EmptyUtil.isEmpty(bankLoanStr)) {
            // JSON object keys are strings, which is why the bank id below is read with getString
            // before the lookup.
            Map<Object, BigDecimal> bankLoanMap = SerializationUtils.fromJsonString(bankLoanStr, Map.class);
            DynamicObjectCollection bankLoanEntry = loanBill.getDynamicObjectCollection("banksyndicate_entry");
            for (DynamicObject bankLoan : bankLoanEntry) {
                String bankId = bankLoan.getString("e_bank.id");
                BigDecimal shareAmount = bankLoanMap.get(bankId);
                bankLoan.set("e_shareamount", shareAmount);
            }
        }
    }

    /**
     * Everything that creates other bills or writes relations runs here, after the loan bills
     * themselves have been processed.
     */
    @Override
    public void doBeforeCommit(DynamicObject[] bizBills, BusinessHandleParam param){
        //扩展动作
        doByInitOnBeforeCommit(bizBills, (LoanBillSaveParam) param.getInParam());
    }

    /**
     * The handler chain skips this handler for every save that did not come from the
     * initialization page.
     */
    @Override
    public boolean doFilter(DynamicObject[] loanBills, BusinessHandleParam businessHandleParam) {
        return ((LoanBillSaveParam) businessHandleParam.getInParam()).isByInit();
    }

    /**
     * Copies fee rows that the page serialized from the init bill's loanentry.loan_feedetail
     * sub-entry into each loan bill's feedetail. Each source field with the l prefix maps to the
     * same name without it. Does nothing when no serialized string is sent.
     */
    private void dealInitLoanFeeEntry(DynamicObject[] loanBills, LoanBillSaveParam saveParam) {
        Map<String, String> operationVariable = saveParam.getOperationVariable();
        String loanFeeEntrySeriStr = operationVariable.get("loanFeeEntrySeriStr");
        if (EmptyUtil.isEmpty(loanFeeEntrySeriStr)) {
            return;
        }
        // This row type must match the nested init-bill schema that produced the string, or
        // deserialization will not map the fields.
        DynamicObjectType feeEnrtyType = ((DynamicCollectionProperty) ((DynamicCollectionProperty) EntityMetadataCache.getDataEntityType("cfm_initbill")
            .getProperty("loanentry")).getDynamicCollectionItemPropertyType()
            .getProperty("loan_feedetail")).getDynamicCollectionItemPropertyType();

        for (DynamicObject loanBill : loanBills) {
            // Deserialized inside the loop, so each bill gets its own row objects and never shares
            // them with another bill.
            Object[] loanFeeEntry = DynamicObjectSerializeUtil.deserialize(loanFeeEntrySeriStr, feeEnrtyType);
            DynamicObjectCollection feeDetails = loanBill.getDynamicObjectCollection("feedetail");
            // Existing fee rows are cleared first, so a second save replaces the fees instead of
            // appending copies. seq then restarts at 1.
            feeDetails.clear();
            int seq = 1;
            for (Object initLBObj : loanFeeEntry) {
                DynamicObject feeDetail = feeDetails.addNew();
                feeDetail.set("seq", seq++);
                DynamicObject initLB = (DynamicObject)initLBObj;
                feeDetail.set("loanbillno", loanBill.getString("billno"));
                feeDetail.set("feescheme", initLB.get("lfeescheme"));
                feeDetail.set("feetype", initLB.get("lfeetype"));
                feeDetail.set("feepaydate", initLB.get("lfeepaydate"));
                feeDetail.set("feecurrency", initLB.get("lfeecurrency"));
                feeDetail.set("feeamt", initLB.get("lfeeamt"));
                feeDetail.set("feerate", initLB.get("lfeerate"));
                feeDetail.set("feesettletype", initLB.get("lfeesettletype"));
                feeDetail.set("feeacctbank", initLB.get("lfeeacctbank"));
                feeDetail.set("feeoppunittype", initLB.get("lfeeoppunittype"));
                feeDetail.set("feeoppunit", initLB.get("lfeeoppunit"));
                feeDetail.set("feeoppunittext", initLB.get("lfeeoppunittext"));
                feeDetail.set("feeoppacctbank", initLB.get("lfeeoppacctbank"));
                feeDetail.set("feeoppbebank", initLB.get("lfeeoppbebank"));
                // Every copied row gets this same feeissettle value, whatever the source row held.
                feeDetail.set("feeissettle", "1");
                feeDetail.set("feesource", initLB.get("lfeesource"));
                feeDetail.set("feeremark", initLB.get("lfeeremark"));
                feeDetail.set("excrate", initLB.get("lexcrate"));
                // The source sharetype is read as a string into freesharetype, the only field here
                // that is not copied as a raw object.
                feeDetail.set("freesharetype", initLB.getString("sharetype"));
            }
        }
    }

    /**
     * Fills each bill's header from the variable map. Every bill in the batch receives the same
     * values, and each is stamped audited by the current user at the current time. It also derives
     * the outstanding principal as draw minus repaid, for example 1000 minus 300 gives 700. It
     * sets the bill number, credit limit, rate fields, bond data, reference rate, repayment plans
     * and interest plans, and finally the syndicate shares sent by the page.
     */
    private void doByInitOnProcess(DynamicObject[] dataEntities, LoanBillSaveParam saveParam){
        Map<String, String> operationVariable = saveParam.getOperationVariable();
        for (DynamicObject loan : dataEntities) {
            //数据来源，由保存页面传入
            String dataSource = operationVariable.get("datasource");
            // The data source decides the settle status here, and getLoanEntityName later uses it
            // to pick the entity used for numbering, reloading and follow-up operations.
            loan.set("datasource", dataSource);
            if (DataSourceEnum.IFM.getValue().equals(dataSource)) {
                loan.set("settlestatus", SettleCenterStatusEnum.ACCEPT.getValue());
            }
            // This resource is used only for the error message raised when bill numbering returns
            // nothing.
            AbstractBizResource bizResource = new BizResourceFactory().getBizResource(dataSource);
            loan.set("billstatus", BillStatusEnum.AUDIT.getValue());
            loan.set("auditor", RequestContext.get().getUserId());
            loan.set("auditdate", DateUtils.getCurrentTime());

            // 判断初始化单据是否存在
            String loanId = operationVariable.get("loanbillid");
            // An id passed from the page makes the save update the existing loan bill. An empty
            // value and "0" both leave the id untouched.
            if (!EmptyUtil.isEmpty(loanId) && !"0".equals(loanId)){
                loan.set("id", Long.valueOf(loanId));
            }
            //借款金额
            BigDecimal drawamount = getBigDecimalPro(operationVariable, "drawamount");
            // getBigDecimalPro has no default, so drawamount must be present and numeric or this
            // line throws.
            loan.set("drawamount", drawamount);
            // The conversion rate is fixed at one, so the converted amount always equals the draw
            // amount.
            loan.set("convertrate", BigDecimal.ONE);
            // The draw amount must be on the bill before setEntryShareAmount, which reads it back
            // to compute the syndicate ratio.
            loan.set("convertdrawamt", drawamount);
            //按比例设置银团分行分摊金额
            setEntryShareAmount(loan);
            //借款日期
            loan.set("bizdate", getDatePro(operationVariable, "loaddate"));
            //计息日期
            loan.set("startintdate", getDatePro(operationVariable, "startinstdate"));
            //收款日期
            loan.set("receivedate", getDatePro(operationVariable, "receivedate"));
            //借款到期日
            loan.set("expiredate", getDatePro(operationVariable, "expiredate"));
            //借款期限
            loan.set("term", operationVariable.get("loanterm"));
            //融资账户
            loan.set("accountbank", BusinessDataServiceHelper.loadSingle(Long.valueOf(operationVariable.get("loadacctbank")), "bd_accountbanks", "id"));
            //已还本金金额
            BigDecimal repayAmount = getBigDecimalPro(operationVariable, "repayamount");
            // The same repaid amount feeds the outstanding-principal figure below. setCreditLimit
            // then decides from this bill field whether to confirm the limit usage.
            loan.set("repayamount", repayAmount);
            //已还利息金额
            loan.set("payinterestamount", getBigDecimalPro(operationVariable, "payinterestamount"));
            //上期计息日
            loan.set("endpreinstdate", getDatePro(operationVariable, "endpreinstdate"));
            //初始化上期计息日
            loan.set("initendpreinstdate", getDatePro(operationVariable, "endpreinstdate"));
            //展期到期日
            loan.set("renewalexpiredate", getDatePro(operationVariable, "loanexpiredate"));
            //汇率调整日
            loan.set("exrateadjustdate", getDatePro(operationVariable, "extrateajustdate"));
            //逾期天数
            loan.set("overduedate", 0);
            //是否初始化
            loan.set("isinit", "1");
            //确认状态
            loan.set("confirmstatus", ConfirmStatusEnum.YETCONFIRM.getValue());
            //提款状态
            loan.set("drawtype", DrawTypeEnum.DRAWED.getValue());
            //计息方式
            loan.set("intcalmethod", operationVariable.get("loanintcalmethod"));
            //计息基础
            loan.set("basis", operationVariable.get("loan_basis"));
            //还款方式
            loan.set("repaymentway", operationVariable.get("loan_repaymentway"));
            //结息方式
            loan.set("settleintmode", operationVariable.get("loan_settleintmode"));
            // 还款计划
            String stagePlan = operationVariable.get("loan_stageplan");
            // A missing plan id becomes 0, and loading is skipped for 0, so the bill keeps any
            // stage plan it already had.
            Long stagePlanId = EmptyUtil.isNoEmpty(stagePlan) ? Long.parseLong(stagePlan) : 0L;
            if (EmptyUtil.isNoEmpty(stagePlanId)){
                loan.set("stageplan", BusinessDataServiceHelper.loadSingle(stagePlanId,"cfm_repayagingcheme", "id"));
            }
            //结息方案
            String interestSettledPlan = operationVariable.get("loan_interestsettledplan");
            // Follows the same 0-means-absent rule as the stage plan above.
            Long interestPlanId = EmptyUtil.isNoEmpty(interestSettledPlan) ? Long.parseLong(interestSettledPlan) : 0L;
            if (EmptyUtil.isNoEmpty(interestPlanId)){
                loan.set("interestsettledplan", BusinessDataServiceHelper.loadSingle(interestPlanId,"cfm_inscheme", "id"));
            }
            //是否统借统贷
            boolean isUnify = Boolean.parseBoolean(operationVariable.get("isunifyloanreturn"));
            // A single page flag drives both the unified-loan return field and the unified-credit
            // field.
            loan.set("isunifyloanreturn", isUnify);
            loan.set("isunifycredit", isUnify);

            //未还款金额
            loan.set("notrepayamount", drawamount.subtract(repayAmount));
            // Bill number precedence: the page's loanbillno wins, an existing number is kept, and
            // otherwise a number is generated by the code rule for the entity chosen from the data
            // source.
            String loanNo = operationVariable.get("loanbillno");
            if (!EmptyUtil.isEmpty(loanNo)){
                loan.set("billno", loanNo);
            } else if (StringUtils.isEmpty(loan.getString("billno"))){
                String entityName = loan.getDynamicObjectType().getName();
                // The main-org field name comes from the metadata of the bill's own type. The bill
                // must already hold that org, because its primary key seeds the code rule.
                String mainOrgField = MetadataServiceHelper.getDataEntityType(entityName).getMainOrg();
                String codeNumber = CodeRuleHelper.generateNumber(getLoanEntityName(loan), loan,
                    loan.getDynamicObject(mainOrgField).getPkValue().toString(), "");
                if (StringUtils.isEmpty(codeNumber)) {
                    // Failing to obtain a number aborts the whole save with a business exception.
                    throw new KDBizException(bizResource.getInbEndinitNolbill());
                }
                loan.set("billno", codeNumber);
            }
            //同步额度
            setCreditLimit(loan, operationVariable);

            //浮动利率
            if (InterestTypeEnum.FLOAT.getValue().equals(loan.getString("interesttype"))){

                //利率调整方式
                loan.set("rateadjuststyle", operationVariable.get("loanrateadjuststyle"));
                //利差正负号
                loan.set("ratesign", operationVariable.get("loanratesign"));
                //利差点数
                loan.set("ratefloatpoint", getBigDecimalPro(operationVariable, "loanratefloatpoint"));
                //利率下限（添加兼容老单据相关功能）
                loan.set("floorrate", operationVariable.containsKey("loanfloorrate")
                    ? getBigDecimalPro(operationVariable, "loanfloorrate") : BigDecimal.ZERO);
                //周期调整
                if (RateAdjustStyleEnum.CYCLE.getValue().equals(loan.getString("rateadjuststyle"))){
                    //下次利率调整日
                    loan.set("rateadjustdate", getDatePro(operationVariable, "loanrateadjustdate"));
                    //调整周期类型
                    loan.set("rateadjustcycletype", operationVariable.get("loanrateadjusttype"));
                    //调整周期
                    loan.set("rateadjustcycle", operationVariable.get("loanrateadjustcycle"));
                }
                //起始利率
                loan.set("startloanrate", getStartLoanRate(loan));
            } else {
                //年化利率
                loan.set("loanrate", getBigDecimalPro(operationVariable, "loanrate"));
                // For non-float bills, the start rate is simply the page's annual rate. For float
                // bills, the branch above derives it through getStartLoanRate.
                loan.set("startloanrate", getBigDecimalPro(operationVariable, "loanrate"));
            }

            //债券
            if ("true".equals(operationVariable.get("bondbyInit"))) {
                // The bond branch runs only when the page sends bondbyInit as "true". It
                // overwrites interesttype from loan_interesttype after the rate branch above has
                // already used the bill's earlier value, which is why the float settings are set
                // again inside this branch.
                dealInitUnderWriterEntryInfo(operationVariable, loan);
                //投资人分录
                dealInitInvestorEntryInfo(operationVariable, loan);
                //合同编号
                loan.set("contractno", operationVariable.get("loan_contractno"));
                //合同名称
                loan.set("contractname", operationVariable.get("loan_contractname"));
                //债券简称
                loan.set("shortname", operationVariable.get("loan_shortname"));
                //发行价值(元)
                loan.set("publishprice", getBigDecimalPro(operationVariable, "publishprice"));
                //票面总额(元)
                loan.set("ticketamt", getBigDecimalPro(operationVariable, "ticketamt"));
                //利率类型
                loan.set("interesttype", operationVariable.get("loan_interesttype"));
                //偿还方式
                loan.set("repaymentway", operationVariable.get("loan_repaymentway"));
                // 债券评级机构
                Long ratingAgencyId = Long.valueOf(operationVariable.get("loan_ratingagency"));
                // Long.valueOf needs the key present and numeric. A value of 0 is treated as no
                // rating agency.
                if (EmptyUtil.isNoEmpty(ratingAgencyId)){
                    loan.set("ratingagency", BusinessDataServiceHelper.loadSingle(ratingAgencyId,"tbd_ratingagency", "id"));
                }
                // 债券信用等级
                loan.set("ratingscale", operationVariable.get("loan_ratingscale"));
                // 主体评级
                loan.set("debtratingscale", operationVariable.get("loan_debtratingscale"));
                // 债券托管机构
                Long custodianFinorgId = Long.valueOf(operationVariable.get("loan_custodianfinorg"));
                // Follows the same parse-then-skip-on-0 rule as the rating agency.
                if (EmptyUtil.isNoEmpty(custodianFinorgId)){
                    loan.set("custodianfinorg", BusinessDataServiceHelper.loadSingle(custodianFinorgId,"bd_finorginfo", "id"));
                }
                // 借款用途
                Long loanUseId = Long.valueOf(operationVariable.get("loan_use"));
                // Follows the same parse-then-skip-on-0 rule for the fund-flow item used as the
                // loan purpose.
                if (EmptyUtil.isNoEmpty(loanUseId)){
                    loan.set("loanuse", BusinessDataServiceHelper.loadSingle(loanUseId,"cas_fundflowitem", "id"));
                }
                //承销方式
                loan.set("underwritemethod", operationVariable.get("loan_underwritemethod"));
                String bondLimit = operationVariable.get("occupybondlimit");
                // The string is parsed only to test for emptiness. The bond limit is then loaded
                // using the original string id.
                if (!EmptyUtil.isEmpty(Long.valueOf(bondLimit))){
                    loan.set("occupybondlimit",BusinessDataServiceHelper.loadSingle(bondLimit, "bdim_bond_limit", "id"));
                }
                //浮动利率
                if (InterestTypeEnum.FLOAT.getValue().equals(loan.getString("interesttype"))){
                    //利率调整方式
                    loan.set("rateadjuststyle", operationVariable.get("loanrateadjuststyle"));
                    //利差正负号
                    loan.set("ratesign", operationVariable.get("loanratesign"));
                    //利差点数
                    loan.set("ratefloatpoint", getBigDecimalPro(operationVariable, "loanratefloatpoint"));
                    //周期调整
                    if (RateAdjustStyleEnum.CYCLE.getValue().equals(loan.getString("rateadjuststyle"))){
                        //下次利率调整日
                        loan.set("rateadjustdate", getDatePro(operationVariable, "loanrateadjustdate"));
                        //调整周期类型
                        loan.set("rateadjustcycletype", operationVariable.get("loanrateadjusttype"));
                        //调整周期
                        loan.set("rateadjustcycle", operationVariable.get("loanrateadjustcycle"));
                    }
                }

                //赎回条件
                loan.set("recamtcond_s", operationVariable.get("recamtcond_s"));
                // Both redemption condition fields are copied as plain strings with no parsing.
                loan.set("recamtcond_b", operationVariable.get("recamtcond_b"));
                //加息、赎回条款
                loan.set("adjustcond_t", operationVariable.get("adjustcond_t"));

                // Tiered rates replace rate_entry_t entirely. They are sorted by effective date,
                // so the rows end up in ascending effective order whatever order the page sent.
                String tieredRateStr = operationVariable.get("tieredrate");
                if(EmptyUtil.isNoEmpty(tieredRateStr)){
                    List<TieredRateBean> tieredRateList = SerializationUtils.fromJsonStringToList(tieredRateStr, TieredRateBean.class);
                    tieredRateList.sort(Comparator.comparing(TieredRateBean::getEffectiveDate));
                    DynamicObjectCollection tieredRateEntry = loan.getDynamicObjectCollection("rate_entry_t");
                    tieredRateEntry.clear();
                    for (TieredRateBean tieredRateRow : tieredRateList) {
                        DynamicObject addNew = tieredRateEntry.addNew();
                        addNew.set("rate_effectivedate", tieredRateRow.getEffectiveDate());
                        addNew.set("rate_determinedate", tieredRateRow.getDetermineDate());
                        addNew.set("rate_year", tieredRateRow.getYearRate());
                        addNew.set("rate_source", tieredRateRow.getDatasource());
                        addNew.set("rate_remarks", tieredRateRow.getRemarks());
                        addNew.set("rate_moduser", tieredRateRow.getModUser());
                        addNew.set("rate_modtime", tieredRateRow.getModTime());
                    }
                }

            }
            //基准利率/参考利率
            if (InterestTypeEnum.FLOAT.getValue().equals(loan.getString("interesttype")) ) {
                // Runs after the interest type is final, including a bond override.
                // getStartLoanRate above therefore read the reference rate the bill held before
                // this line. A value of 0 leaves the field unchanged.
                Long referenceRateId = Long.valueOf(operationVariable.get("loan_referencerate"));
                if (EmptyUtil.isNoEmpty(referenceRateId)) {
                    // Loaded through the cache variant, with only the id field requested.
                    loan.set("referencerate", BusinessDataServiceHelper.loadSingleFromCache(referenceRateId, "tbd_referrate", "id"));
                }
            }


            // Repayment plans are appended to repayplan_entry without clearing it first. Each
            // row's not-repaid amount starts equal to its planned amount, and the current user and
            // time are stamped as modifier.
            String plansJson = operationVariable.get("repaysubentry");
            //处理还款计划
            if (EmptyUtil.isNoEmpty(plansJson)) {
                List<RepayPlanBean> planList = SerializationUtils.fromJsonStringToList(plansJson, RepayPlanBean.class);
                DynamicObjectCollection plans = loan.getDynamicObjectCollection("repayplan_entry");
                for (RepayPlanBean plan : planList) {
                    DynamicObject p = plans.addNew();
                    p.set("exrepaymentdate", plan.getExrepaymentdate());
                    p.set("exdrawamount", plan.getExdrawamount());
                    // The outstanding amount is seeded from the planned amount rather than taken
                    // from the page.
                    p.set("enotrepayamount", plan.getExdrawamount());
                    p.set("repaystate", plan.getRepayState());
                    p.set("repaymentdesc", plan.getRepaymentdesc());
                    p.set("repaymentmodifier", RequestContext.get().getUserId());
                    p.set("repaymentmodifytime", DateUtils.getCurrentTime());
                }
            }

            //处理付息计划
            List<InterestPlanBean> interestPlanBeanList = getInterestPlanList(operationVariable);
            // Interest rows are also appended, and interestseq follows list order starting at 1.
            // For example, the third plan in the JSON becomes sequence 3.
            DynamicObjectCollection instEntry = loan.getDynamicObjectCollection("interest_entry");
            for (int i = 0; i < interestPlanBeanList.size(); i++) {
                InterestPlanBean interestPlanBean = interestPlanBeanList.get(i);
                DynamicObject addNew = instEntry.addNew();
                addNew.set("intway", interestPlanBean.getInstCtg());
                addNew.set("interestseq", i + 1);
                addNew.set("intstartdate", interestPlanBean.getInstStartDate());
                addNew.set("intenddate", interestPlanBean.getInstEndDate());
                addNew.set("intstate", interestPlanBean.getInstState());
                addNew.set("interesdate", interestPlanBean.getInstDate());
                addNew.set("interestcalamount", interestPlanBean.getInstAmount());
                addNew.set("instdescription", interestPlanBean.getInstDesc());
            }
            // Runs last so that explicit bank shares from the page override the proportional
            // shares computed by setEntryShareAmount.
            setBankLoans(loan, saveParam);
        }
    }

    // 处理承销方分录
    private void dealInitUnderWriterEntryInfo(Map<String, String> operationVariable, DynamicObject loanBill){

        // Rebuilds underwriter_entry from rows serialized against the bond init bill's
        // loanentry.underwriter_entry type. It clears existing rows and numbers seq from 1. With
        // no string it returns and leaves the rows untouched.
        String loanUnderWriterEntrySeriStr = operationVariable.get("loanUnderWriterEntrySeriStr");
        if (EmptyUtil.isEmpty(loanUnderWriterEntrySeriStr)) {
            return;
        }

        // The type path must match the bond init bill schema, not the plain init bill used for
        // fees and guarantees.
        DynamicObjectType underWriterEnrtyType = ((DynamicCollectionProperty) ((DynamicCollectionProperty) EntityMetadataCache.getDataEntityType("cfm_initbill_bond").getProperty("loanentry")).getDynamicCollectionItemPropertyType()
            .getProperty("underwriter_entry")).getDynamicCollectionItemPropertyType();

        Object[] underWriterInitEnrtys = DynamicObjectSerializeUtil.deserialize(loanUnderWriterEntrySeriStr, underWriterEnrtyType);
        DynamicObjectCollection underWriterEnrtys = loanBill.getDynamicObjectCollection("underwriter_entry");
        underWriterEnrtys.clear();

        int seq = 1;
        for (Object initUWEntryObj : underWriterInitEnrtys) {
            DynamicObject underWriterEnrty = underWriterEnrtys.addNew();
            underWriterEnrty.set("seq", seq++);
            DynamicObject initUWEntry = (DynamicObject)initUWEntryObj;
            underWriterEnrty.set("e_underwritertype", initUWEntry.get("e_underwritertype"));
            underWriterEnrty.set("e_isbookrunner", initUWEntry.get("e_isbookrunner"));
            underWriterEnrty.set("e_underwriter", initUWEntry.get("e_underwriter"));
            underWriterEnrty.set("e_underwriteratio", initUWEntry.get("e_underwriteratio"));
            underWriterEnrty.set("e_underwriteamount", initUWEntry.get("e_underwriteamount"));
        }
    }

    // 处理投资人分录
    protected void dealInitInvestorEntryInfo(Map<String, String> operationVariable, DynamicObject loanBill) {
        // Rebuilds investor_entry the same way as the underwriters. It keeps a sent investor row
        // id so existing rows are updated, and maps the e_vr credit fields onto the e_credit
        // fields. Afterwards it splits the repaid principal across investors.
        String loaninvestorEntrySeriStr = operationVariable.get("loaninvestorEntrySeriStr");
        if (EmptyUtil.isEmpty(loaninvestorEntrySeriStr)) {
            return;
        }
        DynamicObjectType investorEnrtyType = ((DynamicCollectionProperty) ((DynamicCollectionProperty) EntityMetadataCache.getDataEntityType("cfm_initbill_bond").getProperty("loanentry")).getDynamicCollectionItemPropertyType()
            .getProperty("investor_entry")).getDynamicCollectionItemPropertyType();

        Object[] investorInitEnrtys = DynamicObjectSerializeUtil.deserialize(loaninvestorEntrySeriStr, investorEnrtyType);
        DynamicObjectCollection investorEnrtys = loanBill.getDynamicObjectCollection("investor_entry");
        investorEnrtys.clear();

        int seq = 1;
        for (Object investorInitEnrty : investorInitEnrtys) {
            DynamicObject investorEnrty = investorEnrtys.addNew();
            investorEnrty.set("seq", seq++);
            DynamicObject initinvestorEntry = (DynamicObject)investorInitEnrty;
            // A zero or empty id leaves the new row with its own generated id.
            Long investorEntryId = initinvestorEntry.getLong("e_investorentryid");
            if (EmptyUtil.isNoEmpty(investorEntryId)) {
                investorEnrty.set("id", investorEntryId);
            }
            investorEnrty.set("e_investortype", initinvestorEntry.get("e_investortype"));
            investorEnrty.set("e_investorname", initinvestorEntry.get("e_investorname"));
            investorEnrty.set("e_investamount", initinvestorEntry.get("e_investamount"));
            investorEnrty.set("e_investorid", initinvestorEntry.get("e_investorid"));
            // Each source credit field carries the vr infix that the target field drops.
            investorEnrty.set("e_creditlimit", initinvestorEntry.get("e_vrcreditlimit"));
            investorEnrty.set("e_creditcurrency", initinvestorEntry.get("e_vrcreditcurrency"));
            investorEnrty.set("e_creditamt", initinvestorEntry.get("e_vrcreditamt"));

            investorEnrty.set("e_isselfsubscribe", initinvestorEntry.get("e_isselfsubscribe"));
            investorEnrty.set("e_buybackedamt", initinvestorEntry.get("e_buybackedamt"));
            investorEnrty.set("describe", initinvestorEntry.get("describe"));
            investorEnrty.set("e_avalinvestamt", initinvestorEntry.get("e_avalinvestamt"));
        }
        // Relies on drawamount having been set earlier in doByInitOnProcess, because the split
        // compares it with the investment total.
        this.setInvestRepayAmt(investorEnrtys, operationVariable, loanBill);
    }

    /**
     * Allocates the page's repaid principal to investors in proportion to their invested amounts,
     * rounded to the currency precision. Each investor's available amount is then invested minus
     * repaid minus bought back. Example with precision 2: repaid 100 across three investors of 1
     * each, with draw amount 3, gives 33.33, 33.33 and then 33.34 for the last row.
     */
    private void setInvestRepayAmt(DynamicObjectCollection investorEnrtys, Map<String, String> operationVariable, DynamicObject loanBill){
        if(EmptyUtil.isEmpty(investorEnrtys)){
            return;
        }
        BigDecimal drawAmt = loanBill.getBigDecimal("drawamount");
        //获取币别精度
        DynamicObject currencyDO = loanBill.getDynamicObject("currency");
        //默认保留两位小数
        int amtPrecision = currencyDO !=null && currencyDO.getDynamicObjectType().getProperties().containsKey("amtprecision")? currencyDO.getInt("amtprecision"):2;
        // The repaid amount is read from the variable map, not from the bill, and it must be
        // present and numeric.
        BigDecimal repayAmount = getBigDecimalPro(operationVariable, "repayamount");
        BigDecimal investSumAmt = investorEnrtys.stream().map(o -> o.getBigDecimal("e_investamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
        //都是0，不处理
        if(investSumAmt.compareTo(BigDecimal.ZERO) == 0){
            return;
        }

        // The remainder rule below applies only when the investors together cover exactly the draw
        // amount.
        boolean isAllInverstAmt = drawAmt.compareTo(investSumAmt) == 0;
        BigDecimal notLastRowSumAmt = BigDecimal.ZERO;
        int lastIndex = investorEnrtys.size() - 1;

        for(int i = 0; i< investorEnrtys.size(); i++){
            DynamicObject investorEnrty = (DynamicObject) investorEnrtys.get(i);
            BigDecimal investAmt = investorEnrty.getBigDecimal("e_investamount");
            BigDecimal buybackedAmt = investorEnrty.getBigDecimal("e_buybackedamt");
            // The last row takes repaid minus the sum already allocated, so the allocations add up
            // exactly to the repaid amount despite rounding. This applies only with more than one
            // row.
            if(isAllInverstAmt && i == lastIndex && investorEnrtys.size() > 1){
                //最后一行取差额
                // 剩余金额 = 总金额 - 已还本金 - 已回购本金
                investorEnrty.set("e_yetrepayamt", repayAmount.subtract(notLastRowSumAmt));
                investorEnrty.set("e_avalinvestamt", investAmt
                    .subtract(repayAmount.subtract(notLastRowSumAmt)).subtract(buybackedAmt));
            } else {
                // Example: repaid 100, this investor 1, total 3 gives 100 times 1 divided by 3,
                // which is 33.33 at precision 2 with HALF_UP rounding.
                BigDecimal repayAmt = repayAmount.multiply(investAmt).divide(investSumAmt, amtPrecision, RoundingMode.HALF_UP);
                investorEnrty.set("e_yetrepayamt", repayAmt);
                // 剩余金额 = 总金额 - 已还本金 - 已回购本金
                investorEnrty.set("e_avalinvestamt", investAmt.subtract(repayAmt).subtract(buybackedAmt));
                // Only rows allocated by ratio are summed here. The last row uses this sum to take
                // the difference.
                notLastRowSumAmt = notLastRowSumAmt.add(repayAmt);
            }
        }
    }

    /**
     * Links the credit limit named by the page. An empty value or "0" means no limit. The limit's
     * currency is copied onto the bill. The usage is confirmed against the bill's biz date only
     * while the bill's repaid amount is empty, so bizdate must already be set when this runs.
     */
    private void setCreditLimit(DynamicObject loan, Map<String, String> operationVariable){
        String creditlimit = operationVariable.get("creditlimit");
        if (!EmptyUtil.isEmpty(creditlimit) && !"0".equals(creditlimit)){
            // The limit is loaded by id and is expected to exist, because its currency is read
            // straight away.
            DynamicObject creditlimitDy = TmcDataServiceHelper.loadSingle(Long.valueOf(creditlimit), "cfm_creditlimit");
            loan.set("creditlimit", creditlimitDy);
            loan.set("creditlimitcurrency", creditlimitDy.getDynamicObject("currency"));
            //未还本金时确认额度占用
            if (EmptyUtil.isEmpty(loan.getBigDecimal("repayamount"))){
                CreditLimitServiceHelper.confirmCreditLimit(loan, null, false, loan.getDate("bizdate"));
            }
        }
    }

    /**
     * For syndicated loans, scales each bank's contract share by draw amount over contract amount.
     * It then pushes the rounding remainder onto the main bank when that bank has room, and
     * otherwise hands it to setScaleAmount. This requires a linked contract, a non-zero contract
     * amount, unique banks on the contract, and every loan row's bank present on the contract.
     */
    private void setEntryShareAmount(DynamicObject loan){
        DynamicObject srcBill = loan.getDynamicObject("loancontractbill");
        //银团借款
        if(BizTypeEnum.SL.getValue().equals(srcBill.get("loantype"))){
            // Reloads the contract with only the amount, currency and syndicate fields this
            // calculation needs.
            srcBill = BusinessDataServiceHelper.loadSingle(srcBill.getPkValue(), "cfm_loancontractbill",
                "amount,currency,banksyndicate_entry.e_bank,banksyndicate_entry.e_shareamount,banksyndicate_entry.e_bankrole,banksyndicate_entry.e_contractamount");
            BigDecimal amount = srcBill.getBigDecimal("amount");
            BigDecimal drawAmount = loan.getBigDecimal("drawamount");
            // Carried to 18 decimals so the ratio adds almost no error before each share is
            // rounded. For example, draw 500 on contract 1000 gives a ratio of 0.5.
            BigDecimal ratio = drawAmount.divide(amount, 18, RoundingMode.HALF_UP);
            DynamicObjectCollection loanBillEntrys = loan.getDynamicObjectCollection("banksyndicate_entry");
            Map<Long, DynamicObject> srcEntryMap = srcBill.getDynamicObjectCollection("banksyndicate_entry").stream()
                .collect(Collectors.toMap(entry -> entry.getDynamicObject("e_bank").getLong("id"), entry -> entry));
            // The rounding precision comes from the contract currency, not from the loan currency.
            int amtPrecision = srcBill.getDynamicObject("currency").getInt("amtprecision");
            //按比例处理分行金额
            for(DynamicObject loanBillEntryRow: loanBillEntrys){
                DynamicObject contractEntryRow = srcEntryMap.get(loanBillEntryRow.getDynamicObject("e_bank").getLong("id"));
                BigDecimal shareAmount = contractEntryRow.getBigDecimal("e_shareamount");
                // Example: a contract share of 333.33 times 0.5 is 166.665, which rounds to 166.67
                // with HALF_UP.
                loanBillEntryRow.set("e_shareamount", ratio.multiply(shareAmount).setScale(amtPrecision, RoundingMode.HALF_UP));
            }
            // With contract shares of 333.33, 333.33 and 333.34 at ratio 0.5, the rounded shares
            // total 500.01, so the difference below is -0.01.
            BigDecimal totalShareAmount = loanBillEntrys.stream().map(o -> o.getBigDecimal("e_shareamount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            BigDecimal subAmount = drawAmount.subtract(totalShareAmount);
            // Nothing is adjusted when the rounded shares already total the draw amount.
            if(EmptyUtil.isEmpty(subAmount)){
                return;
            }
            // Only the first row whose role is main bank is considered for the remainder.
            List<DynamicObject> entryList = loanBillEntrys.stream().filter(o -> SlBankRoleEnum.isMb(o.getString("e_bankrole"))).collect(Collectors.toList());
            if(EmptyUtil.isNoEmpty(entryList)){
                DynamicObject mbEntry = entryList.get(0);
                BigDecimal shareAmount = mbEntry.getBigDecimal("e_contractamount");
                BigDecimal loanAmount = mbEntry.getBigDecimal("e_shareamount");
                // The main bank absorbs the remainder only when its contract amount minus its
                // current share exceeds it. In the example, 333.33 minus 166.67 is 166.66, which
                // is greater than -0.01, so the main bank becomes 166.66 and the remainder is
                // cleared.
                if(shareAmount.subtract(loanAmount).compareTo(subAmount) > 0){
                    mbEntry.set("e_shareamount", loanAmount.add(subAmount));
                    subAmount = BigDecimal.ZERO;
                }
            }
            //从分行开始依次分配
            setScaleAmount(loanBillEntrys, subAmount);
        }

    }

    /**
     * Called with whatever remainder the main bank did not take. It returns at once when that
     * remainder is empty, and main-bank rows are always skipped.
     */
    private void setScaleAmount(DynamicObjectCollection bankCateEntrys, BigDecimal subAmount){
        if(EmptyUtil.isEmpty(subAmount)){
            return;
        }
        for(DynamicObject bankCateEntry: bankCateEntrys){
            if(SlBankRoleEnum.isMb(bankCateEntry.getString("e_bankrole"))){
                continue;
            }
            BigDecimal shareAmount = bankCateEntry.getBigDecimal("e_shareamount");
            BigDecimal loanAmount = bankCateEntry.getBigDecimal("e_contractamount");
            BigDecimal eAmount = loanAmount.subtract(shareAmount);
            // A remainder of zero or less is placed entirely on the first non-main-bank row, and
            // the loop stops there.
            if(subAmount.compareTo(BigDecimal.ZERO) <= 0 || eAmount.compareTo(subAmount) >= 0){
                bankCateEntry.set("e_shareamount", shareAmount.add(subAmount));
                break;
            }
            subAmount = subAmount.subtract(eAmount);
            bankCateEntry.set("e_shareamount", shareAmount.add(eAmount));
        }
    }


    /**
     * Builds guarantee usage records from guarantee rows serialized against the init bill's
     * loanentry.gmsubentry type. Rows without a guarantee contract are skipped. The rest are
     * grouped per creditor type plus creditor id, and each row's guaranteed amount is the loan
     * amount times its ratio over 100. All records are saved in one call after every bill is
     * processed, and then confirmed.
     */
    private void dealInitGmSubEntry(DynamicObject[] dataEntities, LoanBillSaveParam saveParam) {
        Map<String, String> operationVariable = saveParam.getOperationVariable();
        String gmSubEntrySeriStr = operationVariable.get("gmSubEntrySeriStr");
        if(EmptyUtil.isEmpty(gmSubEntrySeriStr)){
            return;
        }
        // Collects records across all bills, so saving and confirming happen once for the whole
        // batch.
        List<GuaranteeUseBean> gUseList = new ArrayList<>(10);
        for (DynamicObject loanBill : dataEntities) {
            DynamicObjectType gumSubEntryType = ((DynamicCollectionProperty) ((DynamicCollectionProperty) EntityMetadataCache
                .getDataEntityType("cfm_initbill").getProperty("loanentry"))
                .getDynamicCollectionItemPropertyType().getProperty("gmsubentry")).getDynamicCollectionItemPropertyType();
            // Deserialized again for each bill, so every bill gets fresh row objects.
            Object[] loanFeeEntry = DynamicObjectSerializeUtil.deserialize(gmSubEntrySeriStr, gumSubEntryType);
            long initPkId = loanBill.getLong("id");
            // The source form id defaults to the bill's own entity name when the page does not
            // send gmSubEntryPageSaveOp.
            String formId = Optional.ofNullable(operationVariable.get("gmSubEntryPageSaveOp"))
                .orElseGet(() -> loanBill.getDataEntityType().getName());
            String billNo = loanBill.getString("billno");
            String cParty = loanBill.getString("textcreditor"); //交易对手
            //按债权人类型、债权人ID分组
            Map<String, List<DynamicObject>> sumGcMap = new TreeMap<>();
            for (Object initLBObj : loanFeeEntry) {
                DynamicObject initLB = (DynamicObject)initLBObj;
                //担保合同为空
                if (EmptyUtil.isEmpty(initLB.getDynamicObject("gcontract"))){
                    continue;
                }
                String creditorType = initLB.getString("gcreditortype");
                Long creditor = initLB.getLong("gcreditor");
                //以债权人类型、债权人ID分组,先加和 再计算
                List<DynamicObject> gcTemp = sumGcMap.get(creditorType+creditor);
                if (gcTemp == null) {
                    gcTemp = new ArrayList<>(loanFeeEntry.length);
                }
                gcTemp.add(initLB);
                sumGcMap.put(creditorType+creditor, gcTemp);
            }
            //借款本金
            BigDecimal bizAmount = loanBill.getBigDecimal("drawamount");
            // For syndicated loans this map can supply a per-creditor amount that replaces the
            // draw amount for a matching group key.
            Map<String, BigDecimal> bizAmountMap = GuaranteeUseHelper.getBankSyncMap(loanBill.getDataEntityType().getName(), loanBill);
            // Missing org values default to 0 for the id and an empty string for the name, so the
            // records are still built.
            Long debtOrg = Optional.ofNullable(loanBill.getDynamicObject("org")).map(r->r.getLong("id")).orElse(0L); //债务主体
            String debtOrgText = Optional.ofNullable(loanBill.getDynamicObject("org")).map(r->r.getString("name")).orElse("");
            //借款币别
            DynamicObject debtCurrency = loanBill.getDynamicObject("currency");
            // The currency id defaults to 0 when the bill has no currency. The rounding below then
            // falls back to 6 decimals.
            Long debtCurrencyId = Optional.ofNullable(debtCurrency).map(r->r.getLong("id")).orElse(0L);
            //借款日期 bizdate
            Date startDate = loanBill.getDate("bizdate");
            //到期日期 expiredate
            Date endDate = loanBill.getDate("expiredate");
            for(Map.Entry<String, List<DynamicObject>> entry: sumGcMap.entrySet()){
                List<DynamicObject> initLBList = entry.getValue();
                if(EmptyUtil.isEmpty(initLBList)){
                    continue;
                }
                //银团贷款取分摊金额
                bizAmount = bizAmountMap.containsKey(entry.getKey()) ? bizAmountMap.get(entry.getKey()) : loanBill.getBigDecimal("drawamount");
                // The remainder rule below applies only when a group's ratios total exactly 100.
                BigDecimal sumRatio = initLBList.stream().map(g -> g.getBigDecimal("gratio"))
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
                BigDecimal sumAmount = BigDecimal.ZERO;
                for(int i = 0; i < initLBList.size(); i++){
                    DynamicObject initLB = initLBList.get(i);
                    BigDecimal gAmount;
                    //仅在总比例100%时使用此逻辑
                    if (Constants.ONE_HUNDRED.compareTo(sumRatio) == 0 && i == initLBList.size() - 1) {
                        // Example: 1000 at ratios 33.33, 33.33 and 33.34 gives 333.30 and 333.30,
                        // then the last row takes 1000 minus 666.60, which is 333.40.
                        gAmount = bizAmount.subtract(sumAmount);
                    } else {
                        //担保(占用)金额 = 借款金额 * 占用比例 / 100
                        gAmount = bizAmount.multiply(initLB.getBigDecimal("gratio")).divide(Constants.ONE_HUNDRED,
                            EmptyUtil.isEmpty(debtCurrency) ? 6 : debtCurrency.getInt("amtprecision"), RoundingMode.HALF_UP);
                        // Only the rounded rows are summed, so the last row absorbs the whole
                        // rounding difference.
                        sumAmount = sumAmount.add(gAmount);
                    }

                    GuaranteeUseBean gUse = new GuaranteeUseBean();
                    gUse.setSrcBillId(initPkId);
                    gUse.setSrcBillType(formId);
                    gUse.setSrcBillNo(billNo);
                    gUse.setgContractId(initLB.getDynamicObject("gcontract").getLong("id"));
                    // The base amount recorded is the one used for this group's calculation.
                    gUse.setBizAmount(bizAmount);
                    gUse.setComment(initLB.getString("gcomment"));
                    gUse.setgAmount(gAmount);
                    gUse.setgRatio(initLB.getBigDecimal("gratio"));
                    gUse.setExchrate(initLB.getBigDecimal("gexchrate"));
                    //债务主体
                    gUse.setDebtOrgId(debtOrg);
                    gUse.setDebtOrgText(debtOrgText);
                    //借款币别
                    gUse.setDebtCurrencyId(debtCurrencyId);
                    //交易对手
                    gUse.setCparty(cParty);
                    //起始日期
                    gUse.setDebtStartDate(startDate);
                    //到期日期
                    gUse.setDebtEndDate(endDate);
                    //债权人类型、债权人ID
                    gUse.setgCreditorType(initLB.getString("gcreditortype"));
                    gUse.setgCreditor(initLB.getLong("gcreditor"));
                    gUse.setgCreditorText(initLB.getString("gcreditortext"));

                    gUseList.add(gUse);
                }
            }
        }
        // Nothing is saved or confirmed unless at least one row had a guarantee contract.
        // Confirmation then covers every bill in the batch.
        if(EmptyUtil.isNoEmpty(gUseList)){
            GuaranteeUseHelper.saveGuaranteeUse(gUseList);
            //直接确认全部担保事项
            GuaranteeUseHelper.confirmGuaranteeUse(dataEntities);
        }
    }

    /**
     * saveLoanbill must run first. It reloads and saves each bill, and for some bills it rewrites
     * endinstdate and instbillctg in the shared map before the repayment, interest and accrual
     * pushes read that map.
     */
    private void doByInitOnBeforeCommit(DynamicObject[] dataEntities, LoanBillSaveParam saveParam){
        Map<String, String> operationVariable = saveParam.getOperationVariable();
        saveLoanbill(dataEntities, operationVariable);
        createRepaymentBill(dataEntities, operationVariable);
        createInterestBill(dataEntities, operationVariable);
        createPreInterestBill(dataEntities, operationVariable);
        dealOppositeAttachment(dataEntities,saveParam);
        createTrackRelation(dataEntities);
    }

    // 内部单位借款：将初始化单据的附件带到借款单
    private void dealOppositeAttachment(DynamicObject[] dataEntities,LoanBillSaveParam saveParam){
        // Copies init-bill attachments only for inner-unit creditors on plain cfm_loanbill bills,
        // and only when the page sends a non-zero init bill id.
        Map<String, String> opMap = saveParam.getOperationVariable();
        for (DynamicObject loanBill : dataEntities) {
            if (loanBill.getDynamicObjectType().getProperties().containsKey("creditortype")
                && CreditorTypeEnum.isInnerUnit(loanBill.getString("creditortype"))) { //内部单位
                // Bills of other entity types are skipped even when the creditor is an inner unit.
                String curEntity = loanBill.getDynamicObjectType().getName();
                if ("cfm_loanbill".equals(curEntity)) {
                    String  initBillStr = opMap.get("initid");
                    // An empty id or a value that parses to 0 skips the bill. A non-numeric value
                    // throws from Long.parseLong.
                    if(EmptyUtil.isEmpty(initBillStr)||EmptyUtil.isEmpty(Long.valueOf(Long.parseLong(initBillStr)))){ //无初始化单据，不需要处理
                        continue;
                    }
                    DynamicObject initBill = TmcDataServiceHelper.loadSingle("cfm_initbill","id", new QFilter[]{new QFilter("id", "=", Long.valueOf(Long.parseLong(initBillStr)))});
                    // Attachments go to the cim_invest_loanbill form under this loan bill's id.
                    TmcAttachmentHelper.setAttachments(initBill, "cim_invest_loanbill", loanBill.getLong("id"));
                }
            }
        }
    }

    /**
     * For settle-center creditors, records a relation from the source loan contract, read from
     * sourcebillid, to this loan bill so the two stay traceable.
     */
    private void createTrackRelation(DynamicObject[] dataEntities){
        for (DynamicObject loanBill : dataEntities) {
            String creditorType = loanBill.getString("creditortype");
            long sourceBillId = loanBill.getLong("sourcebillid");
            if(CreditorTypeEnum.isSettleCenter(creditorType)){
                TmcBotpHelper.saveRelation("cfm_loancontractbill", sourceBillId, "cfm_loanbill", loanBill.getLong("id"));
            }
        }
    }

    /**
     * Reloads each stored bill by primary key under the entity chosen from its data source. Only
     * when the page supplies endinstdate does it set the accrual dates and float settings, run the
     * prepaid-interest handling, fill confirm info and pass the bill to constomSaveOp.
     */
    private void saveLoanbill(DynamicObject[] dataEntities, Map<String, String> operationVariable) {
        for (DynamicObject loan : dataEntities) {
            // Read on every loop pass, so a value written into the map by dealYkxBiz for one bill
            // is seen by the bills after it.
            Date endInstdate = getDatePro(operationVariable, "endinstdate");
            DynamicObject loanDb = BusinessDataServiceHelper.loadSingle(loan.getPkValue(),this.getLoanEntityName(loan));
            //更新已计息到的日期
            if (endInstdate != null) {
                loanDb.set("endinstdate", endInstdate);//已计息到日期
                // The last interest payment date is set one day after the accrued-to date.
                loanDb.set("lastpayinstdate", DateUtils.getNextDay(endInstdate, 1));
                Date endPreInstDate = getDatePro(operationVariable, "endpreinstdate");
                if (endPreInstDate != null && endInstdate.compareTo(endPreInstDate) > 0) {
                }
                //浮动利率
                String interestType = operationVariable.get("interesttype");
                if (InterestTypeEnum.FLOAT.getValue().equals(interestType)) {
                    loanDb.set("interesttype", InterestTypeEnum.FLOAT.getValue());
                    //利差正负号
                    loanDb.set("ratesign", operationVariable.get("loanratesign"));
                    //利差点数
                    loanDb.set("ratefloatpoint", getBigDecimalPro(operationVariable, "loanratefloatpoint"));
                    //利率下限（添加兼容老单据相关功能）
                    loanDb.set("floorrate", operationVariable.containsKey("loanfloorrate")
                        ? getBigDecimalPro(operationVariable, "loanfloorrate") : BigDecimal.ZERO);
                    //利率调整方式
                    String loanrateadjuststyle = operationVariable.get("loanrateadjuststyle");
                    loanDb.set("rateadjuststyle", loanrateadjuststyle);
                    // The adjustment date and cycle are set only for cycle-based adjustment. Here
                    // the cycle is parsed as a decimal, unlike the raw string used in
                    // doByInitOnProcess.
                    if (RateAdjustStyleEnum.CYCLE.getValue().equals(loanrateadjuststyle)) {
                        //下次利率调整日
                        loanDb.set("rateadjustdate", getDatePro(operationVariable, "loanrateadjustdate"));
                        //调整周期
                        loanDb.set("rateadjustcycle", getBigDecimalPro(operationVariable, "loanrateadjustcycle"));
                    }
                }
                // Runs after the float settings, so its own endinstdate and lastpayinstdate
                // override the values set just above for prepaid-interest bills.
                dealYkxBiz(loanDb, operationVariable);
                // Confirm info is filled on the reloaded copy just before it is handed on for
                // saving.
                BusinessHelper.fillConfirmInfo(loanDb);
                CfmBillCommonHelper.constomSaveOp(loanDb);
            }
        }
    }

    /**
     * Handles bills that LoanBillHelper.isYkx accepts. It sets the accrued-to date to the day
     * before expiry, with paid interest taken from payinterestamount and last payment taken from
     * the biz date. The first prepaid-interest plan, if any, overrides all three values. It also
     * writes endinstdate and a prepaid category back into the shared map.
     */
    private void dealYkxBiz(DynamicObject loan, Map<String, String> operationVariable){
        if (LoanBillHelper.isYkx(loan)){
            //计息到日期 = 到期日前一天
            String expireDateStr = operationVariable.get("expiredate");
            // The expiredate key must be a yyyyMMdd string. The result is one day before that
            // date.
            Date endIntDate = DateUtils.getLastDay(DateUtils.stringToDate(expireDateStr,"yyyyMMdd"), 1);
            // Written back in yyyyMMdd format, which matches what getDatePro parses for later
            // bills in the batch.
            operationVariable.put("endinstdate", DateUtils.formatString(endIntDate, "yyyyMMdd"));
            operationVariable.put("instbillctg", InterestbillctgEnum.PREPAYINT.getValue());

            //有预付利息计划时，取该计划的金额、计息到日期与付息日
            BigDecimal payIntAmount = getBigDecimalPro(operationVariable, "payinterestamount");
            Date lastPayInstDate = loan.getDate("bizdate");
            List<InterestPlanBean> payIntPlan = this.getInterestPlanList(operationVariable);
            // Only the first prepaid-interest plan is used, because the loop breaks on the first
            // match.
            for (InterestPlanBean interestPlanBean : payIntPlan) {
                if (InterestbillctgEnum.isPrePayint(interestPlanBean.getInstCtg())) {
                    payIntAmount = interestPlanBean.getInstAmount();
                    endIntDate = interestPlanBean.getInstEndDate();
                    lastPayInstDate = interestPlanBean.getInstDate();
                    break;
                }
            }
            loan.set("payedintamount", payIntAmount); //已付利息
            loan.set("endinstdate", endIntDate);//已计息到日期
            loan.set("lastpayinstdate", lastPayInstDate);//上次付息日
        }
    }

    /**
     * Parses the JSON again on every call, so each caller gets its own list to filter or change.
     * An absent value gives an empty, mutable list.
     */
    private List<InterestPlanBean> getInterestPlanList(Map<String, String> operationVariable) {
        String instPlanStr = operationVariable.get("interestsubentry");
        //处理付息计划
        if (EmptyUtil.isNoEmpty(instPlanStr)) {
            return SerializationUtils.fromJsonStringToList(instPlanStr, InterestPlanBean.class);
        }
        return new ArrayList<>();
    }

    /**
     * Pushes one interest bill per interest plan, excluding principal-and-interest plans, which
     * travel with repayment bills instead. Each push sends the plan's dates as yyyyMMdd, its
     * amount, its category and its description.
     */
    private void createInterestBill(DynamicObject[] dataEntities, Map<String, String> operationVariable){
        for (DynamicObject loan : dataEntities) {
            List<InterestPlanBean> interestPlanList = getInterestPlanList(operationVariable);
            interestPlanList = interestPlanList.stream().filter(r -> !InterestbillctgEnum.isPayprinandinte(r.getInstCtg())).collect(Collectors.toList());
            //生成计息单
            if (!EmptyUtil.isEmpty(interestPlanList)){
                // One option object is reused, but every plan-specific key is overwritten on each
                // pass, so no value leaks from the previous plan.
                OperateOption create = OperateOption.create();
                create.setVariableValue("byInit", "true");
                for (InterestPlanBean interestPlanBean : interestPlanList) {
                    // Only prepaid-interest plans are flagged with isykx as "true".
                    create.setVariableValue("isykx", InterestbillctgEnum.isPrePayint(interestPlanBean.getInstCtg()) ? "true" : "false");
                    create.setVariableValue("startinstdate", DateUtils.formatString(interestPlanBean.getInstStartDate(), "yyyyMMdd"));
                    create.setVariableValue("endinstdate", DateUtils.formatString(interestPlanBean.getInstEndDate(), "yyyyMMdd"));
                    create.setVariableValue("bizdate", DateUtils.formatString(interestPlanBean.getInstDate(), "yyyyMMdd"));
                    create.setVariableValue("payinterestamount", String.valueOf(interestPlanBean.getInstAmount()));
                    create.setVariableValue("loadacctbank", operationVariable.get("loadacctbank")
                    );
                    create.setVariableValue("renewalinterestrate", operationVariable.get("renewalinterestrate"));
                    create.setVariableValue("instbillctg", interestPlanBean.getInstCtg());
                    create.setVariableValue("instdescription", interestPlanBean.getInstDesc());
                    // The operation runs on the entity chosen from the bill's data source, with a
                    // single bill in each call.
                    TmcOperateServiceHelper.execOperate("intersetinitpushandsave",
                        this.getLoanEntityName(loan), new DynamicObject[] {loan}, create);
                }
            }

        }
    }

    /**
     * Pushes one accrual bill per loan when preinterestamount is non-empty. That key must be
     * present and numeric, because it is parsed before the check. The raw start and end dates and
     * the loan id are passed through unchanged.
     */
    private void createPreInterestBill(DynamicObject[] dataEntities, Map<String, String> operationVariable){
        BigDecimal preInterestAmount = getBigDecimalPro(operationVariable, "preinterestamount");
        //生成预提利息
        if (EmptyUtil.isNoEmpty(preInterestAmount)) {
            for (DynamicObject loan : dataEntities) {
                OperateOption create = OperateOption.create();
                create.setVariableValue("endpreinstdate", operationVariable.get("endpreinstdate"));
                create.setVariableValue("startinstdate", operationVariable.get("startinstdate"));//起息日期
                create.setVariableValue("preinterestamount", operationVariable.get("preinterestamount"));
                create.setVariableValue("loanbillid", loan.getString("id"));
                create.setVariableValue("byInit", "true");
                TmcOperateServiceHelper.execOperate("push2preinstbill",
                    this.getLoanEntityName(loan), new DynamicObject[] {loan}, create);
            }
        }
    }

    /**
     * Writes the repayment plan back for every bill first. Then, when repaid principal is non-zero
     * and plans are sent, it pushes one repayment bill per paid plan in expected-date order. Each
     * push carries the total repaid and interest amounts, the single plan as JSON, and the latest
     * paid date.
     */
    private void createRepaymentBill(DynamicObject[] dataEntities, Map<String, String> operationVariable){
        for (DynamicObject loan : dataEntities) {
            Long loanBillId = loan.getLong("id");
            //回写还款计划
            LoanWriteBackHelper.writeBack(loanBillId, LoanWBTypeEnum.REPAYPLAN);
            //已还本金金额为0，不生成还款单
            BigDecimal repayAmount = getBigDecimalPro(operationVariable, "repayamount");
            // Bills with no repaid principal still get the write-back above, but no repayment
            // bills.
            if (BigDecimal.ZERO.compareTo(repayAmount) != 0) {
                String plansJson = operationVariable.get("repaysubentry");
                if (!EmptyUtil.isEmpty(plansJson)){
                    OperateOption create = OperateOption.create();
                    create.setVariableValue("byInit", "true");
                    // Principal-and-interest plans are keyed by interest date. Collectors.toMap
                    // throws if two of them share the same date.
                    Map<Date, InterestPlanBean> interestPlanMap = this.getInterestPlanList(operationVariable).stream().filter(r -> InterestbillctgEnum.isPayprinandinte(r.getInstCtg())).collect(Collectors.toMap(InterestPlanBean::getInstDate , Function.identity()));
                    List<RepayPlanBean> planList = SerializationUtils.fromJsonStringToList(plansJson, RepayPlanBean.class);
                    // Sorting makes the repayment bills be pushed in ascending expected-date
                    // order.
                    planList = planList.stream().sorted(Comparator.comparing(RepayPlanBean::getExrepaymentdate)).collect(Collectors.toList());
                    // The latest expected date among paid plans, or null when none are paid.
                    Date lastRepayDate = planList.stream()
                        .filter(o -> RepayStateEnum.isPayed(o.getRepayState()))
                        .map(RepayPlanBean::getExrepaymentdate).max(Comparator.comparing(Date::getTime)).orElse(null);
                    for (RepayPlanBean repayPlanBean : planList) {
                        if(!RepayStateEnum.isPayed(repayPlanBean.getRepayState())){
                            continue;
                        }
                        if (repayPlanBean.isPayInst()) {
                            // Matched by exact Date equality. A plan with no interest plan on that
                            // date gets null.
                            repayPlanBean.setInstPlan(interestPlanMap.get(repayPlanBean.getExrepaymentdate()));
                        }
                        repayPlanBean.setLoadAcctBank(operationVariable.get("loadacctbank"));
                        create.setVariableValue("repaydate", operationVariable.get("repaydate"));
                        create.setVariableValue("repayamount",operationVariable.get("repayamount"));
                        create.setVariableValue("payinterestamount", operationVariable.get("payinterestamount"));
                        create.setVariableValue("renewalinterestrate", operationVariable.get("renewalinterestrate"));
                        create.setVariableValue("loadacctbank", operationVariable.get("loadacctbank"));
                        create.setVariableValue("repaysubentry", SerializationUtils.toJsonString(repayPlanBean));
                        // Unlike the other date variables, this one is formatted yyyy-MM-dd. It is
                        // an empty string when no plan is paid.
                        create.setVariableValue("lastrepaydate", lastRepayDate != null ? DateUtils.formatString(lastRepayDate, "yyyy-MM-dd") : "");
                        TmcOperateServiceHelper.execOperate("repaymentinitpushandsave",
                            this.getLoanEntityName(loan), new DynamicObject[] {loan}, create);
                    }
                }
            }
        }
    }

    /**
     * Has no default. A missing key makes the BigDecimal constructor throw NullPointerException,
     * and a blank or non-numeric value throws NumberFormatException.
     */
    private BigDecimal getBigDecimalPro(Map<String, String> operationVariable, String pro) {
        return new BigDecimal(operationVariable.get(pro));
    }

    /**
     * Returns null for an absent or empty value. Otherwise it parses the string as yyyyMMdd.
     */
    private Date getDatePro(Map<String, String> operationVariable, String pro) {
        if (EmptyUtil.isEmpty(operationVariable.get(pro))) {
            return null;
        }
        return DateUtils.stringToDate(operationVariable.get(pro), "yyyyMMdd");
    }

    /**
     * Maps the data source to the loan entity used for numbering, reloading and every pushed
     * operation. Any unlisted source falls back to cfm_loanbill.
     */
    private String getLoanEntityName(DynamicObject loanBill){
        String dataSource = loanBill.getString("datasource");
        if (DataSourceEnum.IFM.getValue().equals(dataSource)) {
            return "ifm_loanbill";
        }
        if (DataSourceEnum.BOND.getValue().equals(dataSource)) {
            return "cfm_loanbill_bond";
        }
        if (DataSourceEnum.INVEST.getValue().equals(dataSource)) {
            return "cim_invest_loanbill";
        }
        return "cfm_loanbill";
    }

    /**
     * Derives the start rate as the market reference rate on the start date plus a signed spread,
     * with the spread points divided by 100. The result is never below the floor rate. It returns
     * zero when there is no reference rate, no start date or no market rate. Example: reference
     * 3.45 with 50 points added gives 3.95, and a floor of 4.00 lifts it to 4.00.
     */
    private BigDecimal getStartLoanRate(DynamicObject loanbill) {
        BigDecimal rateResult = BigDecimal.ZERO;
        DynamicObject referenceRate = loanbill.getDynamicObject("referencerate");//基准利率
        Date startDate = loanbill.getDate("startintdate");//起息日期
        BigDecimal rateFloatPoint = loanbill.getBigDecimal("ratefloatpoint");//利差点数
        String rateSign = loanbill.getString("ratesign");//利差正负号
        if (EmptyUtil.isNoEmpty(referenceRate) && EmptyUtil.isNoEmpty(startDate)) {
            BigDecimal rate = MarketDataServiceHelper.referRate(referenceRate.getString("number"), startDate,false);
            if (EmptyUtil.isEmpty(rate)) {
                return rateResult;
            }
            BigDecimal rateFloat = BigDecimal.ZERO;
            if (EmptyUtil.isNoEmpty(rateFloatPoint) && EmptyUtil.isNoEmpty(rateSign)) {
                // The spread is divided by 100 at 6 decimals with HALF_UP rounding. It is left at
                // zero unless both the points and the sign are present.
                rateFloat = rateFloatPoint.divide(Constants.ONE_HUNDRED, 6, RoundingMode.HALF_UP);//利差点数100整除转化百分数
                if (RateSignEnum.SUBTRACT.getValue().equals(rateSign)) {
                    rateFloat = rateFloat.negate();
                }
            }
            rateResult = rate.add(rateFloat);
            //兼容老单据，没有利率下限
            BigDecimal floorRate = loanbill.getBigDecimal("floorrate");
            floorRate = EmptyUtil.isNoEmpty(floorRate) ? floorRate : BigDecimal.ZERO;
            // A missing floor counts as zero, so older bills without a floor keep the computed
            // rate.
            rateResult = rateResult.compareTo(floorRate) >= 0 ? rateResult : floorRate;
        }
        return rateResult;
    }
}
