/*
 * Writes the results of confirmed draws, repayments and interest payments back to the loan bills
 * and their contracts, recomputed from the stored bills each time (so audit and unaudit both come
 * out right): drawn and undrawn amounts of the contract, repaid and unpaid amounts, draw type and
 * repay-plan states of the loan bill, paid interest, interest dates and interest-plan states.
 */
package kd.tmc.cfm.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cfm.common.bean.LoanWriteParam;
import kd.tmc.cfm.common.enums.ConfirmStatusEnum;
import kd.tmc.cfm.common.enums.DrawTypeEnum;
import kd.tmc.cfm.common.enums.LoanContractStatusEnum;
import kd.tmc.cfm.common.enums.LoanWBTypeEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * Recomputes a loan bill's derived fields from the stored bills that feed it, rather than adding
 * or subtracting deltas, so running it again after any audit or unaudit gives the same totals.
 * Repayment, interest and contract totals count only audited bills, and also confirmed bills
 * unless the call comes from integration (effectiveFilters). The public writeBack methods load the
 * loan bills by id, or take one given bill. UPDATECONTRACT goes to updateContracts, and every
 * other type is dispatched by writeBackLoanBill. Within a type, updateRepayAmount runs before
 * allocateRepayPlan and updateDrawType because both read repayamount and notrepayamount.
 */
public class LoanWriteBackHelper {

    private static final String BOND_LOAN_ENTITY = "cfm_loanbill_bond";

    /** 借款单实体，按id查找借款单时依次查找 */
    private static final List<String> LOAN_ENTITIES = Arrays.asList("cfm_loanbill", BOND_LOAN_ENTITY,
            "cim_invest_loanbill", "ifm_loanbill");

    /** 还款计划状态：已还、部分还款、未还 */
    private static final String PLAN_PAYED = "payed";
    private static final String PLAN_PARTPAY = "partpay";
    private static final String PLAN_UNPAY = "unpay";

    /** 付息计划状态：已付、未付 */
    private static final String INT_PAYED = "1";
    private static final String INT_UNPAY = "0";

    /**
     * In the contract branch only contracts are saved, not the loan bills. Every other type saves
     * all loaded bills, even a type that changes nothing.
     */
    public static void writeBack(LoanWriteParam param) {
        List<DynamicObject> loanBills = loadLoanBills(param);
        if (param.getWbType() == LoanWBTypeEnum.UPDATECONTRACT) {
            updateContracts(loanBills, param.isFromIsc());
            return;
        }
        for (DynamicObject loanBill : loanBills) {
            writeBackLoanBill(param, loanBill);
        }
        SaveServiceHelper.save(loanBills.toArray(new DynamicObject[0]));
    }

    /** 在给定的借款单上反写，需重新保存借款单时保存 */
    public static void writeBack(LoanWriteParam param, DynamicObject loanBill) {
        if (param.getWbType() == LoanWBTypeEnum.UPDATECONTRACT) {
            updateContracts(Collections.singletonList(loanBill), param.isFromIsc());
            return;
        }
        writeBackLoanBill(param, loanBill);
        // The given bill is changed in memory either way. It is written only when the parameter
        // asks for a re-save.
        if (param.isReSaveLoan()) {
            SaveServiceHelper.save(new DynamicObject[]{loanBill});
        }
    }

    public static void writeBack(List<Long> loanBillIds, LoanWBTypeEnum type) {
        writeBack(LoanWriteParam.build(loanBillIds, type));
    }

    public static void writeBack(Long loanBillId, LoanWBTypeEnum type) {
        writeBack(LoanWriteParam.build(loanBillId, type));
    }

    /** 没有异步执行器，同步反写 */
    public static void asyncWriteBack(LoanWriteParam param) {
        // Runs on the caller's thread exactly as writeBack does.
        writeBack(param);
    }

    /**
     * 是否已付最后一期利息：最后付息日不早于最后还款日
     */
    public static boolean isPayLastInst(DynamicObject loanBill) {
        Date lastRepayDate = loanBill.getDate("lastrepaydate");
        Date lastPayInstDate = loanBill.getDate("lastpayinstdate");
        // A missing date on either side gives false. A last interest date equal to the last repay
        // date counts as paid.
        return lastRepayDate != null && lastPayInstDate != null && lastPayInstDate.compareTo(lastRepayDate) >= 0;
    }

