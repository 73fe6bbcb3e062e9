/*
 * Business helper shared by the financing bills: confirmation info (fill, clear on unaudit or
 * return, auto-confirm), the group position of a bill (lender inside or outside the group, same
 * source), the message resources of a bill, ids of bills and entries, and the downstream-bill
 * checks that block unaudit.
 */
package kd.tmc.cfm.common.helper;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.tmc.cfm.common.enums.AutoConfirmParamEnum;
import kd.tmc.cfm.common.enums.ConfirmStatusEnum;
import kd.tmc.cfm.common.enums.DataSourceEnum;
import kd.tmc.cfm.common.enums.LenderNatureEnum;
import kd.tmc.cfm.common.resource.AbstractBizResource;
import kd.tmc.cfm.common.resource.BizResourceFactory;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * Stateless static helpers whose only shared value is the constant list below. The downstream
 * checks collect, per bill id, an ordered set of bill numbers. Bills follow the order of the input
 * ids and numbers follow the order they were found. `toMessages` then turns each set into one
 * message, and a bill with no downstream bill never gets a key.
 */
public class BusinessHelper {

    /** 结算中心自己的办理单据：内部贷款反审核时由结算中心一并撤回，不算下游单据 */
    private static final List<String> SETTLE_CENTER_BILLS = Arrays.asList("ifm_transhandlebill", "ifm_rectransbill");

    /**
     * 填充确认信息：已确认、确认人、确认时间
     */
    public static void fillConfirmInfo(List<DynamicObject> bills) {
        // Each bill is stamped separately, so every bill gets the same current user but its own
        // `new Date()`, and times in one batch may differ slightly.
        bills.forEach(BusinessHelper::fillConfirmInfo);
    }

    public static void fillConfirmInfo(DynamicObject bill) {
        bill.set("confirmstatus", ConfirmStatusEnum.YETCONFIRM.getValue());
        // Reads the user from the current `RequestContext`, so this needs a request context to be
        // present.
        bill.set("confirmer", RequestContext.get().getCurrUserId());
        bill.set("confirmtime", new Date());
    }

    /**
     * 反审核：回到待确认，清空确认人和确认时间
     */
    public static void clearConfirmInfoForUnAudit(List<DynamicObject> bills) {
        // Delegates per bill to the single-bill overload, which sets the status back to waiting
        // for confirmation.
        bills.forEach(BusinessHelper::clearConfirmInfoForUnAudit);
    }

    public static void clearConfirmInfoForUnAudit(DynamicObject bill) {
        clearConfirmInfo(bill, ConfirmStatusEnum.WAITCONFIRM.getValue());
    }

    /**
     * 退回：确认状态为已退回，清空确认人和确认时间
     */
    public static void clearConfirmInfoForBack(List<DynamicObject> bills) {
        // Delegates per bill to the single-bill overload, which sets the status to returned.
        bills.forEach(BusinessHelper::clearConfirmInfoForBack);
    }

    public static void clearConfirmInfoForBack(DynamicObject bill) {
        clearConfirmInfo(bill, ConfirmStatusEnum.YETRETURN.getValue());
    }

    /**
     * Both clear paths go through here, so the confirmer and confirm time are nulled together with
     * every status change.
     */
    private static void clearConfirmInfo(DynamicObject bill, String confirmStatus) {
        bill.set("confirmstatus", confirmStatus);
        bill.set("confirmer", null);
        bill.set("confirmtime", null);
    }

