/*
 * Builds automatic interest-payment batch bills from loan bills and drives them through save, then
 * optionally submit and audit. process turns each loan bill into one batch bill with a single
 * entry. It takes the earliest unpaid interest-plan row with a positive amount (getIntBillExtInfo,
 * getActualInstAmt), picks the paying account (getPayIntAccount) and copies syndicate bank shares
 * (setSlInterestEntry). The operation variables interestbillstatus, auto and calcoverint steer the
 * flow. Saved bill ids go into batchBillIds, which handlerException later reads to unsubmit and
 * delete those bills when the operation fails.
 */
package kd.tmc.cfm.business.opservice.loanbill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.tmc.cfm.common.enums.BillTypeEnum;
import kd.tmc.cfm.common.enums.DataSourceEnum;
import kd.tmc.cfm.common.enums.LenderNatureEnum;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.cfm.common.enums.SettleTypeEnum;
import kd.tmc.cfm.common.helper.BatchIntBillHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.InterestbillctgEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.model.interest.IntBillDetailExtInfo;
import kd.tmc.fbp.common.model.interest.IntBillDetailInfo;
import kd.tmc.fbp.common.model.interest.IntBillExtInfo;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

public class BatchLoanBillAutoInterestService extends AbstractTmcBizOppService {

    private static final Log logger = LogFactory.getLog(BatchLoanBillAutoInterestService.class);

    /**
     * Filled by process only when interestbillstatus is submit or audit, and read by
     * handlerException. It is instance state, so both calls must run on the same service object
     * for the rollback to see the ids.
     */
    protected List<Object> batchBillIds = new ArrayList<>();

