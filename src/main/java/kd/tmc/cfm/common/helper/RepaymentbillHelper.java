/*
 * Repayment bills: giving back (and taking back) the guarantee use of the repaid loans, the
 * syndicate bank repayments and their sums, the repayment date and way checks, the interest of an
 * installment, the total amount and the default investor and syndicate rows of a new repayment.
 */
package kd.tmc.cfm.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.common.enums.ConfirmStatusEnum;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.cfm.common.enums.RepayStateEnum;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.RepaymentWayEnum;
import kd.tmc.fbp.common.helper.GuaranteeUseHelper;
import kd.tmc.fbp.common.model.guaranteeuse.GuaranteeUseReturnBean;
import kd.tmc.fbp.common.model.interest.IntBillDetailExtInfo;
import kd.tmc.fbp.common.model.interest.IntBillExtInfo;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * Static helpers over repayment bills. The guarantee methods turn each repaid loan entry into
 * GuaranteeUseReturnBean records and hand them to GuaranteeUseHelper in one batch. The
 * default-entry methods fill investor or syndicate rows on the repay bill in place. The
 * syndicate-sum methods run in order: getRepaySlBankDs builds the data set, and getRepaySlBanks
 * reduces it to per loan-and-bank totals.
 */
public class RepaymentbillHelper {


    /**
     * 还款释放担保占用：每条担保占用按其担保比例释放本次还款本金；银团按银行、债券按投资人还款金额释放
     */
    public static void returnGuaranteeUse(DynamicObject[] repayBills) {
        // The first pass gathers loan bill ids from every repay bill, so that all guarantee uses
        // are read with a single query.
        Set<Long> loanBillIds = new HashSet<>();
        for (DynamicObject repayBill : repayBills) {
            repayBill.getDynamicObjectCollection("loans").stream().filter(e -> e.getDynamicObject("e_loanbill") != null)
                    .forEach(e -> loanBillIds.add(e.getDynamicObject("e_loanbill").getLong("id")));
        }
        // With no loan bill on any entry there is nothing to release, so the method returns before
        // querying.
        if (loanBillIds.isEmpty()) {
            return;
        }
        // Only audited guarantee uses are read. They are grouped by source loan id, so a loan with
        // several guarantee uses produces one return bean per use.
        Map<Long, List<DynamicObject>> guaranteeUseMap = QueryServiceHelper.query("gm_guaranteeuse", "id,gsrcbillid,gratio,gcreditor",
                new QFilter("gsrcbillid", "in", loanBillIds).and("billstatus", "=", BillStatusEnum.AUDIT.getValue()).toArray())
                .stream().collect(Collectors.groupingBy(d -> d.getLong("gsrcbillid")));
        List<GuaranteeUseReturnBean> returns = new ArrayList<>();
        for (DynamicObject repayBill : repayBills) {
            // The currency's amount precision sets the scale the released amount is rounded to.
            int precision = BatchIntBillHelper.getAmtPrecision(repayBill.getDynamicObject("currency"));
            for (DynamicObject loanEntry : repayBill.getDynamicObjectCollection("loans")) {
                DynamicObject loanBill = loanEntry.getDynamicObject("e_loanbill");
                if (loanBill == null) {
                    continue;
                }
                long loanBillId = loanBill.getLong("id");
                // The creditor map is built per loan bill, from that repay bill's syndicate and
                // bond investor rows.
                Map<Long, BigDecimal> creditorRepayMap = getCreditorRepayMap(repayBill, loanBillId);
                for (DynamicObject guaranteeUse : guaranteeUseMap.getOrDefault(loanBillId, new ArrayList<>())) {
                    // If the guarantee's creditor has its own repayment on this bill, that amount
                    // is released. Otherwise the whole principal repaid on the loan entry is used.
                    BigDecimal repayAmt = creditorRepayMap.getOrDefault(guaranteeUse.getLong("gcreditor"), loanEntry.getBigDecimal("e_repayamount"));
                    // A ratio that is zero or negative is treated as 100, so the full repaid
                    // amount is released.
                    BigDecimal ratio = guaranteeUse.getBigDecimal("gratio").signum() > 0 ? guaranteeUse.getBigDecimal("gratio") : Constants.ONE_HUNDRED;
                    GuaranteeUseReturnBean returnBean = buildReturnBean(repayBill);
                    returnBean.setgUseId(guaranteeUse.getLong("id"));
                    returnBean.setSrcBillId(loanBillId);
                    // Example: 1,000,000 repaid with gratio 60 at precision 2 gives 1,000,000 × 60
                    // / 100 = 600,000.00. With gratio 0 the result is 1,000,000.00.
                    returnBean.setReturnAmount(repayAmt.multiply(ratio).divide(Constants.ONE_HUNDRED, precision, RoundingMode.HALF_UP));
                    returns.add(returnBean);
                }
            }
        }
        // All beans from all repay bills go to the guarantee service in one call. Nothing is
        // called when no guarantee use matched.
        if (!returns.isEmpty()) {
            GuaranteeUseHelper.returnGuaranteeUse(returns);
        }
    }