    private static void writeBackLoanBill(LoanWriteParam param, DynamicObject loanBill) {
        // 债券借款单的放款状态按回售分组由债券处理确定
        boolean setDrawType = !(param.isBond() && BOND_LOAN_ENTITY.equals(loanBill.getDataEntityType().getName()));
        switch (param.getWbType()) {
            case REPAYMENT:
                updateRepayAmount(loanBill, param.isFromIsc());
                allocateRepayPlan(loanBill);
                if (setDrawType) {
                    updateDrawType(loanBill);
                }
                break;
            // Recomputes the repaid amounts and the plan split the same way as REPAYMENT, but
            // leaves drawtype alone.
            case UPDATEAMOUNT:
                updateRepayAmount(loanBill, param.isFromIsc());
                allocateRepayPlan(loanBill);
                break;
            case INTEREST:
                updateInterest(loanBill, param.isFromIsc());
                if (setDrawType) {
                    updateDrawType(loanBill);
                }
                break;
            // The plan is generated first so that a bill with no plan still gets one entry to
            // allocate to.
            case REPAYPLAN:
                genRepayPlan(loanBill);
                allocateRepayPlan(loanBill);
                break;
            // Other types change nothing here.
            default:
                break;
        }
    }

    /**
     * 已还金额、未还金额、最后还款日：该借款单已审核且已确认的还款单（来自集成的只看已审核）
     */
    private static void updateRepayAmount(DynamicObject loanBill, boolean fromIsc) {
        long loanBillId = loanBill.getLong("id");
        String repayEntity = CfmBillCommonHelper.getRepayEntity(loanBill.getDataEntityType().getName());
        DynamicObjectCollection rows = QueryServiceHelper.query(repayEntity,
                "bizdate,loans.e_loanbill loanbillid,loans.e_repayamount repayamount",
                effectiveFilters(new QFilter("loans.e_loanbill", "=", loanBillId), fromIsc));
        BigDecimal repayAmount = BigDecimal.ZERO;
        Date lastRepayDate = null;
        for (DynamicObject row : rows) {
            // A repayment bill can list several loans, so rows for the other loans on the same
            // bill are skipped.
            if (row.getLong("loanbillid") != loanBillId) {
                continue;
            }
            repayAmount = repayAmount.add(row.getBigDecimal("repayamount"));
            lastRepayDate = max(lastRepayDate, row.getDate("bizdate"));
        }
        loanBill.set("repayamount", repayAmount);
        // Example: drawn 1000 with repayments of 300 and 200 gives repayamount 500 and
        // notrepayamount 500. lastrepaydate becomes null when there are no rows.
        loanBill.set("notrepayamount", loanBill.getBigDecimal("drawamount").subtract(repayAmount));
        loanBill.set("lastrepaydate", lastRepayDate);
    }

    /**
     * 已付利息、已计息到日期、最后付息日：该借款单已审核且已确认的利息单；付息计划中计息结束日
     * 不晚于已计息到日期的为已付
     */
    private static void updateInterest(DynamicObject loanBill, boolean fromIsc) {
        String intEntity = CfmBillCommonHelper.getInterestEntity(loanBill.getDataEntityType().getName());
        DynamicObjectCollection rows = QueryServiceHelper.query(intEntity, "actualinstamt,endinstdate,bizdate",
                effectiveFilters(new QFilter("sourcebillid", "=", loanBill.getLong("id")), fromIsc));
        BigDecimal payedIntAmount = BigDecimal.ZERO;
        Date endIntDate = null;
        Date lastPayIntDate = null;
        for (DynamicObject row : rows) {
            payedIntAmount = payedIntAmount.add(row.getBigDecimal("actualinstamt"));
            endIntDate = max(endIntDate, row.getDate("endinstdate"));
            lastPayIntDate = max(lastPayIntDate, row.getDate("bizdate"));
        }
        loanBill.set("payedintamount", payedIntAmount);
        // With no interest bills endinstdate becomes null, which marks every interest plan entry
        // unpaid below.
        loanBill.set("endinstdate", endIntDate);
        loanBill.set("lastpayinstdate", lastPayIntDate);
        for (DynamicObject intPlan : loanBill.getDynamicObjectCollection("interest_entry")) {
            Date planEndDate = intPlan.getDate("intenddate");
            // A plan entry that ends on the same day as the latest interest end date counts as
            // paid.
            boolean payed = endIntDate != null && planEndDate != null && planEndDate.compareTo(endIntDate) <= 0;
            intPlan.set("intstate", payed ? INT_PAYED : INT_UNPAY);
        }
    }

