/*
 * Turns an initialization bill into a working set of finance records. For each bill it builds and
 * saves a contract, then pushes one loan bill per loan entry through an operation on that
 * contract. It can also create, submit and audit an extension bill, and finally starts repayment
 * write-back on the drawn loan bills. Which init entity is being processed (ifm_initbill,
 * cfm_initbill_bond, cim_invest_initbill or another) decides the contract entity, the fee form ids
 * and several field branches. Values for the downstream operations travel as string variables on
 * OperateOption objects, with dates as yyyyMMdd text and references as primary-key text. The
 * contract is saved first because loans, extension and guarantee-use records all refer to its
 * saved id, and the init bills are saved in one batch at the end.
 */
package kd.tmc.cfm.business.opservice.initbill;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.tmc.cfm.common.bean.InterestPlanBean;
import kd.tmc.cfm.common.bean.RepayPlanBean;
import kd.tmc.cfm.common.enums.ConfirmStatusEnum;
import kd.tmc.cfm.common.enums.ContractExtendStatusEnum;
import kd.tmc.cfm.common.enums.DrawTypeEnum;
import kd.tmc.cfm.common.enums.InitStatusEnum;
import kd.tmc.cfm.common.enums.LoanContractStatusEnum;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.cfm.common.enums.LoanWBTypeEnum;
import kd.tmc.cfm.common.enums.OverRateTypeEnum;
import kd.tmc.cfm.common.enums.RateAdjustStyleEnum;
import kd.tmc.cfm.common.enums.SettleCenterStatusEnum;
import kd.tmc.cfm.common.helper.CfmBillSDKHelper;
import kd.tmc.cfm.common.helper.EntityPropertyHelper;
import kd.tmc.cfm.common.helper.InitBillHelper;
import kd.tmc.cfm.common.helper.LoanWriteBackHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.AdjustMethodEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.InterestTypeEnum;
import kd.tmc.fbp.common.enums.RateSignEnum;
import kd.tmc.fbp.common.helper.GuaranteeUseHelper;
import kd.tmc.fbp.common.helper.MarketDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcAppCache;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.model.guaranteeuse.GuaranteeUseBean;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * <p>放款单(终态初始化)生成服务类，涉及以下相关单据：</p>
 * <p>01. 生成合同；</p>
 * <p>02. 生成提款单；</p>
 * <p>03. 生成展期单；</p>
 * <p>04. 自动回写提款单；</p>
 * 
 */
public class InitBillendInitService extends AbstractTmcBizOppService {
    /**
     * Used for the step-by-step progress messages and to log an extension failure before it is
     * rethrown.
     */
    private static Log logger = LogFactory.getLog(InitBillendInitService.class);
    /**
     * Extends the inherited field list so every property read later in this class is loaded with
     * the bills. Header properties come from the ifm_initbill definition and loan-entry properties
     * from cfm_initbill. The explicit names add the repayment-plan, fee, syndicate, project,
     * trade, supply-chain and interest-plan sub-entries, so a new property read below must also be
     * listed here.
     */
    @Override
    public List<String> getSelector() {
        List<String> sic = super.getSelector();
        sic.addAll(EntityPropertyHelper.getPropertys("ifm_initbill"));
        sic.add("loanentry");
        sic.addAll(EntityPropertyHelper.getEntryPropertys("cfm_initbill", "loanentry"));
        // The repayment-plan sub-entry and its columns are what genLoanBills turns into
        // RepayPlanBean objects.
        sic.add("repaysubentry");
        sic.add("exrepaymentdate");
        sic.add("exdrawamount");
        sic.add("repaymentdesc");
        sic.add("confirmstatus");
        sic.add("confirmer");
        sic.add("confirmtime");
        sic.add("textdebtor");
        sic.add("datasource");
        sic.add("registorg");
        //融资费用
        sic.add("feedetail");
        sic.add("feescheme");
        sic.add("feetype");
        sic.add("feecurrency");
        sic.add("feeamt");
        sic.add("feepaydate");
        sic.add("feerate");
        sic.add("feesettletype");
        sic.add("feeacctbank");
        sic.add("feeoppunittype");
        sic.add("feeoppunit");
        sic.add("feeoppunittext");
        sic.add("feeoppacctbank");
        sic.add("feeoppbebank");
        sic.add("feesource");
        sic.add("feeissettle");
        sic.add("feeremark");
        // excrate is copied into every contract fee row by dealContractFeeBill.
        sic.add("excrate");
        //提款融资费用
        sic.add("loan_feedetail");
        sic.add("lfeescheme");
        sic.add("lfeetype");
        sic.add("lfeecurrency");
        sic.add("lfeeamt");
        sic.add("lfeepaydate");
        sic.add("lfeerate");
        sic.add("lfeesettletype");
        sic.add("lfeeacctbank");
        sic.add("lfeeoppunittype");
        sic.add("lfeeoppunit");
        sic.add("lfeeoppunittext");
        sic.add("lfeeoppacctbank");
        sic.add("lfeeoppbebank");
        sic.add("lfeesource");
        sic.add("lfeeissettle");
        sic.add("lfeeremark");
        sic.add("lexcrate");
        //银团信息
        sic.add("banksyndicate_entry");
        sic.add("e_bankrole");
        sic.add("e_bank");
        sic.add("e_shareamount");
        sic.add("e_bankdescription");
        sic.add("e_creditlimit");
        // bankentryid becomes the id of the copied contract syndicate row in dealContractBizInfo.
        sic.add("bankentryid");
        //项目信息
        sic.add("project_entry");
        sic.add("e_project");
        sic.add("e_projdescription");
        //贸易融资相关信息
        sic.add("tradefin_entry");
        sic.add("e_tf_relationtype");
        sic.add("e_tf_relatebillno");
        sic.add("e_tf_beneficiary");
        sic.add("e_tf_expiredate");
        sic.add("e_tf_description");
        sic.add("e_tf_unpaidamount");
        sic.add("e_tf_currency");
        sic.add("e_tf_letter");
        sic.add("e_tf_relatebillid");
        //供应链相关信息
        sic.add("supplychainfin_entry");
        sic.add("e_sc_coreenterprise");
        sic.add("e_sc_relationtype");
        sic.add("e_sc_orderno");
        sic.add("e_sc_executedate");
        sic.add("e_sc_description");
        //提款单
        sic.add("loanintcalmethod");
        sic.add("loan_basis");
        sic.add("loan_referencerate");
        sic.add("loan_repaymentway");
        sic.add("loan_stageplan");
        sic.add("loan_settleintmode");
        sic.add("loan_interestsettledplan");
        sic.add("preinterestamount");
        // bankroleentry with bank and shareamount feeds the per-bank share map that genLoanBills
        // sends for syndicated loans.
        sic.add("bankroleentry");
        sic.add("bankrole");
        sic.add("bank");
        sic.add("shareamount");
        //计息计划
        sic.add("interestsubentry");
        sic.add("instctg");
        sic.add("inststartdate");
        sic.add("instenddate");
        sic.add("instdate");
        sic.add("instamount");
        sic.add("inststate");
        sic.add("instdesc");
        return sic;
    }

