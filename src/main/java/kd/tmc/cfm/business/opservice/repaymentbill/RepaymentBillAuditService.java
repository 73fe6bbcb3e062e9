/*
 * Audits repayment bills: it sets the audit, confirm and settlement statuses on each bill, then
 * submits and audits the interest bills linked to each repayment, then adjusts bond limits for
 * bond-type repayments. All of this happens in `process`, on one list of bills sorted by bizdate.
 * `beforeCommit` then starts the asynchronous loan-bill write-back for the auto-confirmed bills.
 * It also returns credit limit for the auto-confirmed bills whose creditor type is not settlement
 * centre. Both phases rebuild the same sorted list from the same input array.
 */
package kd.tmc.cfm.business.opservice.repaymentbill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.business.service.repay.RepayServiceHelper;
import kd.tmc.cfm.common.bean.LoanWriteParam;
import kd.tmc.cfm.common.enums.ApplyBusinessStatusEnum;
import kd.tmc.cfm.common.enums.ConfirmStatusEnum;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.cfm.common.enums.LoanWBTypeEnum;
import kd.tmc.cfm.common.enums.SettleCenterStatusEnum;
import kd.tmc.cfm.common.helper.BondLimitHelper;
import kd.tmc.cfm.common.helper.BusinessHelper;
import kd.tmc.cfm.common.helper.CfmBillCommonHelper;
import kd.tmc.cfm.common.helper.InterestServiceHelper;
import kd.tmc.cfm.common.helper.LoanWriteBackHelper;
import kd.tmc.cfm.common.repository.InterestBillRepository;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Descption: 还款单审核
 */
public class RepaymentBillAuditService extends AbstractTmcBizOppService {

    /**
     * Used only in `beforeCommit`, to record whether the audit came through workflow and which
     * operation variables were present.
     */
    private static Log logger = LogFactory.getLog(RepaymentBillAuditService.class);


    /**
     * Every field that the later steps read from the bills must be listed here, for example
     * loans.e_loanbill and e_repayamount for the bond-limit and settlement checks, or creditortype
     * for the status and confirm choices.
     */
    @Override
    public List<String> getSelector() {
        List<String> sic = super.getSelector();
        sic.add("loans");
        sic.add(String.join(".", "loans", "e_ispayinst"));
        sic.add(String.join(".", "loans", "e_loanbill"));
        sic.add(String.join(".", "loans", "e_repayamount"));
        sic.add(String.join(".", "loans", "e_convertrepayamt"));
        sic.add("repayapplyf7");
        sic.add("confirmstatus");
        sic.add("lendernature");
        sic.add("datasource");
        sic.add("creditorg");
        sic.add("org");
        sic.add("confirmer");
        sic.add("confirmtime");
        sic.add("accountbank");
        sic.add("loaneracctbank");
        sic.add("productfactory");
        sic.add("returnreason");
        sic.add("debtortype");
        sic.add("debtor");
        sic.add("currency");
        sic.add("creditortype");
        sic.add("creditor");
        sic.add("settlestatus");
        sic.add("amount");
        sic.add("loantype");
        sic.add("bizdate");
        sic.add("auditdate");
        sic.add("auditor");
        sic.add("billno");
        sic.add("isbuyback");
        sic.add("slentryentity");
        sic.add(String.join(".", "slentryentity", "s_repayinst"));
        sic.add(String.join(".", "slentryentity", "s_loanbillno"));
        sic.add(String.join(".", "slentryentity", "s_bankrole"));
        sic.add(String.join(".", "slentryentity", "s_repayamount"));
        sic.add(String.join(".", "slentryentity", "s_bank"));
        return sic;
    }

    /**
     * Sorting by bizdate ascending means that when a batch holds several repayments, the earlier
     * ones are handled first in every step. The three steps share that one sorted list.
     */
    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        /*
         *  1.填充单据状态、确认状态、结算状态
         *  2.判断“是否自动确认”参数，若自动确认,则填充确认信息
         *  3.处理子利息单：若子利息单为“保存”状态，则先提交；未审核的子利息单再审核
         *  4.处理债券额度
         */
        List<DynamicObject> repayBills = Arrays.stream(dataEntities).sorted(Comparator.comparing(d -> d.getDate("bizdate")))
                .collect(Collectors.toList());