    /**
     * 取消还款释放的担保占用：按还款单、借款单撤回此前的释放
     */
    public static void cancelReturnGuaranteeUse(DynamicObject[] repayBills) {
        // Cancel beans carry only the repay bill identity and the loan id, with no guarantee use
        // id or amount. Earlier releases are therefore withdrawn per repay bill and loan bill.
        List<GuaranteeUseReturnBean> returns = new ArrayList<>();
        for (DynamicObject repayBill : repayBills) {
            for (DynamicObject loanEntry : repayBill.getDynamicObjectCollection("loans")) {
                DynamicObject loanBill = loanEntry.getDynamicObject("e_loanbill");
                if (loanBill != null) {
                    GuaranteeUseReturnBean returnBean = buildReturnBean(repayBill);
                    returnBean.setSrcBillId(loanBill.getLong("id"));
                    returns.add(returnBean);
                }
            }
        }
        if (!returns.isEmpty()) {
            GuaranteeUseHelper.cancelReturnGuaranteeUse(returns);
        }
    }

    /**
     * Fills the identity of the releasing document that release and cancel both send: the id, the
     * entity name, the billno, and bizdate as the return date.
     */
    private static GuaranteeUseReturnBean buildReturnBean(DynamicObject repayBill) {
        GuaranteeUseReturnBean returnBean = new GuaranteeUseReturnBean();
        returnBean.setReturnBillId(repayBill.getLong("id"));
        returnBean.setReturnBillType(repayBill.getDynamicObjectType().getName());
        returnBean.setReturnBillNo(repayBill.getString("billno"));
        returnBean.setReturnDate(repayBill.getDate("bizdate"));
        return returnBean;
    }

    /**
     * 本次还款按债权人（银团银行、债券投资人）的还本金额
     */
    private static Map<Long, BigDecimal> getCreditorRepayMap(DynamicObject repayBill, long loanBillId) {
        // Keys are creditor ids: bank ids from syndicate rows and investor ids from bond buyback
        // rows. Rows for the same creditor are summed; for example, bank rows of 300 and 200 give
        // 500.
        Map<Long, BigDecimal> creditorRepayMap = new HashMap<>();
        for (DynamicObject slEntry : repayBill.getDynamicObjectCollection("slentryentity")) {
            // Syndicate rows that have no bank are skipped, and only rows of the given loan bill
            // count.
            if (slEntry.getDynamicObject("s_bank") != null && slEntry.getLong("s_loanbillno.id") == loanBillId) {
                creditorRepayMap.merge(slEntry.getLong("s_bank.id"), slEntry.getBigDecimal("s_repayamount"), BigDecimal::add);
            }
        }
        for (DynamicObject investEntry : repayBill.getDynamicObjectCollection("buyback_entry")) {
            if (investEntry.getLong("e_bondbillno.id") == loanBillId) {
                creditorRepayMap.merge(investEntry.getLong("e_investorid"), investEntry.getBigDecimal("e_buybackamt"), BigDecimal::add);
            }
        }
        return creditorRepayMap;
    }

    /**
     * 还款日期不能早于借款单的日期字段（如最近还款日），不满足时返回该日期（yyyy-MM-dd）
     */
    public static String checkRepayDate(DynamicObject repayBill, Date repayDate, String dateField) {
        // A null repay date skips the check and reports no conflict.
        if (repayDate == null) {
            return null;
        }
        // Among the loans whose date is after the repay date, the latest is kept. Example: repay
        // on day 10 against loans dated day 12 and day 15 returns day 15. A null result means the
        // date passes.
        Date latest = null;
        for (DynamicObject loanEntry : repayBill.getDynamicObjectCollection("loans")) {
            DynamicObject loanBill = loanEntry.getDynamicObject("e_loanbill");
            Date date = loanBill == null ? null : loanBill.getDate(dateField);
            if (date != null && repayDate.before(date) && (latest == null || date.after(latest))) {
                latest = date;
            }
        }
        return latest == null ? null : DateUtils.formatString(latest, "yyyy-MM-dd");
    }

