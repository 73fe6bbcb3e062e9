/*
 * Interest calculation of loan bills. The period [start, end) is cut wherever the principal
 * outstanding (the loan's unpaid amount plus the audited repayments made after that day), the
 * yearly rate (rate history of the loan: tiered rates or audited rate adjustments) or the overdue
 * state changes, and at year ends for the actual/actual bases. Each piece gives principal * rate% * days / basis days, rounded to
 * the currency's precision; the pieces are the detail rows interest and accrual bills show.
 */
package kd.tmc.cfm.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.common.bean.InterestCalcRequest;
import kd.tmc.cfm.common.enums.OverRateTypeEnum;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.BasisEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.InterestTypeEnum;
import kd.tmc.fbp.common.enums.RateSignEnum;
import kd.tmc.fbp.common.model.interest.IntBillDetailExtInfo;
import kd.tmc.fbp.common.model.interest.IntBillExtInfo;

/**
 * The two callInt entry points feed calc. The request form rebuilds each day's principal from the
 * loan's live outstanding amount plus its audited repayments. The repayment form charges a fixed
 * principal from the start-interest date and has no repayment cuts. calc gathers the cut dates,
 * walks consecutive [from, to) pieces, merges neighbours whose principal, rate, basis days and
 * spread match, and then prices each piece. addDetail copies the pieces into bill entries; the
 * pay-interest variant also adds running totals. Every Date is converted to a LocalDate in the
 * system default zone.
 */
public class InterestCalcHelper {


    /** 借据实体及其还款单实体 */
    private static final String[][] LOAN_REPAY_ENTITYS = {{"cfm_loanbill", "cfm_repaymentbill"},
            {"cfm_loanbill_bond", "cfm_repaymentbill"}, {"ifm_loanbill", "ifm_repaymentbill"},
            {"cim_invest_loanbill", "cim_invest_repaybill"}};

    /**
     * 按借据未还本金计算期间[开始日, 结束日)的利息
     */
    public static IntBillExtInfo callInt(InterestCalcRequest request) {
        DynamicObject loanBill = request.getLoanBill();
        Date endDate = request.getEndDate();
        Date expireDate = getExpireDate(loanBill);
        // 不计逾期利息时只计到到期日
        if (!request.isCalcOverInt() && expireDate != null && endDate != null && endDate.after(expireDate)) {
            endDate = expireDate;
        }
        return calc(loanBill, request.getStartDate(), endDate, null);
    }

    /**
     * 还本付息：按本次还款本金计算从起息日至结息日的利息
     */
    public static IntBillExtInfo callInt(DynamicObject loanBill, Date endDate, BigDecimal repayAmt) {
        // With a fixed principal the repayment map is empty. Pieces then split only at rate
        // changes, expiry and year starts, and all of them carry the same principal.
        return calc(loanBill, CfmBillCommonHelper.getStartIntDate(loanBill), endDate, repayAmt);
    }

    /**
     * 结息日：借据已还清时不晚于最后还款日
     */
    public static Date getEndIntDate(DynamicObject loanBill, Date endDate) {
        Date lastRepayDate = loanBill.getDate("lastrepaydate");
        // This applies only when the loan is fully repaid (outstanding zero or below) and the last
        // repayment comes before the requested date. Example: repaid 10 Mar and asked for 31 Mar
        // returns 10 Mar.
        if (endDate != null && lastRepayDate != null && getOutstanding(loanBill).signum() <= 0
                && lastRepayDate.before(endDate)) {
            return lastRepayDate;
        }
        return endDate;
    }

    /**
     * 按id取完整的借据（各借据实体中查找）
     */
    public static DynamicObject getLoanBill(Object loanBillId) {
        // Entities are checked in array order, and the first one that holds the id is loaded. The
        // result is null when no entity holds it.
        for (String[] entitys : LOAN_REPAY_ENTITYS) {
            if (QueryServiceHelper.exists(entitys[0], loanBillId)) {
                return BusinessDataServiceHelper.loadSingle(loanBillId, entitys[0]);
            }
        }
        return null;
    }