    /**
     * 审核时是否自动确认：扩展点阻止自动确认的单据在确认操作中处理；集团外的债权人没有对方确认，
     * 审核即确认；集团内的单据由确认方（对方资金组织）的自动确认参数决定：投资来源的单据读借入方的
     * cfm001，其他单据读贷出方的 cim001，参数中含该类单据时自动确认。没有对方资金组织时自动确认。
     */
    public static boolean isAutoConfirm(DynamicObject bill) {
        // The extension check runs first, so a blocking extension wins even for out-of-group
        // bills.
        if (CfmBillSDKHelper.isUseSdkBlockConfirm(bill)) {
            return false;
        }
        // Out-of-group bills return before any org lookup, so no system parameter is read for
        // them.
        if (isOutGroup(bill)) {
            return true;
        }
        String dataSource = bill.getString("datasource");
        // Passing `false` asks for the counterpart (confirming) org field. For a non-invest bill
        // with a settle-center creditor, `lenderSide` is `(false == false)`, which is true, and
        // the creditor is in-group, so the field is `"creditorg"`. For an invest bill,
        // `lenderSide` is false, so the field is `"org"`.
        String orgField = CfmBillCommonHelper.getFundOrgFieldName(dataSource, false, bill.getString("creditortype"));
        DynamicObject org = bill.getDynamicObject(orgField);
        if (org == null) {
            return true;
        }
        // The parameter key follows the data source and is read on the confirming org found above.
        String paramKey = DataSourceEnum.isInvest(dataSource) ? "cfm001" : "cim001";
        // The bill counts as auto-confirmed only when the org's combo-box parameter values include
        // this bill's category.
        return CfmSysParamHelper.getParameterComboxs(org.getLong("id"), paramKey)
                .contains(getAutoConfirmType(bill.getDataEntityType().getName()));
    }

    /** 自动确认参数中单据类别的取值 */
    private static String getAutoConfirmType(String entityName) {
        // The order of checks matters: a name containing `"preinterest"` also contains
        // `"interest"`, so testing it later would map pre-interest bills to `"interest"`.
        if (entityName.contains("preinterest")) {
            return AutoConfirmParamEnum.PREINTEREST.getValue();
        }
        if (entityName.contains("interest")) {
            return "interest";
        }
        // A name containing both `"interest"` and `"repay"` has already returned `"interest"`. Any
        // name matching none of the checks counts as `"loan"`.
        return entityName.contains("repay") ? "repayment" : "loan";
    }

    /**
     * 单据是否由本实体所在系统生成（数据来源与实体所属应用相同），例如融资系统的提款单来源于融资。
     * 这类单据由对方确认，不能自行确认或取消确认。
     */
    public static boolean isSameSource(String entityName, String dataSource) {
        // Takes the prefix before the first underscore, so `"cim_invest_repaybill"` gives `"cim"`.
        // A name without an underscore gives `indexOf` -1, which is clamped to 0, and the result
        // falls to the default case.
        String app = entityName.substring(0, Math.max(entityName.indexOf('_'), 0));
        switch (app) {
            case "cim":
                return DataSourceEnum.isInvest(dataSource);
            case "ifm":
                return DataSourceEnum.isIfm(dataSource);
            case "fl":
                return DataSourceEnum.isFl(dataSource);
            default:
                return DataSourceEnum.isCfm(dataSource);
        }
    }

    /**
     * 是否集团外业务：贷款人性质不是集团内；没有贷款人性质时看对方类型（投资单据看借款人类型，
     * 其他单据看债权人类型），结算中心和内部单位为集团内。
     */
    public static boolean isOutGroup(DynamicObject bill) {
        // An explicitly stored lender nature decides first. Any non-empty value other than
        // in-group counts as out of group.
        String lenderNature = bill.getString("lendernature");
        if (EmptyUtil.isNoEmpty(lenderNature)) {
            return !LenderNatureEnum.INGROUP.getValue().equals(lenderNature);
        }
        // Only when `lendernature` is empty does the counterparty type decide.
        return !isInGroupCounterparty(bill);
    }

    /** 对方（投资单据为借款人，其他为债权人）是否集团内单位 */
    static boolean isInGroupCounterparty(DynamicObject bill) {
        // The entity name prefix `"cim_"` selects which party field is the counterparty.
        String type = bill.getDataEntityType().getName().startsWith("cim_")
                ? bill.getString("debtortype") : bill.getString("creditortype");
        return CreditorTypeEnum.isSettleCenter(type) || CreditorTypeEnum.isInnerUnit(type);
    }

