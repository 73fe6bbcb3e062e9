/*
 * Replacement of the shared treasury base library: use of credit limits by bills, kept in the
 * store.
 * - Credit limit, "cfm_creditlimit": number, status ("C" audited), isclose, bank, currency,
 *   credittype, "totalamt" (the credit granted) and, kept here, "usedamt" (held by uses) and
 *   "availamt" (totalamt - usedamt).
 * - Credit use, "cfm_credituse", one per bill (and entry row) that holds credit: creditlimit,
 *   sourcetype/sourcebillid/sourcebillentryid (the bill and row holding it; row 0 for the bill),
 *   srcbilltype/srcbillid (the upstream bill the use was taken over from), org, finorg, currency,
 *   credittype, creditvariety, creditfintype, startdate, enddate, bizamt, maxamt, creditratio,
 *   "useamt" (bizamt x creditratio %), "returnamt" (given back so far), billstatus ("A" occupied
 *   in advance, "C" confirmed), confirmdate, "isrelease" (given back completely), and the entry
 *   "return_entry": r_bizbillid/r_bizentity (the bill that gave back), r_amount, r_date,
 *   r_islast, r_preoccupy.
 * A use holds useamt - returnamt, nothing once released. Amounts are taken in the limit's
 * currency (no conversion). A bill's uses are found by its id (ids are unique in the store). A
 * giving back is keyed by the bill that gives back, so that it can be taken back
 * (cancelReturn...).
 */
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.model.CreditLimitF7ResBean;
import kd.tmc.fbp.common.model.CreditLimitUseBean;
import kd.tmc.fbp.common.model.interest.ReturnCreditLimitInfo;
import kd.tmc.fbp.common.util.DateUtils;

public class CreditLimitServiceHelper {

    private static final String CREDIT_LIMIT = "cfm_creditlimit";
    private static final String CREDIT_USE = "cfm_credituse";
    private static final String RETURN_ENTRY = "return_entry";

    /** Whether the credit limit can take the bean's amount (besides what the same bill already holds). */
    public static CreditLimitF7ResBean validataCreditLimitAmt(CreditLimitUseBean bean) {
        DynamicObject limit = findLimit(bean);
        if (limit == null) {
            return new CreditLimitF7ResBean(false, "授信额度不存在。");
        }
        if (!BillStatusEnum.isAudit(limit.getString("status"))) {
            return new CreditLimitF7ResBean(false, String.format("授信额度%s非已审核状态。", limit.getString("number")));
        }
        if (limit.getBoolean("isclose")) {
            return new CreditLimitF7ResBean(false, String.format("授信额度%s已关闭。", limit.getString("number")));
        }
        // what the bill (row) and the upstream bill it comes from already hold on the limit
        List<DynamicObject> own = findUses(bean.getPkId(), bean.getSourceBillEntryId() == null ? null : entryIds(bean));
        if (isFromUpstream(bean)) {
            own.addAll(findUses(bean.getSourceBillId(), null));
        }
        BigDecimal ownAmount = BigDecimal.ZERO;
        for (DynamicObject use : own) {
            if (use.getLong("creditlimit.id") == limit.getLong("id")) {
                ownAmount = ownAmount.add(held(use));
            }
        }
        BigDecimal available = limit.getBigDecimal("totalamt").subtract(heldOn(limit.getLong("id"))).add(ownAmount);
        BigDecimal amount = useAmount(bean);
        if (amount.compareTo(available) > 0) {
            return new CreditLimitF7ResBean(false, String.format("授信额度%s可用额度不足：可用%s，本次占用%s。",
                    limit.getString("number"), available.toPlainString(), amount.toPlainString()));
        }
        return new CreditLimitF7ResBean(true, null);
    }