    /**
     * 计息明细写入单据的明细分录（重算时替换原有明细）
     */
    public static void addDetail(DynamicObjectCollection entrys, List<IntBillDetailExtInfo> details) {
        // Clearing first makes a recalculation replace the old rows. seq is read after addNew, so
        // numbering starts at 1.
        entrys.clear();
        for (IntBillDetailExtInfo detail : details) {
            DynamicObject entry = entrys.addNew();
            entry.set("seq", entrys.size());
            entry.set("inststartdate", detail.getBeginDate());
            entry.set("instenddate", detail.getEndDate());
            entry.set("instdays", detail.getDays());
            entry.set("instprincipalamt", detail.getPrinciple());
            entry.set("rate", detail.getRate());
            entry.set("ratetrandays", detail.getBasisDay());
            entry.set("floatrate", detail.getFloatRate());
            // The benchmark rate is not stored on the detail; it is derived as the total rate
            // minus the spread.
            entry.set("benchmarkrate", detail.getRate().subtract(detail.getFloatRate()));
            entry.set("instamt", detail.getAmount());
            entry.set("benchmarkint", detail.getBenchmarkInt());
            entry.set("floatint", detail.getFloatInt());
        }
    }

    /**
     * 计息明细写入付息单：另记累计利息，SOFR类借据记观察期天数及利率确认日
     */
    public static void addDetail(DynamicObjectCollection entrys, List<IntBillDetailExtInfo> details, DynamicObject loanBill) {
        addDetail(entrys, details);
        boolean isSofr = loanBill.getBoolean("issofrrate");
        int lookDays = loanBill.getInt("rateresetdays");
        BigDecimal totalInt = BigDecimal.ZERO;
        // lasttotalint is the sum before the row and curtotalint the sum including it. Row amounts
        // 10 and 20 give (0, 10) and (10, 30). totalint holds only the row's own amount.
        for (int i = 0; i < entrys.size(); i++) {
            DynamicObject entry = entrys.get(i);
            BigDecimal instAmt = entry.getBigDecimal("instamt");
            entry.set("lasttotalint", totalInt);
            totalInt = totalInt.add(instAmt);
            entry.set("curtotalint", totalInt);
            entry.set("totalint", instAmt);
            if (isSofr) {
                entry.set("lookdays", lookDays);
                // The rate is confirmed rateresetdays before the piece starts. A piece starting 1
                // Apr with 5 days gets 27 Mar.
                entry.set("confirmratedate", plusDays(entry.getDate("inststartdate"), -lookDays));
            }
        }
    }

