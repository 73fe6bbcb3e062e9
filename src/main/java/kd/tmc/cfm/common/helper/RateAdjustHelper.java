/*
 * Rate-adjustment helper of the financing module: the queries and date maps a rate-adjustment bill
 * (cfm_rateadjustbill) is checked against when it is un-audited (interest still in progress, the
 * form it may be operated from, later audited adjustments, extensions that adjusted the rate,
 * interest already settled).
 */
package kd.tmc.cfm.common.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.common.enums.DataSourceEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 利率调整单辅助类
 */
public class RateAdjustHelper {

    /**
     * 利率调整单中参与调整（lisadjust）的借据编号，去重并保持分录顺序
     */
    public static List<String> getLoanBillNoList(DynamicObject adjustBill) {
        // Collects loan bill numbers in entry order. Because List.contains is checked first, a
        // loan bill that appears on two adjusting rows contributes its number only once, at its
        // first row. An empty entry collection gives an empty list.
        List<String> loanBillNos = new ArrayList<>(8);
        for (DynamicObject entry : adjustBill.getDynamicObjectCollection("entry")) {
            DynamicObject loanBill = entry.getDynamicObject("ldrawbill");
            // Rows that are not flagged lisadjust add nothing to the result. Rows that have no
            // loan bill also add nothing.
            if (!entry.getBoolean("lisadjust") || loanBill == null) {
                continue;
            }
            // The loan number comes from billno. Only when billno is null does it fall back to
            // number.
            String loanBillNo = getLoanBillNo(loanBill);
            // Empty numbers are dropped here, including an empty billno that was returned without
            // falling back.
            if (EmptyUtil.isNoEmpty(loanBillNo) && !loanBillNos.contains(loanBillNo)) {
                loanBillNos.add(loanBillNo);
            }
        }
        return loanBillNos;
    }

    /**
     * 借据下是否存在未审核（保存/提交）的利息单
     */
    public static boolean validateLoanBillHasInDoingInt(List<String> loanBillNos) {
        // An empty list returns false without running a query. So a bill with no adjusting loans
        // is never reported as having interest in progress.
        if (EmptyUtil.isEmpty(loanBillNos)) {
            return false;
        }
        // Any status other than audited counts as in progress. exists is true as soon as one
        // interest bill on any of the given numbers matches.
        QFilter filter = new QFilter("loanbillno", "in", loanBillNos)
                .and("billstatus", "!=", BillStatusEnum.AUDIT.getValue());
        return QueryServiceHelper.exists("cfm_interestbill", filter.toArray());
    }

    /**
     * 利率调整业务只能在来源单据所属应用的界面上维护：当前界面标识不属于数据来源的应用时不能操作。
     * 未传界面标识（非界面发起）时不限制。
     */
    public static boolean isCannotOpRateAdjust(String dataSource, String currentFormId) {
        // Callers that pass no form id are never blocked, whatever the data source.
        if (EmptyUtil.isEmpty(currentFormId)) {
            return false;
        }
        // Blocking means the form id does not start with the prefix of the source's app. Example:
        // an invest source gives "cim_", so a form id starting "cim_" returns false (allowed) and
        // one starting "cfm_" returns true (blocked).
        return !currentFormId.startsWith(getAppPrefix(dataSource));
    }