    /**
     * Occupies the credit limit for the bean's bill (row) in advance, replacing the bill's earlier
     * use of that row. A use that comes from an upstream bill (sourceBillId) takes its amount over
     * from what the upstream bill holds on the same limit. Throws when the limit cannot take it.
     */
    public static void autoUseCreditLimit(CreditLimitUseBean bean) {
        CreditLimitF7ResBean check = validataCreditLimitAmt(bean);
        if (!check.getSuccess()) {
            throw new KDBizException(check.getMsg());
        }
        DynamicObject limit = findLimit(bean);
        List<DynamicObject> uses = findUses(bean.getPkId(), entryIds(bean));
        DynamicObject use = uses.isEmpty() ? BusinessDataServiceHelper.newDynamicObject(CREDIT_USE) : uses.get(0);
        if (uses.isEmpty()) {
            use.set("billstatus", BillStatusEnum.SAVE.getValue());
        }
        use.set("creditlimit", limit);
        use.set("sourcetype", bean.getEntityName() != null ? bean.getEntityName() : bean.getSourceType());
        use.set("sourcebillid", bean.getPkId());
        use.set("sourcebillentryid", bean.getSourceBillEntryId() == null ? 0L : bean.getSourceBillEntryId());
        boolean fromUpstream = isFromUpstream(bean);
        use.set("srcbilltype", fromUpstream ? bean.getSourceType() : null);
        use.set("srcbillid", fromUpstream ? bean.getSourceBillId() : 0L);
        use.set("org", ref("bos_org", bean.getOrgId()));
        use.set("finorg", ref("bd_finorginfo", bean.getFinOrgId()));
        use.set("currency", ref("bd_currency", bean.getCurrencyId()));
        use.set("credittype", ref("cfm_credittype", bean.getCreditTypeId()));
        use.set("creditvariety", bean.getCreditVariety());
        use.set("creditfintype", bean.getCreditFinType());
        use.set("startdate", bean.getStartDate());
        use.set("enddate", bean.getEndDate());
        use.set("bizamt", bean.getBizAmt());
        use.set("maxamt", bean.getMaxAmt());
        use.set("creditratio", bean.getCreditRatio() == null ? Constants.ONE_HUNDRED : bean.getCreditRatio());
        use.set("useamt", useAmount(bean));
        use.set("isrelease", false);
        use.getDynamicObjectCollection(RETURN_ENTRY).clear();
        use.set("returnamt", BigDecimal.ZERO);
        List<DynamicObject> changed = new ArrayList<>();
        changed.add(use);
        if (fromUpstream) {
            changed.addAll(takeOver(bean.getSourceBillId(), limit.getLong("id"), use));
        }
        save(changed);
    }

    /**
     * Confirms the bill's credit use as of the date. A bill that holds no use yet but names a
     * credit limit ("creditlimit") gets a confirmed use of its draw amount (or amount).
     */
    public static void confirmCreditLimit(DynamicObject bill, Set<Long> entryIds, boolean isPreOccupy, Date confirmDate) {
        List<DynamicObject> uses = findUses(bill.getPkValue(), entryIds);
        if (uses.isEmpty() && bill.getDynamicObject("creditlimit") != null) {
            uses.add(newUseOf(bill));
        }
        for (DynamicObject use : uses) {
            use.set("billstatus", BillStatusEnum.AUDIT.getValue());
            use.set("confirmdate", confirmDate);
        }
        save(uses);
    }

    /**
     * Gives up the bill's credit use (of the given rows, or all): the uses are removed, and what
     * the bill took over from an upstream bill goes back to it.
     */
    public static void cancelCreditLimit(DynamicObject bill, Set<Long> entryIds, boolean isPreOccupy) {
        deleteUses(findUses(bill.getPkValue(), entryIds), bill.getLong("id"));
    }

    /** Removes the credit use of the bill's given entry rows. */
    public static void deleteCreditLimitUse(long billId, Set<Long> entryIds) {
        deleteUses(findUses(billId, entryIds), billId);
    }

    /** The credit use record of the bill (of the entity, when one is given), or null. */
    public static DynamicObject getCreditUseBill(Object billId, String entity) {
        for (DynamicObject use : findUses(billId, null)) {
            if (entity == null || entity.isEmpty() || entity.equals(use.getString("sourcetype"))) {
                return use;
            }
        }
        return null;
    }

    public static void returnCreditLimit(ReturnCreditLimitInfo info) {
        batchRreturnCreditLimit(Collections.singletonList(info));
    }

    /** The bizBill gives back the amount of useBill's credit use (as of today). */
    public static void returnCreditLimit(DynamicObject bizBill, DynamicObject useBill, boolean isPreOccupy,
                                         BigDecimal amount, long returnBillId) {
        returnCreditLimit(bizBill, useBill, isPreOccupy, amount, returnBillId, false, DateUtils.getCurrentDate());
    }

    /** The bizBill gives back the amount of useBill's credit use; isLast gives back all of it. */
    public static void returnCreditLimit(DynamicObject bizBill, DynamicObject useBill, boolean isPreOccupy,
                                         BigDecimal amount, long returnBillId, boolean isLast, Date returnTime) {
        List<DynamicObject> uses = findUses(useBill.getPkValue(), null);
        giveBack(uses, amount, isLast, returnBillId, entityOf(bizBill), returnTime, isPreOccupy);
        save(uses);
    }