    /**
     * Every field read from the loan bill in process and the private helpers must be listed here.
     * A field dropped from this list is not loaded, and reading it later gives no data.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("id");
        selector.add("org");
        selector.add("textdebtor");
        selector.add("creditorg");
        selector.add("textcreditor");
        selector.add("billno");
        selector.add("currency");
        selector.add("loancontractbill");
        selector.add("endinstdate");
        selector.add("startintdate");
        selector.add("notrepayamount");
        selector.add("lastrepaydate");
        selector.add("loantype");
        selector.add("datasource");
        selector.add("accountbank");
        selector.add("lendernature");
        selector.add("creditortype");
        selector.add("loaneracctbank");
        selector.add("repayacctbank");

        selector.add("repaymentway");

        selector.add("banksyndicate_entry");
        selector.add("e_bankrole");
        selector.add("e_bank");
        selector.add("e_shareamount");

        selector.add("interest_entry");
        selector.add("interestcalamount");
        selector.add("intstate");
        selector.add("intaccount");
        selector.add("intstartdate");
        selector.add("intenddate");
        selector.add("interesdate");

        selector.add("intereststartdate");
        selector.add("interestenddate");
        selector.add("interestdate");
        selector.add("interestbalance");
        selector.add("benchmarkint");
        selector.add("floatrate");
        selector.add("floatint");
        selector.add("interestrate");
        selector.add("interestamount");
        selector.add("interestdays");
        selector.add("intway");
        return selector;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        String interestBillStatus = (String)operationVariable.get("interestbillstatus");
        logger.info("状态:interestBillStatus=" + interestBillStatus);
        String autoPayInt = (String)operationVariable.get("auto");
        logger.info("自动付息:autoPre=" + autoPayInt);
        // When calcoverint is missing or empty it counts as true. Any other value is true only if
        // it equals "true" ignoring case, so "TRUE" gives true, while "no" or "1" gives false.
        String calcOverIntStr = (String)operationVariable.get("calcoverint");
        boolean calcOverInt = EmptyUtil.isEmpty(calcOverIntStr) || "true".equalsIgnoreCase(calcOverIntStr);
        List<DynamicObject> batchAutoIntObjList = new ArrayList<>(dataEntities.length);
        // The target entity starts as the cfm batch bill and is switched to the ifm one when a
        // loan bill's form is ifm_loanbill. The save, submit and audit calls below use whatever
        // value it holds after the loop.
        String entity = "cfm_intbill_batch_loan";
        for (DynamicObject data : dataEntities) {
            if (isIfm(data.getDataEntityType().getName())) {
                entity = "ifm_intbill_batch_loan";
            }
            DynamicObject batchAutoIntObj = BusinessDataServiceHelper.newDynamicObject(entity);
            String mainOrgField = BatchIntBillHelper.getMainOrgFeild(data);
            // The bill number comes from the code rule of the target entity, keyed by the primary
            // key of the loan bill's main org. BatchIntBillHelper.getMainOrgFeild chooses which
            // org field that is.
            String codeNumber = CodeRuleServiceHelper.getNumber(entity, batchAutoIntObj, data.getDynamicObject(mainOrgField).getPkValue().toString());
            batchAutoIntObj.set("billno", codeNumber);
            batchAutoIntObj.set("creator", RequestContext.get().getCurrUserId());
            batchAutoIntObj.set("createtime", new Date());
            batchAutoIntObj.set("bizdate", DateUtils.getCurrentDate());
            batchAutoIntObj.set("businessdate", DateUtils.getCurrentDate());
            batchAutoIntObj.set("billstatus", BillStatusEnum.SAVE.getValue());
            batchAutoIntObj.set("org", data.getDynamicObject(mainOrgField));
            batchAutoIntObj.set("biztype",BillTypeEnum.LOAN.getValue());
            boolean investType = isInvestType(data);
            String dataSource = getDataSource(data, investType);
            String loanType = data.getString("loantype");
            batchAutoIntObj.set("loantype", loanType);
            batchAutoIntObj.set("datasource", dataSource);
            batchAutoIntObj.set("interesttype", "loan");
            // 国际贷款清算中心
            if (isIfm(data.getDataEntityType().getName())) {
                // For ifm loan bills the settle center is not in the selector, so it is loaded by
                // id. The interest type is also changed from loan to fx.
                DynamicObject loanBill = TmcDataServiceHelper.loadSingle("ifm_loanbill", "id, settlecenter", new QFilter[]{new QFilter("id", "=", data.getLong("id"))});
                batchAutoIntObj.set("settlecenter", loanBill.get("settlecenter"));
                batchAutoIntObj.set("interesttype", "fx");
            }
            batchAutoIntObj.set("comment", "auto");
            batchAutoIntObj.set("isauto", true);

            // Each batch bill gets exactly one entry. Loan-level fields are copied onto it before
            // the interest data is known.
            DynamicObjectCollection entryList = batchAutoIntObj.getDynamicObjectCollection("entry");
            DynamicObject entry = entryList.addNew();
            entry.set("calcoverint", calcOverInt);
            setEntryValueByLoanBill(entry, data);
            IntBillExtInfo intBill = getIntBillExtInfo(data);
            // A null result means the loan bill has no open plan row with a positive amount, the
            // row is paid with principal, or the row has no sub-entries. The half-built bill is
            // then dropped and never saved.
            if (EmptyUtil.isEmpty(intBill) || intBill == null) {
                continue;
            }
            // interestamt below is the sum of the sub-entry amounts, while the actual amount comes
            // from the plan row's interestcalamount. The two can differ.
            BigDecimal actualInstAmt = getActualInstAmt(intBill, data);

            entry.set("startdate", intBill.getBeginDate());
            entry.set("enddate", intBill.getEndDate());
            entry.set("interestamt", intBill.getAmount());
            entry.set("actualinstamt", actualInstAmt);
            // The converted amount equals the actual amount at rate 1, so no currency conversion
            // is applied.
            entry.set("convertintamt", actualInstAmt);
            entry.set("convertrate", BigDecimal.ONE);
            entry.set("intdetail", intBill);
            entry.set("intdetail_tag", SerializationUtils.toJsonString(intBill));
            List<IntBillDetailExtInfo> details = intBill.getExtDetails();
            // Rate and principal come from the first sub-period only. The detail list cannot be
            // empty here, because getIntBillExtInfo returns an object only when sub-entries exist.
            entry.set("rate", details.get(0).getRate());
            entry.set("principle", details.get(0).getPrinciple());
            entry.set("intyearrate", intBill.calcIntYearRate(actualInstAmt));
            entry.set("preintyearrate", intBill.calcIntYearRate(actualInstAmt));
            entry.set("payintdate", intBill.getBizDate());
            // Interest days are summed over the sub-periods; for example, periods of 30 and 31
            // days give 61.
            int days = details.stream().mapToInt(IntBillDetailInfo::getDays).sum();
            entry.set("intdays", days);
            DynamicObject bankAcct = getPayIntAccount(data, investType);
            entry.set("accountbank", bankAcct);
            entry.set("loancontractbillno", data.getDynamicObject("loancontractbill").getString("number"));
            entry.set("contractnum", data.getDynamicObject("loancontractbill").getString("contractno"));
            entry.set("inttype", SettleTypeEnum.JX.getValue());


            // This only adds rows for bank syndicate loans; for other loan types
            // setSlInterestEntry returns at once.
            setSlInterestEntry(data, batchAutoIntObj, actualInstAmt);

            batchAutoIntObjList.add(batchAutoIntObj);
        }

        // All bills are saved in one call. A failed save is only logged with its first error
        // message, and the flow goes on with whatever ids did save.
        if(EmptyUtil.isNoEmpty(batchAutoIntObjList)){
            OperationResult operationResult = TmcOperateServiceHelper.execOperate("save",entity,batchAutoIntObjList.toArray(new DynamicObject[0]), OperateOption.create());
            if (!operationResult.isSuccess() && EmptyUtil.isNoEmpty(operationResult.getAllErrorInfo())){
                OperateErrorInfo operateErrorInfo = operationResult.getAllErrorInfo().get(0);
                logger.info("BatchLoanBillAutoInterestService save error >> " + operateErrorInfo.getMessage());
            }
            // Only ids that saved successfully are submitted, with auto=true. For audit, WF=TRUE
            // is also set. Audit runs only if the whole submit result succeeded, and only on the
            // ids that submit accepted.
            if ("submit".equals(interestBillStatus) || "audit".equals(interestBillStatus)) {
                // The ids are recorded before submit so that handlerException can roll them back
                // if a later step throws.
                batchBillIds.addAll(operationResult.getSuccessPkIds());
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("auto", "true");
                if ("audit".equals(interestBillStatus)) {
                    operateOption.setVariableValue("WF", "TRUE");
                }
                OperationResult submitResult = TmcOperateServiceHelper.execOperate("submit", entity, operationResult.getSuccessPkIds().toArray(), operateOption);
                //如果单据直接审核,增加审核逻辑
                if ("audit".equals(interestBillStatus) && submitResult.isSuccess()){
                    TmcOperateServiceHelper.execOperate("audit", entity, submitResult.getSuccessPkIds().toArray(), operateOption);
                }
            }

        }
    }

    /**
     * Uses the same filter as getIntBillExtInfo (positive interestcalamount, intstate 0, earliest
     * interesdate), so it reads the same plan row. For example, open rows dated in March with
     * amount 100 and in June with amount 120 give 100. When no row qualifies, the summed amount
     * from intBill is kept.
     */
    private BigDecimal getActualInstAmt(IntBillExtInfo intBill, DynamicObject loanBill) {
        BigDecimal actualInstAmt = intBill.getAmount();
        DynamicObjectCollection intPlanEntrys = loanBill.getDynamicObjectCollection("interest_entry");
        if (intPlanEntrys.size() > 0) {
            List<DynamicObject> intPlans = intPlanEntrys.stream()
                    .filter(o -> o.getBigDecimal("interestcalamount").compareTo(BigDecimal.ZERO) > 0)
                    .filter(o -> o.getInt("intstate") == 0)
                    .collect(Collectors.toList());
            if (intPlans.size() > 0) {
                DynamicObject intPlanEntry = intPlans.stream().min(Comparator.comparing(c->c.getDate("interesdate"))).orElseGet(null);
                if (EmptyUtil.isNoEmpty(intPlanEntry)) {
                    actualInstAmt = intPlanEntry.getBigDecimal("interestcalamount");
                }
            }
        }
        return actualInstAmt;
    }