    private static IntBillExtInfo calc(DynamicObject loanBill, Date startDate, Date endDate, BigDecimal fixedPrincipal) {
        // Missing inputs return null, and so does an empty or inverted period.
        if (loanBill == null || startDate == null || endDate == null) {
            return null;
        }
        LocalDate start = toLocal(startDate);
        LocalDate end = toLocal(endDate);
        if (!end.isAfter(start)) {
            return null;
        }
        String basis = loanBill.getString("basis");
        int precision = BatchIntBillHelper.getAmtPrecision(loanBill.getDynamicObject("currency"));
        TreeMap<LocalDate, BigDecimal> rates = getRateHistory(loanBill);
        TreeMap<LocalDate, BigDecimal> repays = fixedPrincipal == null ? getRepayments(loanBill) : new TreeMap<>();
        BigDecimal outstanding = fixedPrincipal == null ? getOutstanding(loanBill) : fixedPrincipal;
        LocalDate expire = toLocal(getExpireDate(loanBill));
        BigDecimal floatRate = getFloatRate(loanBill);

        // 分段点：利率变更、还款、到期、（实际/实际）年末
        TreeSet<LocalDate> cuts = new TreeSet<>();
        cuts.add(start);
        cuts.add(end);
        cuts.addAll(rates.keySet());
        cuts.addAll(repays.keySet());
        if (expire != null) {
            cuts.add(expire);
        }
        if (isActualActual(basis)) {
            // For actual/actual bases, 1 Jan of each following year up to the end's year is added
            // as a cut. No piece then spans a year boundary, so the length of the from-year is
            // right for the whole piece. Example: 15 Dec to 15 Jan of the next year splits at 1
            // Jan.
            for (int year = start.getYear() + 1; year <= end.getYear(); year++) {
                cuts.add(LocalDate.of(year, 1, 1));
            }
        }
        List<IntBillDetailExtInfo> details = new ArrayList<>();
        LocalDate from = start;
        // The subset keeps cuts strictly after start up to and including end. Older rate dates,
        // including LocalDate.MIN, and any dates past end are dropped.
        for (LocalDate to : cuts.subSet(start, false, end, true)) {
            // Principal is the outstanding amount now plus the repayments dated after from.
            // Example: outstanding 600, repayments 300 on day 10 and 100 on day 20. A piece from
            // day 1 carries 1000, from day 10 carries 700, and from day 20 carries 600.
            BigDecimal principal = outstanding.add(sum(repays.tailMap(from, false)));
            // From the expiry day on, the overdue rate replaces the normal rate and the spread is
            // set to zero.
            boolean overdue = expire != null && !from.isBefore(expire);
            BigDecimal rate = getRate(rates, from);
            BigDecimal curFloatRate = floatRate;
            if (overdue) {
                rate = getOverdueRate(loanBill, rate);
                curFloatRate = BigDecimal.ZERO;
            }
            int days = getDays(basis, from, to);
            int basisDay = getBasisDay(basis, from);
            IntBillDetailExtInfo last = details.isEmpty() ? null : details.get(details.size() - 1);
            // compareTo treats 5.0 and 5.00 as equal. A year cut between two 365-day years at the
            // same rate and principal therefore merges back into one row.
            if (last != null && last.getPrinciple().compareTo(principal) == 0 && last.getRate().compareTo(rate) == 0
                    && last.getBasisDay() == basisDay && last.getFloatRate().compareTo(curFloatRate) == 0) {
                // Detail end dates are inclusive, one day before the exclusive cut.
                last.setEndDate(toDate(to.minusDays(1)));
                last.setDays(last.getDays() + days);
            } else {
                IntBillDetailExtInfo detail = new IntBillDetailExtInfo();
                detail.setBeginDate(toDate(from));
                detail.setEndDate(toDate(to.minusDays(1)));
                detail.setDays(days);
                detail.setBasisDay(basisDay);
                detail.setPrinciple(principal);
                detail.setRate(rate);
                detail.setFloatRate(curFloatRate);
                details.add(detail);
            }
            from = to;
        }

        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal benchmarkInt = BigDecimal.ZERO;
        for (IntBillDetailExtInfo detail : details) {
            // Each piece is rounded on its own and the totals add the rounded pieces. The total
            // can therefore differ slightly from pricing the whole period at once.
            BigDecimal detailAmt = interest(detail.getPrinciple(), detail.getRate(), detail, precision);
            // The float interest is the piece amount minus the benchmark interest, so the two
            // always add back to the piece amount.
            BigDecimal detailBenchmarkInt = interest(detail.getPrinciple(), detail.getRate().subtract(detail.getFloatRate()), detail, precision);
            detail.setAmount(detailAmt);
            detail.setBenchmarkInt(detailBenchmarkInt);
            detail.setFloatInt(detailAmt.subtract(detailBenchmarkInt));
            amount = amount.add(detailAmt);
            benchmarkInt = benchmarkInt.add(detailBenchmarkInt);
        }
        IntBillExtInfo intBill = new IntBillExtInfo();
        intBill.setBeginDate(toDate(start));
        // The header end is inclusive, while bizdate carries the exclusive end date.
        intBill.setEndDate(toDate(end.minusDays(1)));
        intBill.setBizDate(toDate(end));
        intBill.setAmount(amount);
        intBill.setBenchmarkInt(benchmarkInt);
        intBill.setFloatInt(amount.subtract(benchmarkInt));
        intBill.setExtDetails(details);
        return intBill;
    }

    private static BigDecimal interest(BigDecimal principal, BigDecimal rate, IntBillDetailExtInfo detail, int precision) {
        // Interest is principal × rate × days / (100 × basis days), rounded HALF_UP. Example:
        // 1,000,000 at 3.65 for 30 days on basis 365 at precision 2 gives 3000.00.
        return principal.multiply(rate).multiply(BigDecimal.valueOf(detail.getDays()))
                .divide(Constants.ONE_HUNDRED.multiply(BigDecimal.valueOf(detail.getBasisDay())), precision, RoundingMode.HALF_UP);
    }

    /**
     * 当前未还本金：未填未还金额时为提款金额减已还金额
     */
    private static BigDecimal getOutstanding(DynamicObject loanBill) {
        BigDecimal notRepayAmount = loanBill.getBigDecimal("notrepayamount");
        // A zero unpaid amount falls back to drawn minus repaid, so 0 with drawn 500 and repaid
        // 200 gives 300.
        return notRepayAmount.signum() != 0 ? notRepayAmount
                : loanBill.getBigDecimal("drawamount").subtract(loanBill.getBigDecimal("repayamount"));
    }