    /** 按单据的数据来源取提示资源 */
    public static AbstractBizResource getBizResource(DynamicObject bill) {
        // A new factory is built on every call, and the resource is chosen by the bill's
        // `datasource` value.
        return new BizResourceFactory().getBizResource(bill.getString("datasource"));
    }

    /** 多语言字段在当前语言下的值 */
    public static String getLocalValue(DynamicObject data, String prop) {
        // A null data object or a missing value gives null. A `LocaleString` gives its
        // current-locale text, and any other value gives `toString()`.
        Object value = data == null ? null : data.get(prop);
        if (value instanceof LocaleString) {
            return ((LocaleString) value).getLocaleValue();
        }
        return value == null ? null : value.toString();
    }

    public static List<DynamicObject> getBills(List<ExtendedDataEntity> dataEntities) {
        return dataEntities.stream().map(ExtendedDataEntity::getDataEntity).collect(Collectors.toList());
    }

    public static Long getBillId(ExtendedDataEntity dataEntity) {
        return dataEntity.getDataEntity().getLong("id");
    }

    public static List<Long> getBizBillIds(List<DynamicObject> bills) {
        return bills.stream().map(b -> b.getLong("id")).collect(Collectors.toList());
    }

    /** 分录中单据字段（引用或id）的单据id，空值不计 */
    public static Set<Long> getEntryBillIds(DynamicObjectCollection entry, String billField) {
        // Ids of 0 are dropped as empty. The `LinkedHashSet` drops duplicate ids and keeps the
        // first-seen order.
        return entry.stream().map(row -> row.getLong(billField)).filter(id -> id != 0L)
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /**
     * 单据的下游单据提示，没有下游单据时为 null
     */
    public static String checkTargetBills(String entityName, long billId) {
        // Passing null excludes no target entity.
        return checkTargetBills(entityName, billId, null);
    }

    public static String checkTargetBills(String entityName, long billId, Set<String> excludeEntitys) {
        // Wraps the single id and passes no filter map. Because only bills with downstream bills
        // get a key, `get` returns null when there are none.
        return checkTargetBills(entityName, Collections.singletonList(billId), excludeEntitys, null).get(billId);
    }

    /**
     * 按单据id给出下游单据提示（只含有下游单据的单据）。下游单据是转换关系下推的目标单据，
     * 排除 excludeEntitys 中的实体；filterMap 按目标实体给出附加条件，只有满足条件的目标单据才算。
     */
    public static Map<Long, String> checkTargetBills(String entityName, List<Long> billIds, Set<String> excludeEntitys,
            Map<String, QFilter> filterMap) {
        return toMessages(findBotpTargets(entityName, billIds, excludeEntitys, filterMap));
    }

    /**
     * 内部贷款（结算中心）的下游单据：转换关系的目标单据（结算中心自己的办理单据除外），以及
     * 引用这些单据的付息单、还款单。
     */
    public static Map<Long, String> checkTargetBillForInnerLoan(List<DynamicObject> bills, Map<String, QFilter> filterMap) {
        // The constant list is copied into a `HashSet`, so settle-center handling bills are
        // skipped as targets.
        return checkTargetBillsAndRefs(bills, new HashSet<>(SETTLE_CENTER_BILLS), filterMap);
    }

    /**
     * 非内部贷款的下游单据：转换关系的全部目标单据，以及引用这些单据的付息单、还款单。
     */
    public static Map<Long, String> checkTargetBillForNotInnerLoan(List<DynamicObject> bills, Map<String, QFilter> filterMap) {
        // Passing null means no target entity is excluded.
        return checkTargetBillsAndRefs(bills, null, filterMap);
    }

    private static Map<Long, String> checkTargetBillsAndRefs(List<DynamicObject> bills, Set<String> excludeEntitys,
            Map<String, QFilter> filterMap) {
        // Returning early on an empty list also avoids the `get(0)` call below.
        if (bills.isEmpty()) {
            return new LinkedHashMap<>();
        }
        // The first bill's entity name is used for every bill, so callers pass bills of a single
        // entity type.
        String entityName = bills.get(0).getDataEntityType().getName();
        List<Long> billIds = getBizBillIds(bills);
        Map<Long, Set<String>> billNos = findBotpTargets(entityName, billIds, excludeEntitys, filterMap);
        // 引用单据的付息单（sourcebillid）和还款单（loans.e_loanbill）
        String repayEntity = CfmBillCommonHelper.getRepayEntity(entityName);
        addRefBillNos(billNos, CfmBillCommonHelper.getInterestEntity(repayEntity), "sourcebillid", billIds, filterMap);
        addRefBillNos(billNos, repayEntity, "loans.e_loanbill", billIds, filterMap);
        return toMessages(billNos);
    }

    private static Map<Long, Set<String>> findBotpTargets(String entityName, List<Long> billIds, Set<String> excludeEntitys,
            Map<String, QFilter> filterMap) {
        Map<Long, Set<String>> billNos = new LinkedHashMap<>();
        for (Long billId : billIds) {
            // The tracker is called once per bill id, so the cost grows with the number of bills.
            Map<String, HashSet<Long>> targets = BFTrackerServiceHelper.findTargetBills(entityName, new Long[]{billId});
            for (Map.Entry<String, HashSet<Long>> target : targets.entrySet()) {
                // Excluded target entities are skipped before any query is made on them.
                if (excludeEntitys != null && excludeEntitys.contains(target.getKey())) {
                    continue;
                }
                // 本单生成的还本付息利息单随本单反审核删除，不算下游
                QFilter filter = new QFilter("id", "in", target.getValue());
                // Every target entity is queried for `billno` and `repaymentid`, restricted to the
                // tracked ids and to any extra filter given for that entity.
                for (DynamicObject row : query(target.getKey(), "billno,repaymentid", filter, filterMap)) {
                    // A target whose `repaymentid` equals this bill's id is skipped. A target with
                    // 0 or another id counts as downstream.
                    if (row.getLong("repaymentid") != billId) {
                        // The per-bill set is created only when a qualifying target is found,
                        // which keeps bills without downstream bills out of the map.
                        billNos.computeIfAbsent(billId, k -> new LinkedHashSet<>()).add(row.getString("billno"));
                    }
                }
            }
        }
        return billNos;
    }

    private static void addRefBillNos(Map<Long, Set<String>> billNos, String refEntity, String refField, List<Long> billIds,
            Map<String, QFilter> filterMap) {
        QFilter filter = new QFilter(refField, "in", billIds);
        // The alias `refid` lets one read serve both a header field (`sourcebillid`) and an entry
        // path (`loans.e_loanbill`). A repay bill with several matching entries returns several
        // rows, and the set keeps its number once.
        for (DynamicObject row : query(refEntity, "billno," + refField + " refid", filter, filterMap)) {
            long billId = row.getLong("refid");
            // Each row's referenced id is checked against the input ids before its number is
            // recorded.
            if (billIds.contains(billId)) {
                billNos.computeIfAbsent(billId, k -> new LinkedHashSet<>()).add(row.getString("billno"));
            }
        }
    }

    private static DynamicObjectCollection query(String entity, String fields, QFilter filter, Map<String, QFilter> filterMap) {
        // The extra condition is looked up by the queried entity's name. A null map or a missing
        // key adds nothing.
        QFilter extra = filterMap == null ? null : filterMap.get(entity);
        QFilter[] filters = extra == null ? new QFilter[]{filter} : new QFilter[]{filter, extra};
        // When an extra filter exists, both filters are passed to the query together.
        return QueryServiceHelper.query(entity, fields, filters);
    }

    private static Map<Long, String> toMessages(Map<Long, Set<String>> billNos) {
        Map<Long, String> messages = new LinkedHashMap<>();
        // The bill numbers are joined with commas into the `%s` slot, so numbers X and Y give
        // `"X,Y"` in the message.
        billNos.forEach((billId, nos) -> messages.put(billId, ResManager.loadKDString("存在下游单据%s，请先处理下游单据。",
                "BusinessHelper_0", "tmc-cfm-common", String.join(",", nos))));
        return messages;
    }
}