    /**
     * Each syndicate entry on the loan bill becomes one row, whose loan amount is that bank's
     * share amount. The loan currency is used for both the loan and the interest currency.
     */
    private void setSlInterestEntry(DynamicObject data, DynamicObject batchAutoIntObj,BigDecimal intAmount) {
        if (!LoanTypeEnum.isBanksLoan(data.getString("loantype"))) {
            return;
        }
        DynamicObjectCollection interestSlEntrys = batchAutoIntObj.getDynamicObjectCollection("slentryentity");
        DynamicObjectCollection slEntrys = data.getDynamicObjectCollection("banksyndicate_entry");
        DynamicObject currency = data.getDynamicObject("currency");
        for (DynamicObject slEntry : slEntrys) {
            DynamicObject entry = interestSlEntrys.addNew();
            entry.set("s_loanbillno", data.getLong("id"));
            entry.set("s_bankrole", slEntry.getString("e_bankrole"));
            entry.set("s_bank", slEntry.getDynamicObject("e_bank"));
            entry.set("s_loancurrency", currency);
            entry.set("s_loanamount", slEntry.getBigDecimal("e_shareamount"));
            entry.set("s_instcurrency", currency);
        }
        // The bill's actual interest amount is passed to the helper, which fills s_repayinst
        // across the rows just added.
        BatchIntBillHelper.setSlBankEntryAmount(interestSlEntrys, intAmount, "s_repayinst", currency, true);
    }