    /**
     * 已审核还款单的还本金额，按还款日期汇总
     */
    private static TreeMap<LocalDate, BigDecimal> getRepayments(DynamicObject loanBill) {
        TreeMap<LocalDate, BigDecimal> repays = new TreeMap<>();
        String repayEntity = CfmBillCommonHelper.getRepayEntity(loanBill.getDynamicObjectType().getName());
        QFilter filter = new QFilter("loans.e_loanbill", "=", loanBill.getPkValue())
                .and("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        for (DynamicObject row : QueryServiceHelper.query(repayEntity, "bizdate,loans.e_repayamount repayamount", filter.toArray())) {
            // Repayments on the same date are summed into one key, so each date yields at most one
            // cut.
            repays.merge(toLocal(row.getDate("bizdate")), row.getBigDecimal("repayamount"), BigDecimal::add);
        }
        return repays;
    }

    /**
     * 利率变更历史：生效日 -> 年利率。债券取分段利率；其他取已审核利率调整单，首段为起息利率，
     * 无调整记录时为借据当前利率
     */
    private static TreeMap<LocalDate, BigDecimal> getRateHistory(DynamicObject loanBill) {
        TreeMap<LocalDate, BigDecimal> rates = new TreeMap<>();
        // When the rate table has dated rows, those rows are the whole history and no
        // LocalDate.MIN entry is added. An empty or undated table falls through to the rate
        // adjustments.
        if (loanBill.containsProperty("rate_entry_t")) {
            for (DynamicObject rateRow : loanBill.getDynamicObjectCollection("rate_entry_t")) {
                if (rateRow.getDate("rate_effectivedate") != null) {
                    rates.put(toLocal(rateRow.getDate("rate_effectivedate")), rateRow.getBigDecimal("rate_year"));
                }
            }
            if (!rates.isEmpty()) {
                return rates;
            }
        }
        QFilter filter = new QFilter("entry.ldrawbill", "=", loanBill.getPkValue())
                .and("entry.lisadjust", "=", Boolean.TRUE)
                .and("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        DynamicObjectCollection adjusts = QueryServiceHelper.query("cfm_rateadjustbill",
                "adjusteffectdate,entry.ladjusteffectdate effectdate,entry.lloanrate beforerate,entry.afterlloanrate afterrate",
                filter.toArray());
        BigDecimal firstRate = null;
        for (DynamicObject adjust : adjusts) {
            // The entry's effective date is preferred, and the header's date is used only when the
            // entry has none.
            Date effectDate = adjust.getDate("effectdate") != null ? adjust.getDate("effectdate") : adjust.getDate("adjusteffectdate");
            if (effectDate != null) {
                LocalDate effect = toLocal(effectDate);
                // firstRate ends up as the before-rate of the earliest adjustment, whatever order
                // the rows come in. An adjustment on the same date as the current earliest does
                // not replace it.
                if (rates.isEmpty() || effect.isBefore(rates.firstKey())) {
                    firstRate = adjust.getBigDecimal("beforerate");
                }
                rates.put(effect, adjust.getBigDecimal("afterrate"));
            }
        }
        // With no adjustments the loan's current rate covers every date. With adjustments, a
        // non-zero starting rate overrides the earliest before-rate.
        if (rates.isEmpty()) {
            firstRate = loanBill.getBigDecimal("loanrate");
        } else if (loanBill.getBigDecimal("startloanrate").signum() != 0) {
            firstRate = loanBill.getBigDecimal("startloanrate");
        }
        // Keying the opening rate at LocalDate.MIN makes floorEntry find a rate for any date.
        rates.put(LocalDate.MIN, firstRate);
        return rates;
    }

    private static BigDecimal getRate(TreeMap<LocalDate, BigDecimal> rates, LocalDate date) {
        Map.Entry<LocalDate, BigDecimal> rate = rates.floorEntry(date);
        // This fallback applies only to the rate-table path, which has no LocalDate.MIN key. Dates
        // before the first effective date take the earliest rate.
        return rate == null ? rates.firstEntry().getValue() : rate.getValue();
    }

    /**
     * 浮动利率借据的利差（点数，百分之一个百分点），按正负号
     */
    private static BigDecimal getFloatRate(DynamicObject loanBill) {
        if (!InterestTypeEnum.isFloat(loanBill.getString("interesttype"))) {
            return BigDecimal.ZERO;
        }
        // Example: 50 points become 0.50 percent, and a subtract sign turns that into -0.50.
        BigDecimal floatRate = loanBill.getBigDecimal("ratefloatpoint").movePointLeft(2);
        return RateSignEnum.SUBTRACT.getValue().equals(loanBill.getString("ratesign")) ? floatRate.negate() : floatRate;
    }