    /**
     * 等额类还款方式（按还款期次计划还本付息）
     */
    public static boolean checkRepayWay(String repaymentWay) {
        // Only delegates to the repayment-way enum; any extra rule has to be added there.
        return RepaymentWayEnum.isHbfx(repaymentWay);
    }

    /**
     * 第repaySeqNo期（付息计划按付息日排序）的计划利息
     */
    public static IntBillExtInfo getLoanRepayIntBillInfo(DynamicObject loanBill, int repaySeqNo) {
        // Plans without an interest date are dropped and the rest are sorted ascending. repaySeqNo
        // is 1-based over this sorted list, not over the stored entry order.
        List<DynamicObject> intPlans = loanBill.getDynamicObjectCollection("interest_entry").stream()
                .filter(d -> d.getDate("interesdate") != null)
                .sorted(Comparator.comparing(d -> d.getDate("interesdate"))).collect(Collectors.toList());
        // A period outside 1 to the number of dated plans returns null.
        if (repaySeqNo < 1 || repaySeqNo > intPlans.size()) {
            return null;
        }
        DynamicObject intPlan = intPlans.get(repaySeqNo - 1);
        IntBillExtInfo intBill = new IntBillExtInfo();
        intBill.setBeginDate(intPlan.getDate("intstartdate"));
        intBill.setEndDate(intPlan.getDate("intenddate"));
        intBill.setBizDate(intPlan.getDate("interesdate"));
        List<IntBillDetailExtInfo> details = new ArrayList<>();
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal floatInt = BigDecimal.ZERO;
        // The bill's amount and float interest are the sums of its detail rows. Benchmark interest
        // is amount minus float interest, both per row and in total.
        for (DynamicObject subEntry : intPlan.getDynamicObjectCollection("interest_subentry")) {
            IntBillDetailExtInfo detail = new IntBillDetailExtInfo();
            detail.setBeginDate(subEntry.getDate("intereststartdate"));
            detail.setEndDate(subEntry.getDate("interestenddate"));
            detail.setDays(subEntry.getInt("interestdate"));
            detail.setBasisDay(subEntry.getInt("interestdays"));
            detail.setPrinciple(subEntry.getBigDecimal("interestbalance"));
            detail.setRate(subEntry.getBigDecimal("interestrate"));
            detail.setAmount(subEntry.getBigDecimal("interestamount"));
            detail.setFloatRate(subEntry.getBigDecimal("floatrate"));
            detail.setFloatInt(subEntry.getBigDecimal("floatint"));
            detail.setBenchmarkInt(subEntry.getBigDecimal("interestamount").subtract(subEntry.getBigDecimal("floatint")));
            details.add(detail);
            amount = amount.add(detail.getAmount());
            floatInt = floatInt.add(detail.getFloatInt());
        }
        // When a plan has no detail rows, its interestcalamount is used as the amount. Float
        // interest stays zero, so benchmark interest equals the amount.
        if (details.isEmpty()) {
            amount = intPlan.getBigDecimal("interestcalamount");
        }
        intBill.setAmount(amount);
        intBill.setFloatInt(floatInt);
        intBill.setBenchmarkInt(amount.subtract(floatInt));
        intBill.setExtDetails(details);
        return intBill;
    }

    /**
     * 本次还款的期次：还款计划按还款日期排序后第一条未还清的计划
     */
    public static int getRepaySeqNo(Long loanBillId) {
        // Selecting entry fields returns one row per repay plan of the loan. Plans without a
        // repayment date are dropped and the rest are sorted by date.
        List<DynamicObject> repayPlans = QueryServiceHelper.query("cfm_loanbill",
                "repayplan_entry.exrepaymentdate exrepaymentdate,repayplan_entry.repaystate repaystate",
                new QFilter("id", "=", loanBillId).toArray()).stream()
                .filter(d -> d.getDate("exrepaymentdate") != null)
                .sorted(Comparator.comparing(d -> d.getDate("exrepaymentdate"))).collect(Collectors.toList());
        // Returns the 1-based position of the first plan that is not paid. Example: if plans 1 and
        // 2 are paid and plan 3 is not, the result is 3.
        for (int i = 0; i < repayPlans.size(); i++) {
            if (!RepayStateEnum.isPayed(repayPlans.get(i).getString("repaystate"))) {
                return i + 1;
            }
        }
        // When every plan is paid, the last period number is returned. A loan with no dated plans
        // gives 0.
        return repayPlans.size();
    }