        // Runs first, so the interest and bond steps below work on bills whose header statuses are
        // already set in memory.
        this.fillHeadProps(repayBills);

        this.dealIntBills(repayBills);
        this.dealBondLimit(repayBills);
    }

    /**
     * A settlement-centre creditor never auto-confirms here, whatever `BusinessHelper` says. Other
     * bills follow the helper's setting.
     */
    private boolean isAutoConfirm(DynamicObject repay) {
        return !CreditorTypeEnum.SETTLECENTER.getValue().equals(repay.getString("creditortype")) && BusinessHelper.isAutoConfirm(repay);
    }

    /**
     * Every bill becomes audited and waiting-confirm. Only settlement-centre bills get a
     * settlement status: `cfm_repaymentbill` gets SUBMIT and any other entity type gets ACCEPT.
     * After that, only the auto-confirm bills receive confirm info, and their linked repayment
     * applications (repayapplyf7) are marked as handed.
     */
    private void fillHeadProps(List<DynamicObject> repayBills) {
        for (DynamicObject repay : repayBills) {
            repay.set("billstatus", BillStatusEnum.AUDIT.getValue());
            repay.set("confirmstatus", ConfirmStatusEnum.WAITCONFIRM.getValue());
            String creditorType = repay.getString("creditortype");
            if(CreditorTypeEnum.SETTLECENTER.getValue().equals(creditorType)) {
                String entityName = repay.getDataEntityType().getName();
                if("cfm_repaymentbill".equals(entityName)) {
                    repay.set("settlestatus", SettleCenterStatusEnum.SUBMIT.getValue());
                }else {
                    repay.set("settlestatus", SettleCenterStatusEnum.ACCEPT.getValue());
                }
            }
        }
        // Both helper calls are skipped when no bill in the batch auto-confirms.
        List<DynamicObject> autoRepayBills = repayBills.stream().filter(this::isAutoConfirm).collect(Collectors.toList());
        if(!autoRepayBills.isEmpty()) {
            BusinessHelper.fillConfirmInfo(autoRepayBills);
            CfmBillCommonHelper.updateApplyBizStatus(autoRepayBills, "repayapplyf7", "cfm_repayapplybill", ApplyBusinessStatusEnum.HANDED.getValue());
        }
    }

    private void dealBondLimit(List<DynamicObject> repayBills) {
        // Keeps only bond-type repayments, by reassigning the parameter. If none remain, no query
        // is run.
        repayBills = repayBills.stream().filter(d -> LoanTypeEnum.isBond(d.getString("loantype"))).collect(Collectors.toList());
        if (EmptyUtil.isEmpty(repayBills)) {
            return;
        }
        // Collects the loan bill id of every loans entry across all bond repayments. These ids
        // feed one batched query.
        List<Long> loanBillIds = new ArrayList<>(repayBills.size());
        for (DynamicObject repayBill : repayBills) {
            loanBillIds.addAll(repayBill.getDynamicObjectCollection("loans").stream().map(d -> d.getLong("e_loanbill.id")).collect(Collectors.toList()));
        }
        // Reads the bond loan bills with their occupied bond limit. Ids that do not belong to
        // `cfm_loanbill_bond` simply come back missing.
        DynamicObjectCollection loanBills = QueryServiceHelper.query(
                "cfm_loanbill_bond",
                "id,occupybondlimit,billno,drawamount",
                new QFilter[]{new QFilter("id", "in", loanBillIds)});
        if (EmptyUtil.isEmpty(loanBills)) {
            return;
        }

        // Indexes the query result by id, so each loans entry finds its bond loan bill in one
        // lookup.
        Map<Long, DynamicObject> loanBillMap = loanBills.stream().collect(Collectors.toMap(d -> d.getLong("id"), d -> d));
        for (DynamicObject repayBill : repayBills) {
            for (DynamicObject loan : repayBill.getDynamicObjectCollection("loans")) {
                Long loanbillId = loan.getLong("e_loanbill.id");
                DynamicObject cfmLoanbillBond = loanBillMap.get(loanbillId);
                // Skips entries whose loan bill was not returned by the bond query.
                if (cfmLoanbillBond == null) {
                    continue;
                }
                Long occupyBondLimitId = cfmLoanbillBond.getLong("occupybondlimit");
                // The limit is changed by this entry's e_repayamount, and only when the loan bill
                // occupies a bond limit.
                if (EmptyUtil.isNoEmpty(occupyBondLimitId)) {
                    BondLimitHelper.changeLimitOnRepaymentAudit(cfmLoanbillBond, occupyBondLimitId, loan.getBigDecimal("e_repayamount"));
                }
            }
        }
    }

    /**
     * Runs after `process`, on a freshly sorted list. Only auto-confirmed bills contribute loan
     * bills to the write-back and candidates for credit return.
     */
    @Override
    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
        List<DynamicObject> repayBills = Arrays.stream(dataEntities).sorted(Comparator.comparing(d -> d.getDate("bizdate")))
                .collect(Collectors.toList());

        // 收集自动确认的还款单及其借款单
        List<DynamicObject> autoRepayBills = new ArrayList<>(10);
        Set<Long> loanBillIds = new HashSet<>(16);
        for (DynamicObject repayBill : repayBills) {
            // Uses the helper directly rather than this class's `isAutoConfirm`. Settlement-centre
            // bills can therefore be collected here, and `isReturnCreditLimit` later removes them
            // from the credit return.
            if (BusinessHelper.isAutoConfirm(repayBill)) {
                autoRepayBills.add(repayBill);
                for (DynamicObject entry : repayBill.getDynamicObjectCollection("loans")) {
                    loanBillIds.add(entry.getDynamicObject("e_loanbill").getLong("id"));
                }
            }
        }

        Map<String, String> operationVariable = this.getOperationVariable();
        // The workflow flag is accepted under either key case. In this method it is only logged.
        boolean isWf = operationVariable.containsKey("WF") || operationVariable.containsKey("wf");
        logger.info("是否使用工作流审核: {}, variable: {}", isWf, operationVariable);
        // One flag covers the whole write-back: it is true if any bill in the batch is a bond
        // repayment, even if that bill is not auto-confirmed.
        boolean isbond = repayBills.stream().anyMatch(repayBill -> LoanTypeEnum.isBond(repayBill.getString("loantype")));
        // 回写
        LoanWriteBackHelper.asyncWriteBack(LoanWriteParam.build(new ArrayList<>(loanBillIds), LoanWBTypeEnum.REPAYMENT).setBond(isbond));

        // 归还信用额度
        List<DynamicObject> returnCreditRepayBills = autoRepayBills.stream().filter(this::isReturnCreditLimit).collect(Collectors.toList());
        // Receives only auto-confirmed bills whose creditor type is not settlement centre. The
        // list may be empty.
        RepayServiceHelper.returnCreditLimit(returnCreditRepayBills);
    }

    /**
     * 债权方类型不为“结算中心”的还款单才归还信用额度
     */
    private boolean isReturnCreditLimit(DynamicObject repayBill) {
        // The same creditortype value that drives the settlement status in `fillHeadProps`.
        String creditorType = repayBill.getString("creditortype");
        return !CreditorTypeEnum.isSettleCenter(creditorType);
    }

    /**
     * For each repayment, marks which of its interest bills belong to a fully repaid loan. It then
     * submits the interest bills that are still saved and audits every one not yet audited,
     * passing the settlement map and the auto-confirm flag as operation variables.
     */
    private void dealIntBills(List<DynamicObject> repayBills) {
        //1、获取子利息单
        List<Long> billIds = BusinessHelper.getBizBillIds(repayBills);
        // Loads every interest bill whose repaymentid is one of this batch's bills. If there are
        // none, the whole step is skipped.
        DynamicObject[] interestBills = InterestBillRepository.loadInterestBills(
                new QFilter("repaymentid", "in", billIds),
                "id,repaymentid,loantype,loanbillno,billno,billstatus,actualinstamt,convertintamt,isinit");
        if (EmptyUtil.isEmpty(interestBills)) {
            return;
        }

        //2. 更新实际利息
        InterestServiceHelper.updateActIntAmtByHbfx(interestBills);

        //3.审核子利息单
        String repayEntityName = repayBills.get(0).getDynamicObjectType().getName();
        // The interest entity is derived from the first bill's entity name, so the batch is
        // assumed to hold one repayment entity type.
        String interestEntity = CfmBillCommonHelper.getInterestEntity(repayEntityName);
        // Groups the interest bills by the repayment they belong to. A repayment with no group is
        // skipped.
        Map<Long, List<DynamicObject>> interestBillMap = Arrays.stream(interestBills).collect(Collectors.groupingBy(d -> d.getLong("repaymentid")));
        for (DynamicObject repay : repayBills) {
            List<DynamicObject> instBills = interestBillMap.get(repay.getLong("id"));
            if (EmptyUtil.isEmpty(instBills)) {
                continue;
            }

            //保存额度清结算信息  key->单号 value->是否清结算
            Map<String, Boolean> loanBillMap = new HashMap<>();
            DynamicObjectCollection loans = repay.getDynamicObjectCollection("loans");
            for(DynamicObject loan : loans) {
                DynamicObject loanBill = loan.getDynamicObject("e_loanbill");
                BigDecimal notRepayAmount = loanBill.getBigDecimal("notrepayamount");
                BigDecimal rePayAmount = loan.getBigDecimal("e_repayamount");
                // A loan counts as cleared when this entry repays exactly the outstanding amount.
                // With notrepayamount 1000 and e_repayamount 1000, the flag is true. With a
                // repayment of 400, it is false. `compareTo` treats 1000.00 and 1000 as equal.
                loanBillMap.put(loanBill.getString("number"), notRepayAmount.compareTo(rePayAmount) == 0);
            }

            Map<Object, Boolean> intBillMap = new HashMap<>();
            for(DynamicObject instBill : instBills) {
                Boolean isSettled = loanBillMap.get(instBill.getString("loanbillno"));
                // An interest bill whose loanbillno matches no loan in this repayment is recorded
                // as not cleared.
                intBillMap.put(instBill.getString("billno"), (EmptyUtil.isEmpty(isSettled)) ? Boolean.FALSE : isSettled);
            }
            // 自动确认处理
            boolean repayAutoConfirm = BusinessHelper.isAutoConfirm(repay);
            OperateOption option = OperateOption.create();
            // These variables travel into the interest bills' submit and audit operations. WF is
            // always TRUE, so those child operations run as workflow-driven.
            option.setVariableValue("repayAutoConfirm", repayAutoConfirm ? "true" : "false");//自动确认还款单
            option.setVariableValue("settleinfo", SerializationUtils.toJsonString(intBillMap));//额度清结算信息
            option.setVariableValue("WF","TRUE");

            //已存在且为“保存”状态，则先执行提交操作
            Object[] saveStatusInts = instBills.stream().filter(v -> BillStatusEnum.isSave(v.getString("billstatus"))).map(d -> d.get("id")).toArray();
            if (EmptyUtil.isNoEmpty(saveStatusInts)) {
                TmcOperateServiceHelper.execOperate("submit", interestEntity, saveStatusInts, option);
            }

            // Status values come from the snapshot loaded before the submit, so bills just
            // submitted are still picked up here and audited in the same pass.
            Object[] waiteAuditInts = instBills.stream().filter(v -> !BillStatusEnum.isAudit(v.getString("billstatus"))).map(d -> d.get("id")).toArray();
            if (EmptyUtil.isNoEmpty(waiteAuditInts)) {
                TmcOperateServiceHelper.execOperate("audit", interestEntity, waiteAuditInts, option);
            }
        }
    }
}