    public static void batchRreturnCreditLimit(List<ReturnCreditLimitInfo> infos) {
        Map<Object, DynamicObject> loaded = new LinkedHashMap<>();
        for (ReturnCreditLimitInfo info : infos) {
            Map<Long, BigDecimal> entryAmounts = info.getEntryReturnAmtMap();
            if (entryAmounts == null) {
                giveBack(findUses(info.getId(), null, loaded), info.getReturnAmt(), info.isLast(), info.getBizBillId(),
                        info.getPreEntityName(), info.getReturnTime(), info.isPreOccupy());
                continue;
            }
            for (Map.Entry<Long, BigDecimal> entryAmount : entryAmounts.entrySet()) {
                giveBack(findUses(info.getId(), Collections.singleton(entryAmount.getKey()), loaded), entryAmount.getValue(),
                        info.isLast(), info.getBizBillId(), info.getPreEntityName(), info.getReturnTime(), info.isPreOccupy());
            }
        }
        save(new ArrayList<>(loaded.values()));
    }

    public static void cancelReturnCreditLimit(ReturnCreditLimitInfo info) {
        batchCancelReturnCreditLimit(Collections.singletonList(info));
    }

    /** Takes back the amount (all when none) of what bizBill (returnBillId) gave back of useBill's credit use. */
    public static void cancelReturnCreditLimit(DynamicObject bizBill, DynamicObject useBill, boolean isPreOccupy,
                                               BigDecimal amount, long returnBillId) {
        List<DynamicObject> uses = findUses(useBill.getPkValue(), null);
        takeBack(uses, returnBillId, amount, isPreOccupy, true);
        save(uses);
    }

    /** Takes back what bizBill (returnBillId) gave back of useBill's credit use, its last giving back when isLast. */
    public static void cancelReturnCreditLimit(DynamicObject bizBill, DynamicObject useBill, boolean isPreOccupy,
                                               long returnBillId, boolean isLast) {
        List<DynamicObject> uses = findUses(useBill.getPkValue(), null);
        takeBack(uses, returnBillId, null, isPreOccupy, isLast);
        save(uses);
    }

    public static void batchCancelReturnCreditLimit(List<ReturnCreditLimitInfo> infos) {
        Map<Object, DynamicObject> loaded = new LinkedHashMap<>();
        for (ReturnCreditLimitInfo info : infos) {
            Set<Long> entryIds = info.getEntryReturnAmtMap() == null ? null : info.getEntryReturnAmtMap().keySet();
            takeBack(findUses(info.getId(), entryIds, loaded), info.getBizBillId(), null, null, true);
        }
        save(new ArrayList<>(loaded.values()));
    }

    // ---- uses

    /** The credit uses of the bill (of the given rows, when given), oldest first; none for no bill. */
    private static List<DynamicObject> findUses(Object billId, Collection<Long> entryIds) {
        List<DynamicObject> uses = new ArrayList<>();
        if (billId == null || "0".equals(billId.toString())) {
            return uses;
        }
        QFilter filter = new QFilter("sourcebillid", "=", billId);
        if (entryIds != null) {
            filter.and("sourcebillentryid", "in", entryIds);
        }
        Collections.addAll(uses, BusinessDataServiceHelper.load(CREDIT_USE, "id", filter.toArray(), "id"));
        return uses;
    }

    /** As findUses, a use loaded before in the same call taken from loaded. */
    private static List<DynamicObject> findUses(Object billId, Collection<Long> entryIds, Map<Object, DynamicObject> loaded) {
        List<DynamicObject> uses = new ArrayList<>();
        for (DynamicObject use : findUses(billId, entryIds)) {
            uses.add(loaded.computeIfAbsent(use.getPkValue(), id -> use));
        }
        return uses;
    }

    /** What the use holds of its limit now. */
    private static BigDecimal held(DynamicObject use) {
        if (use.getBoolean("isrelease")) {
            return BigDecimal.ZERO;
        }
        return use.getBigDecimal("useamt").subtract(use.getBigDecimal("returnamt")).max(BigDecimal.ZERO);
    }