    /**
     * 借款单已提交、审核的还款单的银团还款明细
     */
    public static DataSet getRepaySlBankDs(Set<Long> loanBillIds) {
        // Every status except saved is included. getRepaySlBanks can narrow the rows further with
        // onlyConfirmed.
        return QueryServiceHelper.queryDataSet("getRepaySlBanks", "cfm_repaymentbill",
                "billstatus,confirmstatus,slentryentity.s_loanbillno loanid,slentryentity.s_bank bankid,"
                        + "slentryentity.s_repayamount srepayamount",
                new QFilter[]{new QFilter("slentryentity.s_loanbillno", "in", loanBillIds),
                        new QFilter("billstatus", "!=", BillStatusEnum.SAVE.getValue())}, null);
    }

    /**
     * 按借款单id+银行id汇总已还银团本金；onlyConfirmed 为真时只计已审核且已确认的还款
     */
    public static Map<String, BigDecimal> getRepaySlBanks(DataSet repaySlBankDs, boolean onlyConfirmed) {
        // The key is the loan id string followed directly by the bank id string; for example, loan
        // 100 and bank 200 give "100200". Callers must build lookup keys the same way.
        Map<String, BigDecimal> slBankRepayMap = new HashMap<>();
        while (repaySlBankDs.hasNext()) {
            Row row = repaySlBankDs.next();
            // With onlyConfirmed, only rows that are both audited and confirmed are summed.
            // Without it, every row of the data set is summed.
            if (onlyConfirmed && (!BillStatusEnum.isAudit(row.getString("billstatus"))
                    || !ConfirmStatusEnum.isYetconfirm(row.getString("confirmstatus")))) {
                continue;
            }
            // A null repayment amount adds zero, so the key still appears in the map.
            BigDecimal repayAmount = row.getBigDecimal("srepayamount");
            slBankRepayMap.merge(row.getString("loanid") + row.getString("bankid"),
                    repayAmount == null ? BigDecimal.ZERO : repayAmount, BigDecimal::add);
        }
        return slBankRepayMap;
    }

    /**
     * 还款合计（含利息）= 还款本金 + 本期支付的实付利息
     */
    public static BigDecimal getTotalAmt(DynamicObject repayBill) {
        // Actual interest is counted only on entries flagged e_ispayinst. Unflagged entries add
        // nothing.
        BigDecimal interest = repayBill.getDynamicObjectCollection("loans").stream().filter(e -> e.getBoolean("e_ispayinst"))
                .map(e -> e.getBigDecimal("e_actintamt")).reduce(BigDecimal.ZERO, BigDecimal::add);
        return repayBill.getBigDecimal("amount").add(interest);
    }