    /**
     * 逾期利率：合同按比例上浮或直接给定逾期利率，未设置时按原利率
     */
    private static BigDecimal getOverdueRate(DynamicObject loanBill, BigDecimal rate) {
        DynamicObject contract = loanBill.getDynamicObject("loancontractbill");
        if (contract == null) {
            return rate;
        }
        if (OverRateTypeEnum.isPercent(contract.getString("overratetype"))) {
            // Percent type: rate × (100 + ratio) / 100 at 6 decimals. Example: 4 with a ratio of
            // 50 gives 6.000000.
            return rate.multiply(Constants.ONE_HUNDRED.add(contract.getBigDecimal("floatingratio"))).divide(Constants.ONE_HUNDRED, 6, RoundingMode.HALF_UP);
        }
        BigDecimal overRate = contract.getBigDecimal("overrate");
        // A fixed overdue rate is used only when it is positive; otherwise the normal rate
        // continues.
        return overRate.signum() > 0 ? overRate : rate;
    }

    /**
     * 到期日：展期后取展期到期日
     */
    private static Date getExpireDate(DynamicObject loanBill) {
        Date renewalExpireDate = loanBill.getDate("renewalexpiredate");
        return renewalExpireDate != null ? renewalExpireDate : loanBill.getDate("expiredate");
    }

    private static boolean isActualActual(String basis) {
        return BasisEnum.Actual_actual.getValue().equals(basis) || BasisEnum.ISDA_Actual_actual.getValue().equals(basis)
                || BasisEnum.ICMA_Actual_actual.getValue().equals(basis);
    }

    /**
     * 计息天数：30/360类按每月30天，BUS/252按工作日，其余按实际天数
     */
    private static int getDays(String basis, LocalDate from, LocalDate to) {
        // Example: 31 Jan to 28 Feb caps d1 at 30 and gives 30 + 28 − 30 = 28 days. 15 Jan to 15
        // Mar gives 60 days.
        if (basis != null && basis.endsWith("30_360") || BasisEnum.ICMA_30_360.getValue().equals(basis)) {
            int d1 = from.getDayOfMonth();
            int d2 = to.getDayOfMonth();
            boolean european = BasisEnum.European_30_360.getValue().equals(basis) || BasisEnum.ICMA_30_360.getValue().equals(basis);
            d1 = Math.min(d1, 30);
            if (european || d1 == 30) {
                d2 = Math.min(d2, 30);
            }
            return 360 * (to.getYear() - from.getYear()) + 30 * (to.getMonthValue() - from.getMonthValue()) + d2 - d1;
        }
        if (BasisEnum.BUS_252.getValue().equals(basis)) {
            int days = 0;
            // Only Saturdays and Sundays are skipped, with no holiday calendar. The from day is
            // counted and the to day is not.
            for (LocalDate day = from; day.isBefore(to); day = day.plusDays(1)) {
                if (day.getDayOfWeek() != DayOfWeek.SATURDAY && day.getDayOfWeek() != DayOfWeek.SUNDAY) {
                    days++;
                }
            }
            return days;
        }
        // Other bases count calendar days, end exclusive, so 1 Mar to 31 Mar gives 30.
        return (int) (to.toEpochDay() - from.toEpochDay());
    }

    /**
     * 年计息天数：实际/实际按所在年的天数，365类为365，BUS/252为252，其余（含未设置）为360
     */
    private static int getBasisDay(String basis, LocalDate from) {
        if (isActualActual(basis)) {
            return from.lengthOfYear();
        }
        if (BasisEnum.BUS_252.getValue().equals(basis)) {
            return 252;
        }
        // Any basis name ending in "_365" uses 365. Every other basis, including null, uses 360.
        return basis != null && basis.endsWith("_365") ? 365 : 360;
    }

    private static BigDecimal sum(Map<LocalDate, BigDecimal> amounts) {
        return amounts.values().stream().reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    private static LocalDate toLocal(Date date) {
        // The date is read in the system default zone and the time of day is dropped.
        return date == null ? null : Instant.ofEpochMilli(date.getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    private static Date toDate(LocalDate date) {
        // The date is returned as midnight in the same default zone, so toLocal and toDate
        // round-trip.
        return Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    private static Date plusDays(Date date, int days) {
        return date == null ? null : toDate(toLocal(date).plusDays(days));
    }
}