    /**
     * After the base handling, the recorded ids are looked up in the batch entity process used, keeping
     * only bills still in submit or save status. Audited bills match neither status and are left
     * in place.
     */
    @Override
    public void handlerException(DynamicObject[] dataEntities) throws KDException {
        super.handlerException(dataEntities);
        if (EmptyUtil.isNoEmpty(batchBillIds)) {
            String entity = "cfm_intbill_batch_loan";
            for (DynamicObject data : dataEntities) {
                if (isIfm(data.getDataEntityType().getName())) {
                    entity = "ifm_intbill_batch_loan";
                }
            }
            QFilter filter = new QFilter("id", "in", batchBillIds).
                    and("billstatus", "in", new String[]{BillStatusEnum.SUBMIT.getValue(), BillStatusEnum.SAVE.getValue()});
            DynamicObjectCollection batchBills = QueryServiceHelper.query(entity, "id,billstatus", filter.toArray());
            // Submitted bills are unsubmitted first so that every remaining bill is back in saved
            // status when the delete runs.
            Object[] submitIds = batchBills.stream().filter(v -> BillStatusEnum.isSubmit(v.getString("billstatus"))).map(r -> r.get("id")).toArray();
            if (EmptyUtil.isNoEmpty(submitIds)){
                TmcOperateServiceHelper.execOperate("unsubmit", entity, submitIds, OperateOption.create(), true);
            }
            Object[] ids = batchBills.stream().map(v -> v.get("id")).toArray();
            if (EmptyUtil.isNoEmpty(ids)){
                TmcOperateServiceHelper.execOperate("delete", entity, ids, OperateOption.create(), true);
            }
        }
    }