    /**
     * 债券还款的默认信息：给定的表头默认值，及按各投资人可投金额拆分还款本金的投资人分录
     */
    public static void setBondDefaultInfo(DynamicObject repayBill, Map<String, Object> defaultValues) {
        // Non-bond bills are left untouched, and the defaults are not applied to them either.
        if (!LoanTypeEnum.isBond(repayBill.getString("loantype"))) {
            return;
        }
        // The header defaults are applied even when investor rows already exist. Only the row
        // allocation below is skipped in that case.
        defaultValues.forEach(repayBill::set);
        DynamicObjectCollection investEntrys = repayBill.getDynamicObjectCollection("buyback_entry");
        // Existing investor rows are kept as they are, so the allocation runs only while the
        // buyback entry is empty.
        if (!investEntrys.isEmpty()) {
            return;
        }
        int precision = BatchIntBillHelper.getAmtPrecision(repayBill.getDynamicObject("currency"));
        for (DynamicObject loanEntry : repayBill.getDynamicObjectCollection("loans")) {
            DynamicObject bondBill = loanEntry.getDynamicObject("e_loanbill");
            // Loan bills whose type has no investor_entry are skipped.
            if (bondBill == null || !bondBill.containsProperty("investor_entry")) {
                continue;
            }
            DynamicObjectCollection investors = bondBill.getDynamicObjectCollection("investor_entry");
            // The weight is the available investment when any investor has one above zero;
            // otherwise it is the invested amount. Investors with a zero weight get no row.
            String weightField = investors.stream().anyMatch(d -> d.getBigDecimal("e_avalinvestamt").signum() > 0)
                    ? "e_avalinvestamt" : "e_investamount";
            List<DynamicObject> weighted = investors.stream().filter(d -> d.getBigDecimal(weightField).signum() > 0)
                    .collect(Collectors.toList());
            BigDecimal weightSum = weighted.stream().map(d -> d.getBigDecimal(weightField)).reduce(BigDecimal.ZERO, BigDecimal::add);
            BigDecimal repayAmt = loanEntry.getBigDecimal("e_repayamount");
            BigDecimal assigned = BigDecimal.ZERO;
            for (int i = 0; i < weighted.size(); i++) {
                DynamicObject investor = weighted.get(i);
                // Every investor except the last gets a rounded proportional share, and the last
                // takes the remainder, so the shares add up exactly to the repaid amount. Example:
                // 100 split over three equal weights at precision 2 gives 33.33, 33.33 and 34.34…
                // no: 33.33, 33.33 and 33.34.
                BigDecimal share = i == weighted.size() - 1 ? repayAmt.subtract(assigned)
                        : repayAmt.multiply(investor.getBigDecimal(weightField)).divide(weightSum, precision, RoundingMode.HALF_UP);
                assigned = assigned.add(share);
                DynamicObject investEntry = investEntrys.addNew();
                investEntry.set("e_bondbillno", bondBill);
                investEntry.set("e_investentryid", investor.getLong("id"));
                investEntry.set("e_investortype", investor.get("e_investortype"));
                investEntry.set("e_investorid", investor.get("e_investorid"));
                investEntry.set("e_buybackamt", share);
            }
        }
    }

    /**
     * 银团还款：借款分录的金额（loanField）按各银行份额拆到银团分录（slField），
     * 借款单尚无银团分录时按借款单的银团信息生成
     */
    public static void setSlBankRepayDefaultEntrys(DynamicObject repayBill, String loanField, String slField) {
        // Only syndicate loans get syndicate rows. All other loan types are left as they are.
        if (!LoanTypeEnum.isBanksLoan(repayBill.getString("loantype"))) {
            return;
        }
        DynamicObject currency = repayBill.getDynamicObject("currency");
        DynamicObjectCollection slEntrys = repayBill.getDynamicObjectCollection("slentryentity");
        for (DynamicObject loanEntry : repayBill.getDynamicObjectCollection("loans")) {
            DynamicObject loanBill = loanEntry.getDynamicObject("e_loanbill");
            if (loanBill == null) {
                continue;
            }
            long loanBillId = loanBill.getLong("id");
            // These are the syndicate rows already on the repay bill for this loan. Rows a user
            // has entered are kept and only their amounts are redistributed.
            List<DynamicObject> loanSlEntrys = slEntrys.stream().filter(d -> d.getDynamicObject("s_loanbillno") != null
                    && d.getDynamicObject("s_loanbillno").getLong("id") == loanBillId).collect(Collectors.toList());
            // When the loan has no rows yet, one row is created per syndicate bank of the loan
            // bill. It carries the bank's share amount, and both currencies are set to the repay
            // bill's currency.
            if (loanSlEntrys.isEmpty()) {
                for (DynamicObject bankEntry : loanBill.getDynamicObjectCollection("banksyndicate_entry")) {
                    DynamicObject slEntry = slEntrys.addNew();
                    slEntry.set("s_loanbillno", loanBill);
                    slEntry.set("s_bankrole", bankEntry.getString("e_bankrole"));
                    slEntry.set("s_bank", bankEntry.getDynamicObject("e_bank"));
                    slEntry.set("s_loancurrency", currency);
                    slEntry.set("s_loanamount", bankEntry.getBigDecimal("e_shareamount"));
                    slEntry.set("s_instcurrency", currency);
                    loanSlEntrys.add(slEntry);
                }
            }
            // The loan entry's loanField amount is split across this loan's rows into slField by
            // BatchIntBillHelper.
            BatchIntBillHelper.setSlBankEntryAmount(loanSlEntrys, loanEntry.getBigDecimal(loanField), slField, currency, true);
        }
    }
}