    private static QFilter[] effectiveFilters(QFilter filter, boolean fromIsc) {
        QFilter audited = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        if (fromIsc) {
            return new QFilter[]{filter, audited};
        }
        return new QFilter[]{filter, audited, new QFilter("confirmstatus", "=", ConfirmStatusEnum.YETCONFIRM.getValue())};
    }

    /**
     * 放款状态（已放款的借款单）：未还款为已提款，有未还金额为部分还款，还清后已付最后一期利息为
     * 结清，否则为全部还款
     */
    private static void updateDrawType(DynamicObject loanBill) {
        // A bill with no draw type (not yet drawn) keeps it empty.
        if (EmptyUtil.isEmpty(loanBill.getString("drawtype"))) {
            return;
        }
        String drawType;
        // Example: repaid 0 gives drawn. Repaid 300 of 1000 gives part payment. Repaid 1000 gives
        // closed out if the last interest has been paid, and all repaid otherwise.
        if (loanBill.getBigDecimal("repayamount").signum() == 0) {
            drawType = DrawTypeEnum.DRAWED.getValue();
        } else if (loanBill.getBigDecimal("notrepayamount").signum() > 0) {
            drawType = DrawTypeEnum.PARTPAYMENT.getValue();
        } else {
            drawType = isPayLastInst(loanBill) ? DrawTypeEnum.CLOSEOUT.getValue() : DrawTypeEnum.ALLPAYMENT.getValue();
        }
        loanBill.set("drawtype", drawType);
    }

    /** 没有还款计划时按到期日一次还清生成 */
    private static void genRepayPlan(DynamicObject loanBill) {
        DynamicObjectCollection plans = loanBill.getDynamicObjectCollection("repayplan_entry");
        Date expireDate = loanBill.getDate("expiredate");
        // A plan is added only when there is none, the bill has an expire date and the drawn
        // amount is positive. It is one entry, seq 1, for the whole drawn amount.
        if (plans.isEmpty() && expireDate != null && loanBill.getBigDecimal("drawamount").signum() > 0) {
            DynamicObject plan = plans.addNew();
            plan.set("seq", 1);
            plan.set("exrepaymentdate", expireDate);
            plan.set("exdrawamount", loanBill.getBigDecimal("drawamount"));
        }
    }

    /**
     * 已还金额按计划还款日先后分摊到还款计划，得出各期已还、未还金额和状态
     */
    private static void allocateRepayPlan(DynamicObject loanBill) {
        // A sorted copy is used, so the stored order of the entries does not change. Entries with
        // no planned date come last.
        List<DynamicObject> plans = new ArrayList<>(loanBill.getDynamicObjectCollection("repayplan_entry"));
        plans.sort(Comparator.comparing(p -> p.getDate("exrepaymentdate"), Comparator.nullsLast(Comparator.naturalOrder())));
        BigDecimal left = loanBill.getBigDecimal("repayamount");
        for (DynamicObject plan : plans) {
            BigDecimal planAmount = plan.getBigDecimal("exdrawamount");
            // Example: repaid 1500 across plans of 1000 and 1000 gives 1000 paid and 500 part
            // paid, and any later entry is unpaid. The floor at zero keeps a negative repayamount
            // from giving any entry a negative repaid amount.
            BigDecimal repaid = left.min(planAmount).max(BigDecimal.ZERO);
            left = left.subtract(repaid);
            plan.set("erepayamount", repaid);
            plan.set("enotrepayamount", planAmount.subtract(repaid));
            String state = repaid.compareTo(planAmount) >= 0 ? PLAN_PAYED : repaid.signum() > 0 ? PLAN_PARTPAY : PLAN_UNPAY;
            plan.set("repaystate", state);
        }
    }