    /**
     * 借据对应的已审核利率调整单分录：每行一个借据（ldrawbill）及其调整生效日（ladjusteffectdate，
     * 表头 adjusteffectdate），只含参与调整且属于给定借据的行
     */
    public static DynamicObjectCollection getRateAdjustBills(List<Long> loanIds) {
        // The filter picks bills by their entry fields and returns one row per entry of those
        // bills. The removeIf below then keeps only rows that are flagged and belong to the
        // requested loans, so rows for other loans never leak into the result.
        QFilter filter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue())
                .and("entry.ldrawbill", "in", loanIds)
                .and("entry.lisadjust", "=", Boolean.TRUE);
        DynamicObjectCollection rows = QueryServiceHelper.query("cfm_rateadjustbill",
                "id, billno, adjusteffectdate, entry.ldrawbill ldrawbill, entry.lisadjust lisadjust, "
                        + "entry.ladjusteffectdate ladjusteffectdate", filter.toArray());
        // Converting the ids to a HashSet keeps each membership test in the removeIf
        // constant-time.
        Set<Long> loanIdSet = new HashSet<>(loanIds);
        rows.removeIf(row -> !row.getBoolean("lisadjust") || !loanIdSet.contains(row.getLong("ldrawbill")));
        return rows;
    }

    /**
     * 已审核且展期时调整了利率的展期单分录：每行一个展期借据编号（drawbillno）及展期利率调整日
     * （exrateadjustdate，未填时取原到期日 e_prevrenewalexpiredate）
     */
    public static DynamicObjectCollection getExtendBills(List<String> loanNos, String dataSource) {
        // An invest data source reads invest extension bills. Every other source reads contract
        // extension bills.
        String entityName = DataSourceEnum.isInvest(dataSource) ? "cim_invest_extendbill" : "cfm_contractextendbill";
        QFilter filter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue())
                .and("isadjustinterestrate", "=", Boolean.TRUE)
                .and("loanbilllist.drawbillno", "in", loanNos)
                .and("loanbilllist.isrenewal", "=", Boolean.TRUE);
        DynamicObjectCollection rows = QueryServiceHelper.query(entityName,
                "id, billno, loanbilllist.drawbillno drawbillno, loanbilllist.isrenewal isrenewal, "
                        + "loanbilllist.exrateadjustdate exrateadjustdate, "
                        + "loanbilllist.e_prevrenewalexpiredate prevrenewalexpiredate", filter.toArray());
        // This gives the same entry-row narrowing as in getRateAdjustBills, here keyed by the
        // extended loan's number and the isrenewal flag.
        Set<String> loanNoSet = new HashSet<>(loanNos);
        rows.removeIf(row -> !row.getBoolean("isrenewal") || !loanNoSet.contains(row.getString("drawbillno")));
        return rows;
    }

    /**
     * 借据id -> 已审核利率调整单中最晚的调整生效日
     */
    public static Map<Long, Date> getLoanIdDateMap(DynamicObjectCollection rateAdjustBills) {
        // The row's own effective date wins over the bill header's date. A row where both dates
        // are empty is skipped, so its loan may be missing from the map.
        Map<Long, Date> loanIdDateMap = new HashMap<>(rateAdjustBills.size());
        for (DynamicObject row : rateAdjustBills) {
            Date adjustDate = row.getDate("ladjusteffectdate");
            if (adjustDate == null) {
                adjustDate = row.getDate("adjusteffectdate");
            }
            if (adjustDate != null) {
                // When one loan appears on several rows, merge keeps the later date, whatever
                // order the rows arrive in. Equal dates keep the value already stored.
                loanIdDateMap.merge(row.getLong("ldrawbill"), adjustDate, (d1, d2) -> d1.compareTo(d2) >= 0 ? d1 : d2);
            }
        }
        return loanIdDateMap;
    }

    /**
     * 借据编号 -> 展期单中最晚的展期利率调整日
     */
    public static Map<String, Date> getLoanNoDateMap(DynamicObjectCollection extendBills) {
        Map<String, Date> loanNoDateMap = new HashMap<>(extendBills.size());
        for (DynamicObject row : extendBills) {
            // When exrateadjustdate is empty, the previous renewal expiry date is used instead. A
            // row with neither date is skipped.
            Date adjustDate = row.getDate("exrateadjustdate");
            if (adjustDate == null) {
                adjustDate = row.getDate("prevrenewalexpiredate");
            }
            if (adjustDate != null) {
                // Several extensions of the same loan number reduce to the latest date.
                loanNoDateMap.merge(row.getString("drawbillno"), adjustDate, (d1, d2) -> d1.compareTo(d2) >= 0 ? d1 : d2);
            }
        }
        return loanNoDateMap;
    }

    /**
     * 借据id -> 已结息到的日期（endinstdate），未结过息的借据不在其中
     */
    public static Map<Long, Date> getLoanIdPayIntDateMap(DynamicObjectCollection loanBills) {
        // A loan with no endinstdate is left out, so a missing key means no interest has been
        // settled yet. If ids repeat, the last row overwrites earlier ones.
        Map<Long, Date> loanIdPayIntDateMap = new HashMap<>(loanBills.size());
        for (DynamicObject loanBill : loanBills) {
            Date endInstDate = loanBill.getDate("endinstdate");
            if (endInstDate != null) {
                loanIdPayIntDateMap.put(loanBill.getLong("id"), endInstDate);
            }
        }
        return loanIdPayIntDateMap;
    }

    private static String getLoanBillNo(DynamicObject loanBill) {
        String loanBillNo = loanBill.getString("billno");
        return loanBillNo != null ? loanBillNo : loanBill.getString("number");
    }

    /**
     * 数据来源所属应用的界面标识前缀
     */
    private static String getAppPrefix(String dataSource) {
        // The checks run in order and the first match decides. A data source that matches none of
        // the three gets "cfm_".
        if (DataSourceEnum.isIfm(dataSource)) {
            return "ifm_";
        }
        if (DataSourceEnum.isInvest(dataSource)) {
            return "cim_";
        }
        if (DataSourceEnum.isFl(dataSource)) {
            return "fl_";
        }
        return "cfm_";
    }
}