    /**
     * There are three cases. An invest-source bill from a lender outside the group is always
     * invest; from a lender inside the group it is invest only when the form is
     * cim_invest_loanbill. A cfm-source bill is invest only for an in-group linked or entrust loan
     * on cim_invest_loanbill. Every other case gives false.
     */
    private boolean isInvestType(DynamicObject loanBill) {
        boolean isInvest = false;
        String dataSource = loanBill.getString("datasource");
        if(DataSourceEnum.isInvest(dataSource)){
            // 投资贷款
            String lenderNature = loanBill.getString("lendernature");
            if(LenderNatureEnum.INGROUP.getValue().equals(lenderNature)){
                isInvest = loanBill.getDynamicObjectType().getName().equals("cim_invest_loanbill");
            }else{
                isInvest = true;
            }
        }else if(DataSourceEnum.isCfm(dataSource)){
            // 集团内的联动借贷和委托贷款
            String loanType = loanBill.getString("loantype");
            String lenderNature = loanBill.getString("lendernature");
            if((LoanTypeEnum.isLinklend(loanType) || LoanTypeEnum.isEntrustLoan(loanType)) && LenderNatureEnum.INGROUP.getValue().equals(lenderNature)){
                isInvest = loanBill.getDynamicObjectType().getName().equals("cim_invest_loanbill");
            }
        }
        return isInvest;
    }

    /**
     * An invest type always maps to INVEST. Otherwise an ifm bill keeps its own source unless that
     * source is invest; every other bill maps to CFM.
     */
    private String getDataSource(DynamicObject loanBill, boolean isInvestType) {
        String dataSource = loanBill.getString("datasource");
        if(isInvestType){
            dataSource = DataSourceEnum.INVEST.getValue();
        }else{
            dataSource = !DataSourceEnum.isInvest(dataSource) && isIfm(loanBill.getDynamicObjectType().getName()) ?
                    dataSource : DataSourceEnum.CFM.getValue();
        }
        return dataSource;
    }

    /**
     * The loan currency fills both currency and loancurrency, which matches the conversion rate of
     * 1 set in process.
     */
    private void setEntryValueByLoanBill(DynamicObject entry, DynamicObject loanBill) {
        entry.set("loanbillid", loanBill.getPkValue());
        entry.set("company", loanBill.getDynamicObject("org"));
        entry.set("textdebtor", loanBill.getString("textdebtor"));
        entry.set("loanbillno", loanBill.getString("billno"));
        entry.set("creditorg", loanBill.getDynamicObject("creditorg"));
        entry.set("textcreditor", loanBill.getString("textcreditor"));
        entry.set("currency", loanBill.getDynamicObject("currency"));
        entry.set("loancurrency", loanBill.getDynamicObject("currency"));
    }