    /**
     * 合同已提款金额为其已审核且已确认（来自集成的只看已审核）的借款单放款金额之和，未提款金额为合同金额减已提款；
     * 有提款的已登记合同转为执行中，提款全部撤销的执行中合同回到已登记
     */
    private static void updateContracts(List<DynamicObject> loanBills, boolean fromIsc) {
        // Bills are grouped by contract, and the first loan bill per contract is kept. Its entity
        // names decide which contract and loan entities are queried.
        Map<Long, DynamicObject> contractLoans = new LinkedHashMap<>();
        for (DynamicObject loanBill : loanBills) {
            DynamicObject contract = loanBill.getDynamicObject("loancontractbill");
            if (contract != null) {
                contractLoans.putIfAbsent(contract.getLong("id"), loanBill);
            }
        }
        List<DynamicObject> contracts = new ArrayList<>(contractLoans.size());
        for (Map.Entry<Long, DynamicObject> entry : contractLoans.entrySet()) {
            DynamicObject loanBill = entry.getValue();
            String contractEntity = loanBill.getDynamicObject("loancontractbill").getDataEntityType().getName();
            DynamicObject contract = BusinessDataServiceHelper.loadSingle(contractEntity, "id,amount,drawamount,notdrawamount,contractstatus",
                    new QFilter[]{new QFilter("id", "=", entry.getKey())});
            if (contract == null) {
                continue;
            }
            BigDecimal drawAmount = BigDecimal.ZERO;
            // Only loan bills of the same entity as the kept bill are added into the contract's
            // drawn amount.
            DynamicObjectCollection rows = QueryServiceHelper.query(loanBill.getDataEntityType().getName(), "drawamount",
                    effectiveFilters(new QFilter("loancontractbill", "=", entry.getKey()), fromIsc));
            for (DynamicObject row : rows) {
                drawAmount = drawAmount.add(row.getBigDecimal("drawamount"));
            }
            contract.set("drawamount", drawAmount);
            contract.set("notdrawamount", contract.getBigDecimal("amount").subtract(drawAmount));
            String status = contract.getString("contractstatus");
            // A registered contract with draws becomes executing, and an executing contract with
            // no draws goes back to registered. Every other status is left alone.
            if (drawAmount.signum() > 0 && LoanContractStatusEnum.isRegistered(status)) {
                contract.set("contractstatus", LoanContractStatusEnum.EXECUTING.getValue());
            } else if (drawAmount.signum() == 0 && LoanContractStatusEnum.isExecuting(status)) {
                contract.set("contractstatus", LoanContractStatusEnum.REGISTERED.getValue());
            }
            contracts.add(contract);
        }
        if (!contracts.isEmpty()) {
            SaveServiceHelper.save(contracts.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 按id取借款单：按单据反写时先在这些单据的实体中找，债券反写先在债券借款单中找，再依次找其他借款单实体
     */
    private static List<DynamicObject> loadLoanBills(LoanWriteParam param) {
        Set<Long> ids = new LinkedHashSet<>();
        for (Long id : param.getLoanBillIds()) {
            // Null and zero ids are dropped, and duplicates collapse.
            if (id != null && id != 0L) {
                ids.add(id);
            }
        }
        // Search order is the entities of the given bills first, then the bond entity for a bond
        // write-back, then the fixed list. The set keeps the first position of each entity, so
        // none is queried twice.
        Set<String> entities = new LinkedHashSet<>();
        if (param.getLoanBills() != null) {
            param.getLoanBills().forEach(b -> entities.add(b.getDataEntityType().getName()));
        }
        if (param.isBond()) {
            entities.add(BOND_LOAN_ENTITY);
        }
        entities.addAll(LOAN_ENTITIES);
        List<DynamicObject> loanBills = new ArrayList<>(ids.size());
        for (String entity : entities) {
            if (ids.isEmpty()) {
                break;
            }
            for (DynamicObject loanBill : BusinessDataServiceHelper.load(entity, "id,drawamount,repayamount,notrepayamount,lastrepaydate,"
                    + "lastpayinstdate,payedintamount,endinstdate,drawtype,expiredate,loancontractbill,repayplan_entry.seq,"
                    + "repayplan_entry.exrepaymentdate,repayplan_entry.exdrawamount,repayplan_entry.erepayamount,"
                    + "repayplan_entry.enotrepayamount,repayplan_entry.repaystate,interest_entry.intenddate,interest_entry.intstate",
                    new QFilter[]{new QFilter("id", "in", ids)})) {
                loanBills.add(loanBill);
                // A found id is removed, so a later entity cannot load a second bill for it, and
                // the loop ends once every id is found.
                ids.remove(loanBill.getLong("id"));
            }
        }
        return loanBills;
    }

    /**
     * Null-tolerant later-of-two: a null side yields the other, and equal dates return b.
     */
    private static Date max(Date a, Date b) {
        if (a == null) {
            return b;
        }
        return b == null || a.after(b) ? a : b;
    }
}