    /** What all uses of the limit hold. */
    private static BigDecimal heldOn(long limitId) {
        BigDecimal held = BigDecimal.ZERO;
        for (DynamicObject use : BusinessDataServiceHelper.load(CREDIT_USE, "id",
                new QFilter[]{new QFilter("creditlimit", "=", limitId)})) {
            held = held.add(held(use));
        }
        return held;
    }

    /** A confirmed-to-be use of a bill that names its credit limit, for its draw amount or amount. */
    private static DynamicObject newUseOf(DynamicObject bill) {
        DynamicObject use = BusinessDataServiceHelper.newDynamicObject(CREDIT_USE);
        BigDecimal amount = bill.getBigDecimal("drawamount").signum() != 0 ? bill.getBigDecimal("drawamount")
                : bill.getBigDecimal("amount");
        use.set("creditlimit", bill.getDynamicObject("creditlimit"));
        use.set("sourcetype", entityOf(bill));
        use.set("sourcebillid", bill.getPkValue());
        use.set("sourcebillentryid", 0L);
        use.set("org", bill.getDynamicObject(MetadataServiceHelper.getDataEntityType(entityOf(bill)).getMainOrg()));
        use.set("currency", bill.getDynamicObject("currency"));
        use.set("startdate", bill.getDate("bizdate"));
        use.set("enddate", bill.getDate("expiredate"));
        use.set("bizamt", amount);
        use.set("maxamt", amount);
        use.set("creditratio", Constants.ONE_HUNDRED);
        use.set("useamt", amount);
        use.set("returnamt", BigDecimal.ZERO);
        use.set("isrelease", false);
        return use;
    }

    /**
     * The upstream bill's uses on the limit give the new use's amount over to it (as a giving back
     * keyed by the new use's bill).
     */
    private static List<DynamicObject> takeOver(Long upstreamId, long limitId, DynamicObject use) {
        List<DynamicObject> upstreamUses = new ArrayList<>();
        for (DynamicObject upstream : findUses(upstreamId, null)) {
            if (upstream.getLong("creditlimit.id") == limitId) {
                upstreamUses.add(upstream);
            }
        }
        takeBack(upstreamUses, use.getLong("sourcebillid"), null, null, true);
        giveBack(upstreamUses, use.getBigDecimal("useamt"), false, use.getLong("sourcebillid"), use.getString("sourcetype"),
                use.getDate("startdate"), true);
        return upstreamUses;
    }

    private static void deleteUses(List<DynamicObject> uses, long billId) {
        if (uses.isEmpty()) {
            return;
        }
        Set<Long> limitIds = new LinkedHashSet<>();
        List<Object> useIds = new ArrayList<>();
        for (DynamicObject use : uses) {
            limitIds.add(use.getLong("creditlimit.id"));
            useIds.add(use.getPkValue());
        }
        DeleteServiceHelper.delete(CREDIT_USE, useIds.toArray());
        List<DynamicObject> upstreamUses = new ArrayList<>();
        Collections.addAll(upstreamUses, BusinessDataServiceHelper.load(CREDIT_USE, "id",
                new QFilter[]{new QFilter(RETURN_ENTRY + ".r_bizbillid", "=", billId)
                        .and("sourcebillid", "!=", billId)}));
        takeBack(upstreamUses, billId, null, null, true);
        save(upstreamUses);
        updateLimits(limitIds);
    }

    // ---- giving back

    /**
     * Spreads the amount over the uses (each up to what it holds) as givings back of the bill;
     * isLast releases the uses completely.
     */
    private static void giveBack(List<DynamicObject> uses, BigDecimal amount, boolean isLast, Long bizBillId,
                                 String bizEntity, Date date, boolean isPreOccupy) {
        BigDecimal left = amount == null ? BigDecimal.ZERO : amount;
        for (DynamicObject use : uses) {
            BigDecimal part = left.min(held(use)).max(BigDecimal.ZERO);
            if (part.signum() == 0 && !isLast) {
                continue;
            }
            left = left.subtract(part);
            DynamicObject row = use.getDynamicObjectCollection(RETURN_ENTRY).addNew();
            row.set("r_bizbillid", bizBillId);
            row.set("r_bizentity", bizEntity);
            row.set("r_amount", part);
            row.set("r_date", date);
            row.set("r_islast", isLast);
            row.set("r_preoccupy", isPreOccupy);
            use.set("returnamt", use.getBigDecimal("returnamt").add(part));
            if (isLast) {
                use.set("isrelease", true);
            }
        }
    }