    /**
     * The chosen plan row is the one with the earliest interesdate among rows that have a positive
     * interestcalamount and intstate 0. The method returns null when no row qualifies or the
     * chosen row has no sub-entries.
     */
    private IntBillExtInfo getIntBillExtInfo(DynamicObject loanBill) {
        DynamicObjectCollection intPlanEntrys = loanBill.getDynamicObjectCollection("interest_entry");
        if (intPlanEntrys.size() > 0) {
            List<DynamicObject> intPlans = intPlanEntrys.stream()
                    .filter(o -> o.getBigDecimal("interestcalamount").compareTo(BigDecimal.ZERO) > 0)
                    .filter(o -> o.getInt("intstate") == 0)
                    .collect(Collectors.toList());
            if (intPlans.size() == 0) {
                return null;
            }
            DynamicObject intPlanEntry = intPlans.stream().min(Comparator.comparing(c->c.getDate("interesdate"))).orElseGet(null);
            if (EmptyUtil.isNoEmpty(intPlanEntry)) {
                // 利随本清的计划不生成付息单
                if (InterestbillctgEnum.isPayprinandinte(intPlanEntry.getString("intway"))) {
                    return null;
                }
                DynamicObjectCollection interestSubEntrys = intPlanEntry.getDynamicObjectCollection("interest_subentry");
                logger.info("fillIntDetail  interestSubEntrys: " + interestSubEntrys.toString());
                if (interestSubEntrys.size() > 0) {
                    IntBillExtInfo extInfo = new IntBillExtInfo();
                    extInfo.setBeginDate(intPlanEntry.getDate("intstartdate"));
                    extInfo.setEndDate(intPlanEntry.getDate("intenddate"));
                    extInfo.setBizDate(intPlanEntry.getDate("interesdate"));
                    // The predicted amount is the sum of interestamount over all sub-entries. An
                    // empty stream cannot occur here, but it would give zero.
                    BigDecimal predictInstAmt = interestSubEntrys.stream().map(e -> e.getBigDecimal("interestamount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                    extInfo.setAmount(predictInstAmt);
                    BigDecimal floatInt = interestSubEntrys.stream().map(e -> e.getBigDecimal("floatint")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                    BigDecimal benchmarkInt = interestSubEntrys.stream().map(e -> e.getBigDecimal("benchmarkint")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                    // When the stored benchmark interest sums to zero, it is rebuilt per row as
                    // interest minus float interest. For example, amounts 100 and 50 with float 10
                    // and 5 give 90 + 45 = 135.
                    if (benchmarkInt.compareTo(BigDecimal.ZERO) == 0) {
                        benchmarkInt = interestSubEntrys.stream().map(e ->
                                e.getBigDecimal("interestamount").subtract(e.getBigDecimal("floatint"))).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                    }
                    extInfo.setFloatInt(floatInt);
                    extInfo.setBenchmarkInt(benchmarkInt);
                    List<IntBillDetailExtInfo> extDetails = new ArrayList<>(interestSubEntrys.size());
                    for (DynamicObject entry : interestSubEntrys) {
                        IntBillDetailExtInfo extDetail = new IntBillDetailExtInfo();
                        extDetail.setBeginDate(entry.getDate("intereststartdate"));
                        extDetail.setEndDate(entry.getDate("interestenddate"));
                        // The day count comes from interestdate, and the day basis comes from
                        // interestdays.
                        extDetail.setDays(entry.getInt("interestdate"));
                        extDetail.setPrinciple(entry.getBigDecimal("interestbalance"));
                        extDetail.setBenchmarkInt(entry.getBigDecimal("benchmarkint"));
                        extDetail.setFloatRate(entry.getBigDecimal("floatrate"));
                        extDetail.setFloatInt(entry.getBigDecimal("floatint"));
                        extDetail.setRate(entry.getBigDecimal("interestrate"));
                        extDetail.setAmount(entry.getBigDecimal("interestamount"));
                        extDetail.setBasisDay(entry.getInt("interestdays"));
                        extDetails.add(extDetail);
                    }
                    extInfo.setExtDetails(extDetails);
                    logger.info("fillIntDetail  extInfo: " + extInfo.toString());
                    return extInfo;
                }
            }
        }
        return null;
    }

    /**
     * Each later rule overrides the earlier one: the loan's account, then the intaccount of the
     * first plan row with intstate 0, then the lender account for invest types, then the repay
     * account for ifm bills. The plan row here is not filtered by amount, so it can differ from
     * the row used for interest.
     */
    private DynamicObject getPayIntAccount(DynamicObject loanBill, boolean isInvestType) {
        DynamicObject accountbank = loanBill.getDynamicObject("accountbank");
        DynamicObjectCollection intPlanEntrys = loanBill.getDynamicObjectCollection("interest_entry");
        DynamicObject intPlan = intPlanEntrys.stream().filter(r -> r.getInt("intstate") == 0).findFirst().orElse(null);
        if (intPlan != null) {
            accountbank = intPlan.getDynamicObject("intaccount");
        }
        if (isInvestType) {
            accountbank = loanBill.getDynamicObject("loaneracctbank");
        }
        // 国际贷款清算中心还款账号作为利息账号
        if (isIfm(loanBill.getDataEntityType().getName())) {
            accountbank = loanBill.getDynamicObject("repayacctbank");
        }
        return accountbank;
    }

    /**
     * The check is an exact match on the form name ifm_loanbill; any other form, including
     * cim_invest_loanbill, gives false.
     */
    private boolean isIfm(String loanBillFormId) {
        return "ifm_loanbill".equals(loanBillFormId);
    }
}