    /**
     * Handles each bill in turn. The status flags are set first so the single save at the end
     * persists them. The contract is generated and saved before anything else because the loan
     * pushes, the extension push and the write-back query all use its primary key.
     */
    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject initBill : dataEntities) {
            initBill.set("initstatus", InitStatusEnum.INITED.getValue());
            initBill.set("billstatus", BillStatusEnum.AUDIT.getValue());
            logger.info(" 1: 生成合同并且保存入库.");
            DynamicObject contractBill = genContractBill(initBill);
            logger.info(" 2: 生成提款.");
            DynamicObjectCollection loans = initBill.getDynamicObjectCollection("loanentry");
            // Loan bills are pushed only when the bill has loan entries. With none,
            // dealContractSumAmt has already left the contract registered, and write-back is
            // skipped as well.
            if (!EmptyUtil.isEmpty(loans)) {
                this.genLoanBills(initBill, contractBill, loans);
            }
            // Settlement-center bills of type ifm_initbill never get an extension bill. Other
            // types call genExtendBill, which returns at once unless isextend is ticked.
            if (!"ifm_initbill".equals(initBill.getDataEntityType().getName())) {
                logger.info("3: 生成展期.");
                this.genExtendBill(initBill, contractBill, loans);
            }
            if (!EmptyUtil.isEmpty(loans)) {
                logger.info("4. 调用统一的writeBack方法.");
                // Runs after every loan entry of this bill has been pushed, so the query can find
                // the newly created loan bills.
                this.writeBack(contractBill);
            }
        }
        // One save for the whole batch, after all contracts and downstream bills exist. If any
        // earlier step throws, this line is never reached and the bills keep their old status.
        SaveServiceHelper.save(dataEntities);
    }

    /**
     * 回写该合同下已审核且已放款或部分还款的提款单
     * @param contractBill
     */
    private void writeBack(DynamicObject contractBill) {
        // The primary key is cast to Long; it was set from the save result in genContractBill.
        Long contractId = (Long)contractBill.getPkValue();
        QFilter contractFilter = new QFilter("sourcebillid", "=", contractId);
        QFilter statusFilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        // 提款单已放款或者部分还款的才进行回写
        QFilter drawStatusFilter = new QFilter("drawtype", "in", new String[] {DrawTypeEnum.DRAWED.getValue(), DrawTypeEnum.PARTPAYMENT.getValue()});
        // Loan bills point back to the contract through sourcebillid. All three filters must hold,
        // so unaudited loan bills and loan bills that have not been drawn are left out.
        List<Object> loanBillIds = QueryServiceHelper.queryPrimaryKeys("cfm_loanbill", new QFilter[] {contractFilter, statusFilter, drawStatusFilter}, null, -1);
        if (EmptyUtil.isNoEmpty(loanBillIds)) {
            // Keys come back as Object and are cast to Long for the helper. The REPAYMENT type
            // selects which write-back the helper performs.
            LoanWriteBackHelper.writeBack(loanBillIds.stream().map(d -> (Long)d).collect(Collectors.toList()), LoanWBTypeEnum.REPAYMENT);
        }
    }
    /**
     * 生成展期单据
     * @param initBill
     * @param contractBill
     * @param loans
     */
    private void genExtendBill(DynamicObject initBill, DynamicObject contractBill, DynamicObjectCollection loans) {
        Boolean isExtend = initBill.getBoolean("isextend");
        // 未勾选了展期，无需生成展期
        if (!isExtend) {
            return;
        }
        // Investment init bills push to the investment extension entity, and every other type that
        // reaches here uses cfm_contractextendbill.
        String entityName = initBill.getDataEntityType().getName();
        String extendBill = "cfm_contractextendbill";
        if ("cim_invest_initbill".equals(entityName)) {
            extendBill = "cim_invest_extendbill";
        }
        //根据合同生成展期单
        DynamicObject[] extendBills = TmcBotpHelper.push(contractBill, extendBill);
        OperateOption create = OperateOption.create();
        // byInit tells the save that the bill comes from initialization. The other variables carry
        // the renewal terms as text, and a missing date is sent as an empty string.
        create.setVariableValue("byInit", "true");
        create.setVariableValue("contractId", contractBill.getPkValue().toString());
        create.setVariableValue("protocolno", initBill.getString("protocolno"));
        create.setVariableValue("renewaldate", getDatePro(initBill, "renewaldate"));
        create.setVariableValue("renewalexpiredate", getDatePro(initBill, "renewalexpiredate"));
        create.setVariableValue("renewalinteresttype", initBill.getString("renewalinteresttype"));
        create.setVariableValue("renewalinterestrate", String.valueOf(initBill.getBigDecimal("renewalinterestrate")));
        create.setVariableValue("initid", String.valueOf(initBill.getPkValue()));
        // A floating renewal rate also sends the reference rate pk, sign, float points and adjust
        // style. The cycle settings are added only when the style is CYCLE.
        if (InterestTypeEnum.FLOAT.getValue().equals(initBill.getString("renewalinteresttype"))) {
            create.setVariableValue("exreferencerate", String.valueOf(initBill.getDynamicObject("exreferencerate").getPkValue()));
            create.setVariableValue("exratesign", String.valueOf(initBill.getString("exratesign")));
            create.setVariableValue("exratefloatpoint", String.valueOf(initBill.get("exratefloatpoint")));
            create.setVariableValue("exrateadjuststyle", String.valueOf(initBill.getString("exrateadjuststyle")));
            if (RateAdjustStyleEnum.CYCLE.getValue().equals(initBill.getString("exrateadjuststyle"))) {
                create.setVariableValue("exrateadjustcycletype", String.valueOf(initBill.get("exrateadjustcycletype")));
                create.setVariableValue("exrateadjustcycle", String.valueOf(initBill.get("exrateadjustcycle")));
            }
        }
        try {
            // Save, submit and audit are chained, and each step acts only on the ids that the
            // previous step reported as successful.
            OperationResult operationResult = TmcOperateServiceHelper.execOperate("save", extendBill, extendBills, create);
            // An empty success list means the save failed. The message of the first error of the
            // first validation failure is raised as a business exception, and the whole
            // initialization stops.
            if (EmptyUtil.isEmpty((Collection<?>) operationResult.getSuccessPkIds())) {
                throw new KDBizException(String.join(";", operationResult.getValidateResult().getValidateErrors().get(0).getAllErrorInfo().get(0).getMessage()));
            }
            Object[] extendIds = operationResult.getSuccessPkIds().toArray();
            // 提交
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("WF", "TRUE");
            operationResult = TmcOperateServiceHelper.execOperate("submit", extendBill, extendIds, operateOption);
            if (EmptyUtil.isEmpty((Collection<?>) operationResult.getSuccessPkIds())) {
                throw new KDBizException(String.join(";", operationResult.getValidateResult().getValidateErrors().get(0).getAllErrorInfo().get(0).getMessage()));
            }
            // Only the ids that submitted successfully move on to audit.
            extendIds = operationResult.getSuccessPkIds().toArray();
            // 审核
            operationResult = TmcOperateServiceHelper.execOperate("audit", extendBill, extendIds, OperateOption.create());
            if (EmptyUtil.isEmpty((Collection<?>) operationResult.getSuccessPkIds())) {
                throw new KDBizException(String.join(";", operationResult.getValidateResult().getValidateErrors().get(0).getAllErrorInfo().get(0).getMessage()));
            }
        } catch (Exception e) {
            // The exception is logged and then rethrown unchanged, so process stops before it
            // saves the init bills.
            logger.error("生成展期单据出现异常：", e);
            throw e;
        }
    }
    /**
     * @Description: 生成合同的提款计划单据信息
     * @param initBill
     * @param contractBill
     * @param loanBills
     * @return void
     *
     */
    private void genLoanBills(DynamicObject initBill, DynamicObject contractBill, DynamicObjectCollection loanBills) {
        // Each loan entry becomes one operation call on the contract. Nothing carries over between
        // iterations except the app cache key.
        for (DynamicObject loan : loanBills) {
            OperateOption create = OperateOption.create();
            create.setVariableValue("byInit", "true");
            create.setVariableValue("loanbillid", String.valueOf(loan.getLong("loanbillid")));
            create.setVariableValue("loanbillno", loan.getString("loanbillno"));
            create.setVariableValue("datasource", initBill.getString("datasource"));
            create.setVariableValue("drawamount", String.valueOf(loan.getBigDecimal("drawamount")));
            // getDatePro turns each date into yyyyMMdd text, or an empty string when unset.
            // Amounts and rates go through String.valueOf, so a null BigDecimal arrives as the
            // text null.
            create.setVariableValue("loaddate", getDatePro(loan, "loaddate"));
            create.setVariableValue("receivedate", getDatePro(loan, "receivedate"));
            create.setVariableValue("startinstdate", getDatePro(loan, "startinstdate"));
            create.setVariableValue("loanterm", loan.getString("loanterm"));
            create.setVariableValue("expiredate", getDatePro(loan, "expiredate"));
            create.setVariableValue("loanrate", String.valueOf(loan.getBigDecimal("loanrate")));
            // loadacctbank is read without a null check, so every loan entry needs a loading
            // account. The repayment plans below read it the same way.
            create.setVariableValue("loadacctbank", loan.getDynamicObject("loadacctbank").getPkValue().toString());
            create.setVariableValue("loanintcalmethod", loan.getString("loanintcalmethod"));
            create.setVariableValue("loan_basis", loan.getString("loan_basis"));
            // getPkValue sends an empty string when the reference is not set.
            create.setVariableValue("loan_referencerate", getPkValue(loan, "loan_referencerate"));
            create.setVariableValue("loan_repaymentway", loan.getString("loan_repaymentway"));
            create.setVariableValue("loan_stageplan", getPkValue(loan, "loan_stageplan"));
            create.setVariableValue("loan_settleintmode", loan.getString("loan_settleintmode"));
            create.setVariableValue("loan_interestsettledplan", getPkValue(loan, "loan_interestsettledplan"));
            create.setVariableValue("preinterestamount", String.valueOf(loan.getBigDecimal("preinterestamount")));
            create.setVariableValue("creditamount", String.valueOf(loan.getBigDecimal("creditamount")));
            // creditlimit is optional, and its variable is set only when a limit is chosen.
            DynamicObject creditLimit = loan.getDynamicObject("creditlimit");
            if (creditLimit != null) {
                create.setVariableValue("creditlimit", creditLimit.getPkValue().toString());
            }
            create.setVariableValue("repayamount", String.valueOf(loan.getBigDecimal("repayamount")));
            create.setVariableValue("repaydate", getDatePro(loan, "repaydate"));
            create.setVariableValue("payinterestamount", String.valueOf(loan.getBigDecimal("payinterestamount")));
            create.setVariableValue("endinstdate", getDatePro(loan, "endinstdate"));
            create.setVariableValue("endpreinstdate", getDatePro(loan, "endpreinstdate"));
            create.setVariableValue("initid", String.valueOf(initBill.getPkValue()));
            create.setVariableValue("isunifyloanreturn", String.valueOf(loan.getBoolean("isunifyloanreturn")));
            // The float branch depends on the contract's interesttype, which genContractBill
            // copied from the init bill. The reference rate itself is read from the init bill
            // header.
            if (InterestTypeEnum.FLOAT.getValue().equals(contractBill.getString("interesttype"))) {
                create.setVariableValue("interesttype", InterestTypeEnum.FLOAT.getValue());
                create.setVariableValue("referencerate", initBill.getDynamicObject("referencerate").getPkValue().toString());
                create.setVariableValue("loanratesign", String.valueOf(loan.getString("loanratesign")));
                create.setVariableValue("loanratefloatpoint", String.valueOf(loan.get("loanratefloatpoint")));
                create.setVariableValue("loanfloorrate", String.valueOf(loan.get("loanfloorrate")));
                // 增加融资-浮动利率规则和周期的维护。
                if ("ifm_initbill".equals(initBill.getDataEntityType().getName())) {
                    create.setVariableValue("loanrateadjuststyle",String.valueOf(initBill.getString("rateadjuststyle")));
                    if((RateAdjustStyleEnum.CYCLE.getValue().equals(initBill.getString("rateadjuststyle")))) {
                        create.setVariableValue("loanrateadjustdate", getDatePro(initBill, "rateadjustdate"));
                        create.setVariableValue("loanrateadjusttype", String.valueOf(initBill.get("rateadjustcycletype")));
                        create.setVariableValue("loanrateadjustcycle", String.valueOf(initBill.get("rateadjustcycle")));
                    }
                }else {
                    create.setVariableValue("loanrateadjuststyle",String.valueOf(loan.getString("loanrateadjuststyle")));
                    if((RateAdjustStyleEnum.CYCLE.getValue().equals(loan.getString("loanrateadjuststyle")))) {
                        create.setVariableValue("loanrateadjustdate", getDatePro(loan, "loanrateadjustdate"));
                        create.setVariableValue("loanrateadjusttype", String.valueOf(loan.get("loanrateadjusttype")));
                        create.setVariableValue("loanrateadjustcycle", String.valueOf(loan.get("loanrateadjustcycle")));
                    }
                }
            }
            // 展期相关
            if (contractBill.getBoolean("isextend")) {
                create.setVariableValue("loanexpiredate", getDatePro(loan, "loanexpiredate"));
                create.setVariableValue("extrateajustdate", getDatePro(loan, "extrateajustdate"));
                create.setVariableValue("renewalinterestrate", String.valueOf(initBill.getBigDecimal("renewalinterestrate")));
            }
            // 还款计划
            DynamicObjectCollection plans = loan.getDynamicObjectCollection("repaysubentry");
            List<RepayPlanBean> planList = new ArrayList<>();
            // Every plan row gets the loan entry's loadacctbank pk. The whole list is sent as one
            // JSON string, and an empty sub-entry still sends the serialized empty list.
            for (DynamicObject plan : plans) {
                RepayPlanBean rp = new RepayPlanBean();
                planList.add(rp);
                rp.setExrepaymentdate(plan.getDate("exrepaymentdate"));
                rp.setExdrawamount(plan.getBigDecimal("exdrawamount"));
                rp.setRepaymentdesc(plan.getString("repaymentdesc"));
                rp.setRepayState(plan.getString("repaystate"));
                // 是否已预提+实际应计利息带入
                rp.setPayInst(plan.getBoolean("ispayinst"));
                rp.setActualInst(plan.getBigDecimal("actintamt"));
                rp.setLoadAcctBank(loan.getDynamicObject("loadacctbank").getPkValue());
            }
            create.setVariableValue("repaysubentry", SerializationUtils.toJsonString(planList));
            //将提款单id和编号按合同放入缓存
            IAppCache iAppCache = TmcAppCache.get("cfm", "initbill", "init");
            Map<String, String> loanBillInfo = new HashMap<>();
            loanBillInfo.put("loanBillId", String.valueOf(loan.getLong("loanbillid")));
            loanBillInfo.put("loanBillNo", loan.getString("loanbillno"));
            iAppCache.put("tmc_cfm_init_loanbill:" + String.valueOf(contractBill.getPkValue()), loanBillInfo, 300);

            String loanType = initBill.getString("loantype");
            // Loan fee details are forwarded only for non-ifm types.
            if (!"ifm_initbill".equals(initBill.getDataEntityType().getName())) {
                this.dealLoanFeeEntry(loan, loanType, create, initBill);
            }
            // For syndicated loans the bank shares go as a map from bank id text to share amount.
            // A bank listed twice keeps its last share.
            if (LoanTypeEnum.isBanksLoan(loanType)) {
                Map<Object, BigDecimal> bankLoanMap = new HashMap<>();
                DynamicObjectCollection bankLoanEntry = loan.getDynamicObjectCollection("bankroleentry");
                for (DynamicObject bankLoan : bankLoanEntry) {
                    bankLoanMap.put(bankLoan.getString("bank.id"), bankLoan.getBigDecimal("shareamount"));
                }
                create.setVariableValue("bankroleentry", SerializationUtils.toJsonString(bankLoanMap));
            }
            // 组装计息计划数据，传到提款中去
            List<InterestPlanBean> interestPlans = new ArrayList<>();
            // Interest-plan rows are copied field by field in row order and sent as one JSON
            // string.
            DynamicObjectCollection instSubEntry = loan.getDynamicObjectCollection("interestsubentry");
            for (DynamicObject instSubRow : instSubEntry) {
                InterestPlanBean interestPlanBean = new InterestPlanBean().setInstCtg(instSubRow.getString("instctg"))
                    .setInstStartDate(instSubRow.getDate("inststartdate"))
                    .setInstEndDate(instSubRow.getDate("instenddate"))
                    .setInstDate(instSubRow.getDate("instdate"))
                    .setInstAmount(instSubRow.getBigDecimal("instamount"))
                    .setInstState(instSubRow.getString("inststate"))
                    .setInstDesc(instSubRow.getString("instdesc"));
                interestPlans.add(interestPlanBean);
            }
            create.setVariableValue("interestsubentry", SerializationUtils.toJsonString(interestPlans));
            InitBillHelper.dealGmSubEntry(loan,initBill,loanType,create);
            // All gathered variables go to the loanbillinitpushandsave operation on the already
            // saved contract, once per loan entry, using the contract entity that matches the init
            // type.
            OperationResult pushResult = TmcOperateServiceHelper.execOperate("loanbillinitpushandsave", getContractEntityName(initBill),
                new DynamicObject[] {contractBill}, create);
            if (!pushResult.isSuccess()) {
                throw new KDBizException(String.join(";", pushResult.getValidateResult().getValidateErrors().get(0).getAllErrorInfo().get(0).getMessage()));
            }
        }
    }
    /**
     * 保存合同
     * @param initBill
     * @return
     */
    private DynamicObject genContractBill(DynamicObject initBill) {
        // Builds the contract directly rather than by push. It reuses the init bill's
        // loancontractid as the id, and the save result later sets the final id.
        DynamicObject contractBill = BusinessDataServiceHelper.newDynamicObject(getContractEntityName(initBill));
        contractBill.set("id", initBill.get("loancontractid"));
        // The contract starts confirmed. The current user is set as confirmer, creator and
        // modifier, and the current time on all three stamps.
        contractBill.set("confirmstatus", ConfirmStatusEnum.YETCONFIRM.getValue());
        contractBill.set("confirmer", RequestContext.get().getCurrUserId());
        contractBill.set("creator", RequestContext.get().getCurrUserId());
        contractBill.set("modifier", RequestContext.get().getCurrUserId());
        contractBill.set("confirmtime", DateUtils.getCurrentTime());
        contractBill.set("createtime", DateUtils.getCurrentTime());
        contractBill.set("modifytime", DateUtils.getCurrentTime());

        contractBill.set("datasource", initBill.get("datasource"));
        contractBill.set("registorg", initBill.get("registorg"));
        contractBill.set("billstatus", BillStatusEnum.AUDIT.getValue());
        contractBill.set("org", initBill.get("org"));
        // EXECUTING is replaced by REGISTERED in dealContractSumAmt when the bill has no loan
        // entries.
        contractBill.set("contractstatus", LoanContractStatusEnum.EXECUTING.getValue());
        contractBill.set("intcalmethod", initBill.getString("intcalmethod"));
        // 付息调整规则和利率重置调整规则默认为不调整
        contractBill.set("payintadjustrule", AdjustMethodEnum.no_adjust.getValue());
        contractBill.set("rateresetadjustrule", AdjustMethodEnum.no_adjust.getValue());
        contractBill.set("loantype", initBill.getString("loantype"));
        contractBill.set("region", initBill.get("region"));
        // Investment contracts record the debtor type, and all other types record the creditor
        // type.
        if ("cim_invest_initbill".equals(initBill.getDataEntityType().getName())) {
            contractBill.set("debtortype", initBill.get("debtortype"));
        } else {
            contractBill.set("creditortype", initBill.get("creditortype"));
        }
        contractBill.set("textcreditor", initBill.get("textcreditor"));
        contractBill.set("creditor", initBill.get("creditor"));
        contractBill.set("debtor", initBill.get("debtor"));
        contractBill.set("creditorg", initBill.get("creditorg"));
        contractBill.set("clientorg", initBill.get("clientorg"));
        contractBill.set("finproduct", initBill.get("finproduct"));
        contractBill.set("lendernature", initBill.get("lendernature"));
        contractBill.set("textdebtor", initBill.get("textdebtor"));
        contractBill.set("contractno", initBill.get("contractno"));
        contractBill.set("contractname", initBill.get("contractname"));
        contractBill.set("bizdate", initBill.get("bizdate"));
        contractBill.set("startdate", initBill.get("startdate"));
        contractBill.set("currency", initBill.get("currency"));
        contractBill.set("amount", initBill.get("amount"));
        contractBill.set("enddate", initBill.get("enddate"));
        contractBill.set("term", initBill.get("term"));
        contractBill.set("accountbank", initBill.get("accountbank"));
        contractBill.set("loaneracctbank", initBill.get("loaneracctbank"));
        contractBill.set("drawway", initBill.get("drawway"));
        contractBill.set("loanuse", initBill.get("loanuse"));
        contractBill.set("guarantee", initBill.get("guarantee"));
        contractBill.set("description", initBill.get("description"));
        contractBill.set("otherexplain", initBill.get("otherexplain"));
        // 展期时带入续展到期日
        if (initBill.getBoolean("isextend")) {
            contractBill.set("renewalexpiredate", initBill.get("renewalexpiredate"));
        }

        //融资相关
        if ("ifm_initbill".equals(initBill.getDataEntityType().getName())) {
            //债权组织取结算中心的组织，并带入结算中心及受理状态
            contractBill.set("creditorg", initBill.getDynamicObject("settlecenter").getDynamicObject("org"));
            // The creditorg line above runs after the generic creditorg copy, so for ifm_initbill
            // the settlement center's org wins. The settlecenter reference is read without a null
            // check, and the contract is marked accepted by the settlement center.
            contractBill.set("settlecenter", initBill.get("settlecenter"));
            contractBill.set("settlestatus", SettleCenterStatusEnum.ACCEPT.getValue());
        }
        contractBill.set("iscycleloan", initBill.getBoolean("iscycleloan"));
        contractBill.set("interesttype", initBill.get("interesttype"));
        contractBill.set("interestrate", initBill.get("interestrate"));
        // Floating contracts store the rate computed by getRate for the start date. Fixed
        // contracts reuse interestrate as the start rate.
        if (InterestTypeEnum.isFloat(initBill.getString("interesttype"))) {
            //设置起始利率
            contractBill.set("startinterestrate", getRate(initBill));
        } else {
            contractBill.set("startinterestrate", initBill.get("interestrate"));
        }

        contractBill.set("interestsettledplan", initBill.get("interestsettledplan"));
        contractBill.set("settleintmode", initBill.get("settleintmode"));
        contractBill.set("basis", initBill.get("basis"));
        contractBill.set("repaymentway", initBill.get("repaymentway"));
        contractBill.set("stageplan", initBill.get("stageplan"));

        contractBill.set("islimitclause", initBill.get("islimitclause"));
        contractBill.set("limitclauseexplain", initBill.get("limitclauseexplain"));
        contractBill.set("isextend", initBill.get("isextend"));
        // isinit and initid link the contract back to the init bill it came from.
        contractBill.set("isinit", "1");
        contractBill.set("initid", initBill.getPkValue());


        // Float-rate terms are copied only for floating contracts, and cycle settings only when
        // the adjust style is CYCLE; otherwise they stay unset.
        if (InterestTypeEnum.FLOAT.getValue().equals(initBill.get("interesttype"))) {
            contractBill.set("referencerate", initBill.get("referencerate"));
            contractBill.set("ratesign", initBill.get("ratesign"));
            contractBill.set("ratefloatpoint", initBill.get("ratefloatpoint"));
            contractBill.set("rateadjuststyle", initBill.get("rateadjuststyle"));
            contractBill.set("floorrate", initBill.get("floorrate"));
            if(RateAdjustStyleEnum.CYCLE.getValue().equals(initBill.get("rateadjuststyle"))) {
                contractBill.set("rateadjustdate", initBill.get("rateadjustdate"));
                contractBill.set("rateadjustcycletype", initBill.get("rateadjustcycletype"));
                contractBill.set("rateadjustcycle", initBill.get("rateadjustcycle"));
            }
        }
        // A ticked isextend marks the contract extension as audited, in step with the extension
        // bill that genExtendBill audits later.
        if (initBill.getBoolean("isextend")) {
            contractBill.set("extendstatus", ContractExtendStatusEnum.AUDIT.getValue());
        } else {
            contractBill.set("extendstatus", ContractExtendStatusEnum.NOT.getValue());
        }
        // isclientloan is 1 only when a client org is filled in.
        if (EmptyUtil.isEmpty(initBill.get("clientorg"))) {
            contractBill.set("isclientloan", "0");
        } else {
            contractBill.set("isclientloan", "1");
        }
        contractBill.set("overratetype", initBill.get("overratetype"));
        String overRateType = initBill.getString("overratetype");
        // Only one overdue-rate field is filled: floatingratio when the over-rate type is percent,
        // and overrate otherwise.
        if (OverRateTypeEnum.isPercent(overRateType)) {
            contractBill.set("floatingratio", initBill.get("floatingratio"));
        } else {
            contractBill.set("overrate", initBill.get("overrate"));
        }
        // Must run after amount is set, because the not-drawn balance is subtracted from it.
        this.dealContractSumAmt(initBill, contractBill);
        CfmBillSDKHelper.dealInitBillSecondDevFields(initBill, contractBill);
        OperateOption create = OperateOption.create();
        create.setVariableValue("byInit", "true");
        // Fee details and the syndicate, project, trade and supply-chain entries are copied only
        // for non-ifm types. The fee step also puts the fee form id on the same option that the
        // save uses.
        if (!"ifm_initbill".equals(initBill.getDataEntityType().getName())) {
            this.dealContractFeeBill(initBill, contractBill, create);
            this.dealContractBizInfo(initBill, contractBill);
        }
        // srcEntityNumber passes the init entity type to the save operation.
        create.setVariableValue("srcEntityNumber", initBill.getDataEntityType().getName());
        OperationResult save = TmcOperateServiceHelper.execOperate("save", getContractEntityName(initBill), new DynamicObject[] {contractBill}, create);
        if (EmptyUtil.isEmpty((Collection<?>) save.getSuccessPkIds())) {
            throw new KDBizException(String.join(";", save.getValidateResult().getValidateErrors().get(0).getAllErrorInfo().get(0).getMessage()));
        }
        // The id becomes the first successful pk of the save. Guarantee usage, loan pushes,
        // extension and write-back all use this id.
        contractBill.set("id", save.getSuccessPkIds().get(0));
        // Guarantee usage is recorded after the save because it needs the saved contract id.
        this.setContractGmEntry(contractBill, initBill);
        return contractBill;
    }

    /**
     * Maps the init entity to the contract entity that is created and operated on. The ifm, bond
     * and investment types each have their own, and all remaining types, including cfm_initbill_e,
     * share cfm_loancontractbill. getContractEntityByInitBill gives different answers for those
     * remaining types.
     */
    private String getContractEntityName(DynamicObject initBill) {
        String entityName = initBill.getDataEntityType().getName();
        if ("ifm_initbill".equals(entityName)) {
            return "ifm_loancontractbill";
        } else if ("cfm_initbill_bond".equals(entityName)) {
            return "cfm_loancontract_bo";
        } else if ("cim_invest_initbill".equals(entityName)) {
            return "cim_invest_contract";
        }
        return "cfm_loancontractbill";
    }

    /**
     * 提款融资费用明细插值
     * @param loanBill
     * @param loanType
     * @param create
     * @param initBill
     */
    private void dealLoanFeeEntry(DynamicObject loanBill, String loanType, OperateOption create, DynamicObject initBill) {
        // Only fills option variables, namely the serialized fee rows and the fee form id; the
        // loan entry itself is not changed.
        logger.info("  2.1 提款的费用明细.");
        DynamicObjectCollection loanLBs = loanBill.getDynamicObjectCollection("loan_feedetail");
        if (EmptyUtil.isNoEmpty(loanLBs)) {
            // 按首行的类型序列化全部费用明细行
            String loanFeeEntrySeriStr = DynamicObjectSerializeUtil.serialize(loanLBs.toArray(), loanLBs.get(0).getDynamicObjectType());
            create.setVariableValue("loanFeeEntrySeriStr", loanFeeEntrySeriStr);
            boolean isInvestInit = "cim_invest_initbill".equals(initBill.getDataEntityType().getName());
            // Investment bills default to cim_invest_loanbill and others to cfm_loanbill_e_l. The
            // loan-type checks below override either default, so a bank or bond loan gets the bank
            // or bond form even on an investment bill.
            String formId = isInvestInit ? "cim_invest_loanbill" : "cfm_loanbill_e_l";
            if (LoanTypeEnum.BANKLOAN.getValue().equals(loanType) || LoanTypeEnum.BANKSLOAN.getValue().equals(loanType)) {
                formId = "cfm_loanbill_b_l";
            } else if (LoanTypeEnum.BOND.getValue().equals(loanType)) {
                formId = "cfm_loanbill_bond";
            }
            create.setVariableValue("FeeDetailEditPageSaveOp", formId);
        }
    }

    /**
     * 合同-银团信息等的数据处理
     * @param initBill
     * @param contractBill
     */
    private void dealContractBizInfo(DynamicObject initBill, DynamicObject contractBill) {
        // Each of the four blocks replaces a contract entry only when the init bill has rows for
        // it, so an empty source leaves that contract entry as it was. Copied rows are numbered
        // from seq 1 in source order.
        DynamicObjectCollection bankInfos = initBill.getDynamicObjectCollection("banksyndicate_entry");
        if (EmptyUtil.isNoEmpty(bankInfos)) {
            DynamicObjectCollection bankCs = contractBill.getDynamicObjectCollection("banksyndicate_entry");
            bankCs.clear();
            int seq = 1;
            for (DynamicObject bankInfo : bankInfos) {
                DynamicObject bankC = bankCs.addNew();
                bankC.set("seq", seq++);
                bankC.set("e_bankrole", bankInfo.get("e_bankrole"));
                bankC.set("e_bank", bankInfo.get("e_bank"));
                bankC.set("e_shareamount", bankInfo.get("e_shareamount"));
                bankC.set("e_bankdescription", bankInfo.get("e_bankdescription"));
                bankC.set("e_creditlimit", bankInfo.get("e_creditlimit"));
                // Only syndicate rows take their id from the source, through bankentryid. The
                // other three entries set no id.
                bankC.set("id", bankInfo.get("bankentryid"));
            }
        }

        DynamicObjectCollection projectInfos = initBill.getDynamicObjectCollection("project_entry");
        if (EmptyUtil.isNoEmpty(projectInfos)) {
            DynamicObjectCollection projectCs = contractBill.getDynamicObjectCollection("project_entry");
            projectCs.clear();
            int seq = 1;
            for (DynamicObject projectInfo : projectInfos) {
                DynamicObject projectC = projectCs.addNew();
                projectC.set("seq", seq++);
                projectC.set("e_project", projectInfo.get("e_project"));
                projectC.set("e_projdescription", projectInfo.get("e_projdescription"));
            }
        }
        DynamicObjectCollection tradefInfos = initBill.getDynamicObjectCollection("tradefin_entry");
        if (EmptyUtil.isNoEmpty(tradefInfos)) {
            DynamicObjectCollection tradefInfoCs = contractBill.getDynamicObjectCollection("tradefin_entry");
            tradefInfoCs.clear();
            int seq = 1;
            for (DynamicObject tradefInfo : tradefInfos) {
                DynamicObject tradefInfoC = tradefInfoCs.addNew();
                tradefInfoC.set("seq", seq++);
                tradefInfoC.set("e_tf_relationtype", tradefInfo.get("e_tf_relationtype"));
                tradefInfoC.set("e_tf_relatebillno", tradefInfo.get("e_tf_relatebillno"));
                tradefInfoC.set("e_tf_letter", tradefInfo.get("e_tf_letter"));
                tradefInfoC.set("e_tf_beneficiary", tradefInfo.get("e_tf_beneficiary"));
                tradefInfoC.set("e_tf_expiredate", tradefInfo.get("e_tf_expiredate"));
                tradefInfoC.set("e_tf_description", tradefInfo.get("e_tf_description"));
                tradefInfoC.set("e_tf_unpaidamount", tradefInfo.get("e_tf_unpaidamount"));
                tradefInfoC.set("e_tf_currency", tradefInfo.get("e_tf_currency"));
                tradefInfoC.set("e_tf_relatebillid", tradefInfo.get("e_tf_relatebillid"));
            }
        }

        DynamicObjectCollection supplyChainfInfos = initBill.getDynamicObjectCollection("supplychainfin_entry");
        if (EmptyUtil.isNoEmpty(supplyChainfInfos)) {
            DynamicObjectCollection supplyCs = contractBill.getDynamicObjectCollection("supplychainfin_entry");
            supplyCs.clear();
            int seq = 1;
            for (DynamicObject supplyChainfInfo : supplyChainfInfos) {
                DynamicObject supplyC = supplyCs.addNew();
                supplyC.set("seq", seq++);
                supplyC.set("e_sc_coreenterprise", supplyChainfInfo.get("e_sc_coreenterprise"));
                supplyC.set("e_sc_relationtype", supplyChainfInfo.get("e_sc_relationtype"));
                supplyC.set("e_sc_orderno", supplyChainfInfo.get("e_sc_orderno"));
                supplyC.set("e_sc_executedate", supplyChainfInfo.get("e_sc_executedate"));
                supplyC.set("e_sc_description", supplyChainfInfo.get("e_sc_description"));
            }
        }
    }

    /**
     * 合同融资费用明细插值
     * @param initBill
     * @param contractBill
     * @param create
     */
    private void dealContractFeeBill(DynamicObject initBill, DynamicObject contractBill, OperateOption create) {
        // Sets the fee form id and rebuilds the contract fee entry from the init bill's fee rows.
        // With no fee rows, neither the option nor the contract is touched.
        logger.info(" 1.1 合同的费用明细.");
        DynamicObjectCollection initCBs = initBill.getDynamicObjectCollection("feedetail");
        if (EmptyUtil.isNoEmpty(initCBs)) {
            String loanType = initBill.getString("loantype");
            boolean isInvestInit = "cim_invest_initbill".equals(initBill.getDataEntityType().getName());
            // Investment bills default to the investment contract form and others to
            // cfm_loancontract_ic_l. Bank and bond loan types then override either choice.
            String formId = isInvestInit ? "cim_invest_contract" : "cfm_loancontract_ic_l";
            if (LoanTypeEnum.BANKLOAN.getValue().equals(loanType) || LoanTypeEnum.BANKSLOAN.getValue().equals(loanType)) {
                formId = "cfm_loancontract_bl_l";
            } else if (LoanTypeEnum.BOND.getValue().equals(loanType)) {
                formId = "cfm_loancontract_bo";
            }
            create.setVariableValue("FeeDetailEditPageSaveOp", formId);
            // 先删除缺省新增的行，再插值
            DynamicObjectCollection feeDetails = contractBill.getDynamicObjectCollection("feedetail");
            feeDetails.clear();
            int seq = 1;
            for (DynamicObject initCB : initCBs) {
                DynamicObject feeDetail = feeDetails.addNew();
                feeDetail.set("seq", seq++);
                // Contract fee rows are never tied to a loan bill number.
                feeDetail.set("loanbillno", null);
                feeDetail.set("feescheme", initCB.get("feescheme"));
                feeDetail.set("feetype", initCB.get("feetype"));
                feeDetail.set("feepaydate", initCB.get("feepaydate"));
                feeDetail.set("feecurrency", initCB.get("feecurrency"));
                feeDetail.set("feeamt", initCB.get("feeamt"));
                feeDetail.set("feerate", initCB.get("feerate"));
                feeDetail.set("feesettletype", initCB.get("feesettletype"));
                feeDetail.set("feeacctbank", initCB.get("feeacctbank"));
                feeDetail.set("feeoppunittype", initCB.get("feeoppunittype"));
                feeDetail.set("feeoppunit", initCB.get("feeoppunit"));
                feeDetail.set("feeoppunittext", initCB.get("feeoppunittext"));
                feeDetail.set("feeoppacctbank", initCB.get("feeoppacctbank"));
                feeDetail.set("feeoppbebank", initCB.get("feeoppbebank"));
                // 初始化时，是否结算默认为是
                feeDetail.set("feeissettle", "1");
                feeDetail.set("feesource", initCB.get("feesource"));
                feeDetail.set("feeremark", initCB.get("feeremark"));
                feeDetail.set("excrate", initCB.get("excrate"));
            }
        }
    }

    /**
     * 合同提款总金额、未提款、还款总金额、未还款、支付利息总金额、未支付利息
     * @param initBill
     * @param contractBill
     */
    private void dealContractSumAmt(DynamicObject initBill, DynamicObject contractBill) {
        // With no loan entries the contract is downgraded to REGISTERED and none of the amount
        // fields are set.
        DynamicObjectCollection loanEntrys = initBill.getDynamicObjectCollection("loanentry");
        if(EmptyUtil.isEmpty(loanEntrys)){
            contractBill.set("contractstatus", LoanContractStatusEnum.REGISTERED.getValue());
            return;
        }
        BigDecimal drawTAmt = BigDecimal.ZERO;
        BigDecimal repayTAmt = BigDecimal.ZERO;
        BigDecimal payInterestTAmt = BigDecimal.ZERO;
        // Sums drawn, repaid and paid-interest amounts over all loan entries.
        for (DynamicObject loanEntry : loanEntrys) {
            BigDecimal drawAmt = loanEntry.getBigDecimal("drawamount");
            BigDecimal repayAmt = loanEntry.getBigDecimal("repayamount");
            BigDecimal payInterestAmt = loanEntry.getBigDecimal("payinterestamount");
            drawTAmt = drawTAmt.add(drawAmt);
            repayTAmt = repayTAmt.add(repayAmt);
            payInterestTAmt = payInterestTAmt.add(payInterestAmt);
        }
        // Example: a contract of 1000 with entries drawing 600 and 300 and repaying 200 and 100
        // gives drawamount 900, notdrawamount 100, repayamount 300 and notrepayamount 600.
        contractBill.set("drawamount", drawTAmt);
        contractBill.set("notdrawamount", contractBill.getBigDecimal("amount").subtract(drawTAmt));
        contractBill.set("repayamount", repayTAmt);
        // Outstanding principal is drawn minus repaid, not contract amount minus repaid, and
        // outstanding interest is always set to zero.
        contractBill.set("notrepayamount", drawTAmt.subtract(repayTAmt));
        contractBill.set("payinterestamount", payInterestTAmt);
        contractBill.set("notpayinterestamount", BigDecimal.ZERO);
    }

    /**
     * Returns the date as yyyyMMdd text, or an empty string when the property is null. Every date
     * sent as an operation variable goes through here.
     */
    private String getDatePro(DynamicObject loan, String property) {
        Object date = loan.get(property);
        if (date == null) {
            return "";
        }
        return DateUtils.formatString(loan.getDate(property), "yyyyMMdd");
    }

    /**
     * Returns the referenced object's id as text, or an empty string when the reference is empty.
     */
    private String getPkValue(DynamicObject loan, String property) {
        DynamicObject obj = loan.getDynamicObject(property);
        if (EmptyUtil.isNoEmpty(obj)) {
            return obj.getString("id");
        }
        return "";
    }

    /**
     * Collects guarantee-use records from every loan entry's gmsubentry and saves them in one
     * call. Without loan entries nothing is recorded.
     */
    private void setContractGmEntry(DynamicObject contractBill, DynamicObject initBill) {
        DynamicObjectCollection parentEntry = initBill.getDynamicObjectCollection("loanentry");
        if (EmptyUtil.isEmpty(parentEntry)) {
            return;
        }
        DynamicObjectCollection bankSynEntry = initBill.getDynamicObjectCollection("banksyndicate_entry");
        // Share amounts are keyed by bank role text followed by bank id. For example, role R and
        // bank 123 give key R123, and rows missing either part are left out.
        Map<String, BigDecimal> bizAmountMap = new HashMap<>(bankSynEntry.size());
        if (EmptyUtil.isNoEmpty(bankSynEntry)) {
            for (DynamicObject bankSycDo : bankSynEntry) {
                String creditorType = bankSycDo.getString("e_bankrole");
                DynamicObject bankDo = bankSycDo.getDynamicObject("e_bank");
                if (!EmptyUtil.isEmpty(creditorType) && !EmptyUtil.isEmpty(bankDo)) {
                    bizAmountMap.put(creditorType + bankDo.getLong("id"), bankSycDo.getBigDecimal("e_shareamount"));
                }
            }
        }
        //担保合同+债权人类型+债权人去重
        Set<String> gcSet = new HashSet<>();
        // gcSet holds guarantee contract id plus creditor type plus creditor as one string. Its
        // add returns false for a repeat, so each combination is used once across all loan
        // entries.
        List<GuaranteeUseBean> gUseList = new ArrayList<>(8);
        BigDecimal contractAmt = contractBill.getBigDecimal("amount");
        String cParty = contractBill.getString("textcreditor");
        Date startDate = contractBill.getDate("bizdate");
        Date endDate = contractBill.getDate("enddate");
        Long orgId, currencyId;
        String orgName;
        // Investment contracts take the debtor org from creditorg, and others from org. A missing
        // reference becomes id 0 and an empty name, and the currency is handled the same way.
        if ("cim_invest_initbill".equals(initBill.getDataEntityType().getName())) {
            orgId = (Long)Optional.ofNullable(contractBill.getDynamicObject("creditorg")).map(r -> r.getLong("id")).orElse(0L);
            orgName = (String)Optional.ofNullable(contractBill.getDynamicObject("creditorg")).map(r -> r.getString("name")).orElse("");
        } else {
            orgId = (Long)Optional.ofNullable(contractBill.getDynamicObject("org")).map(r -> r.getLong("id")).orElse(0L);
            orgName = (String)Optional.ofNullable(contractBill.getDynamicObject("org")).map(r -> r.getString("name")).orElse("");
        }
        currencyId = (Long)Optional.ofNullable(contractBill.getDynamicObject("currency")).map(r -> r.getLong("id")).orElse(0L);
        // The loan type decides below whether rows with gcreditguarantee ticked are kept.
        boolean isBanks = LoanTypeEnum.isBanksLoan(initBill.getString("loantype"));
        for (DynamicObject parentRow : parentEntry) {
            DynamicObjectCollection subEntry = parentRow.getDynamicObjectCollection("gmsubentry");
            if (EmptyUtil.isEmpty(subEntry)) {
                continue;
            }
            for (DynamicObject subRow : subEntry) {
                //非银团类跳过勾选了gcreditguarantee的行
                if (!isBanks && subRow.getBoolean("gcreditguarantee")) {
                    continue;
                }
                Long gcId = (Long)Optional.ofNullable(subRow.getDynamicObject("gcontract")).map(r -> r.getLong("id")).orElse(0L);
                String creditorType = subRow.getString("gcreditortype");
                Long creditor = subRow.getLong("gcreditor");
                // A row without a guarantee contract gets id 0 and is skipped, as is any repeated
                // combination.
                if (gcId == 0L || !gcSet.add(gcId + creditorType + creditor)) {
                    continue;
                }
                GuaranteeUseBean gUse = new GuaranteeUseBean();
                // Uses the id that genContractBill set from the save result.
                gUse.setSrcBillId(contractBill.getLong("id"));
                // The source type uses the contract entity from getContractEntityByInitBill, not
                // getContractEntityName.
                gUse.setSrcBillType(getContractEntityByInitBill(initBill));
                gUse.setSrcBillNo(contractBill.getString("billno"));
                gUse.setgContractId(gcId);
                // When the row's creditor type and creditor match a syndicate entry, the business
                // amount is that bank's share and the guaranteed amount is the row's gamount.
                // Otherwise both come from the whole contract amount, the guaranteed part as
                // amount times gratio divided by Constants.ONE_HUNDRED.
                gUse.setBizAmount(bizAmountMap.containsKey(creditorType + creditor)
                    ? bizAmountMap.get(creditorType + creditor)
                    : contractAmt);
                gUse.setComment(subRow.getString("gcomment"));
                gUse.setgAmount(bizAmountMap.containsKey(creditorType + creditor)
                    ? subRow.getBigDecimal("gamount")
                    : contractAmt.multiply(subRow.getBigDecimal("gratio")).divide(Constants.ONE_HUNDRED));
                gUse.setgRatio(subRow.getBigDecimal("gratio"));
                gUse.setExchrate(subRow.getBigDecimal("gexchrate"));
                gUse.setgCreditorType(creditorType);
                gUse.setgCreditor(creditor);
                gUse.setgCreditorText(subRow.getString("gcreditortext"));
                gUse.setDebtOrgId(orgId);
                gUse.setDebtOrgText(orgName);
                gUse.setDebtCurrencyId(currencyId);
                gUse.setCparty(cParty);
                gUse.setDebtStartDate(startDate);
                gUse.setDebtEndDate(endDate);
                gUseList.add(gUse);
            }
        }
        // Nothing is saved when every sub-entry row was skipped.
        if (EmptyUtil.isNoEmpty(gUseList)) {
            GuaranteeUseHelper.saveGuaranteeUse(gUseList);
        }
    }

    /**
     * 根据初始化单据类型取对应的合同单据类型
     * @param initBill
     * @return
     */
    private String getContractEntityByInitBill(DynamicObject initBill) {
        // Unlike getContractEntityName, this maps cfm_initbill_e to cfm_loancontract_ic_l and
        // falls back to cfm_loancontract_bl_l for every other type.
        String entityName = initBill.getDataEntityType().getName();
        if ("cfm_initbill_bond".equals(entityName)) {
            return "cfm_loancontract_bo";
        } else if ("cfm_initbill_e".equals(entityName)) {
            return "cfm_loancontract_ic_l";
        } else if ("ifm_initbill".equals(entityName)) {
            return "ifm_loancontractbill";
        } else if ("cim_invest_initbill".equals(entityName)) {
            return "cim_invest_contract";
        }
        return "cfm_loancontract_bl_l";
    }

    /**
     * Computes the floating start rate: the reference rate on the contract start date, shifted by
     * the float points, and never below the floor.
     */
    private BigDecimal getRate(DynamicObject initBill) {
        DynamicObject referenceRate = initBill.getDynamicObject("referencerate");
        // 取参考利率在合同起始日的利率
        Date startDate  = initBill.getDate("startdate");
        BigDecimal rateFloatPoint = initBill.getBigDecimal("ratefloatpoint");
        String rateSign = initBill.getString("ratesign");
        if (EmptyUtil.isNoEmpty(referenceRate) && EmptyUtil.isNoEmpty(startDate)) {
            // Looks up the rate by the reference rate's number. An empty result gives a start rate
            // of zero.
            BigDecimal rate = MarketDataServiceHelper.referRate(referenceRate.getString("number"), startDate, false);
            if (EmptyUtil.isEmpty(rate)) {
                return BigDecimal.ZERO;
            }
            BigDecimal rateFloat = new BigDecimal(BigInteger.ZERO);
            if (EmptyUtil.isNoEmpty(rateFloatPoint) && EmptyUtil.isNoEmpty(rateSign)) {
                // Points are divided by 100 to six places and negated for the SUBTRACT sign.
                // Example: a reference of 3.45 with 50 points added gives 3.45 + 0.500000 =
                // 3.950000.
                rateFloat = rateFloatPoint.divide(Constants.ONE_HUNDRED, 6, RoundingMode.HALF_UP);
                if (RateSignEnum.SUBTRACT.getValue().equals(rateSign)) {
                    rateFloat = rateFloat.negate();
                }
            }
            rate = rate.add(rateFloat);
            BigDecimal floorRate = initBill.getBigDecimal("floorrate");
            floorRate = EmptyUtil.isNoEmpty(floorRate) ? floorRate : BigDecimal.ZERO;
            // The floor applies last, so with floor 4.00 the 3.95 above becomes 4.00. A missing
            // floor counts as zero, so a negative sum returns zero.
            return rate.compareTo(floorRate) >= 0 ? rate : floorRate;
        }
        // Zero is also returned when the reference rate or the start date is missing.
        return BigDecimal.ZERO;
    }
}