    /**
     * Takes back, newest first, the bill's givings back on the uses made as preOccupy says (any when
     * null), up to the amount (all when null); one that released the use only withLast.
     */
    private static void takeBack(List<DynamicObject> uses, Long bizBillId, BigDecimal amount, Boolean preOccupy,
                                 boolean withLast) {
        BigDecimal left = amount;
        for (DynamicObject use : uses) {
            DynamicObjectCollection rows = use.getDynamicObjectCollection(RETURN_ENTRY);
            for (int i = rows.size() - 1; i >= 0; i--) {
                DynamicObject row = rows.get(i);
                if (bizBillId != null && row.getLong("r_bizbillid") == bizBillId && (left == null || left.signum() > 0)
                        && (preOccupy == null || row.getBoolean("r_preoccupy") == preOccupy) && (withLast || !row.getBoolean("r_islast"))) {
                    BigDecimal part = left == null ? row.getBigDecimal("r_amount") : left.min(row.getBigDecimal("r_amount"));
                    left = left == null ? null : left.subtract(part);
                    row.set("r_amount", row.getBigDecimal("r_amount").subtract(part));
                    if (row.getBigDecimal("r_amount").signum() == 0) {
                        rows.remove(i);
                    }
                }
            }
            BigDecimal returned = BigDecimal.ZERO;
            boolean released = false;
            for (DynamicObject row : rows) {
                returned = returned.add(row.getBigDecimal("r_amount"));
                released = released || row.getBoolean("r_islast");
            }
            use.set("returnamt", returned);
            use.set("isrelease", released);
        }
    }

    // ---- limits

    private static DynamicObject findLimit(CreditLimitUseBean bean) {
        if (bean.getCreditLimitId() != null && bean.getCreditLimitId() != 0L) {
            return BusinessDataServiceHelper.loadSingleFromCache(bean.getCreditLimitId(), CREDIT_LIMIT);
        }
        if (bean.getCreditLimitNo() == null || bean.getCreditLimitNo().isEmpty()) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(CREDIT_LIMIT, "id",
                new QFilter[]{new QFilter("number", "=", bean.getCreditLimitNo())});
    }

    /** Saves the uses and brings the used and available amounts of their limits up to date. */
    private static void save(List<DynamicObject> uses) {
        if (uses.isEmpty()) {
            return;
        }
        SaveServiceHelper.save(uses.toArray(new DynamicObject[0]));
        Set<Long> limitIds = new LinkedHashSet<>();
        for (DynamicObject use : uses) {
            limitIds.add(use.getLong("creditlimit.id"));
        }
        updateLimits(limitIds);
    }

    private static void updateLimits(Set<Long> limitIds) {
        List<DynamicObject> limits = new ArrayList<>();
        for (Long limitId : limitIds) {
            DynamicObject limit = BusinessDataServiceHelper.loadSingleFromCache(limitId, CREDIT_LIMIT);
            if (limit != null) {
                BigDecimal used = heldOn(limitId);
                limit.set("usedamt", used);
                limit.set("availamt", limit.getBigDecimal("totalamt").subtract(used));
                limits.add(limit);
            }
        }
        SaveServiceHelper.save(limits.toArray(new DynamicObject[0]));
    }

    // ---- small helpers

    private static boolean isFromUpstream(CreditLimitUseBean bean) {
        return bean.getSourceBillId() != null && !bean.getSourceBillId().equals(bean.getPkId());
    }

    private static Set<Long> entryIds(CreditLimitUseBean bean) {
        return Collections.singleton(bean.getSourceBillEntryId() == null ? 0L : bean.getSourceBillEntryId());
    }

    private static BigDecimal useAmount(CreditLimitUseBean bean) {
        BigDecimal amount = bean.getBizAmt() == null ? BigDecimal.ZERO : bean.getBizAmt();
        BigDecimal ratio = bean.getCreditRatio() == null ? Constants.ONE_HUNDRED : bean.getCreditRatio();
        return amount.multiply(ratio).divide(Constants.ONE_HUNDRED);
    }

    private static String entityOf(DynamicObject bill) {
        return bill.getDataEntityType().getName();
    }

    /** A reference to the record of the entity by id (none for no id), as the helpers here set one. */
    static DynamicObject ref(String entity, Long id) {
        if (id == null || id == 0L) {
            return null;
        }
        DynamicObject ref = BusinessDataServiceHelper.newDynamicObject(entity);
        ref.set("id", id);
        return ref;
    }
}
