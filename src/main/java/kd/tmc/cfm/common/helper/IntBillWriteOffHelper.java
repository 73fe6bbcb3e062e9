/*
 * Write-back of the last accrual date (endpreinstdate) of loan and deposit bills after their
 * accrual bills are written off in red: the date goes back to the end of the latest accrual that
 * still stands, or to the date set at initialization when none is left.
 */
package kd.tmc.cfm.common.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cfm.common.enums.PreIntOperateTypeEnum;
import kd.tmc.cfm.common.enums.WriteOffStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;

/**
 * Each entry point takes a set of bill ids and ends in writeBack. For loans, every loan/accrual
 * entity pair in LOAN_PREINT_ENTITYS is tried in turn. For deposits, the accrual entity is mapped
 * to its deposit entity through BatchIntBillHelper.DEPOSIT_PREINT_ENTITYS. writeBack loads the
 * bills, gets the latest end date of each bill's surviving accruals from getLastPreIntDateMap,
 * writes it into endpreinstdate and saves all changed bills in one update.
 */
public class IntBillWriteOffHelper {

    /** 借据实体及其预提单实体 */
    private static final String[][] LOAN_PREINT_ENTITYS = {
            {"cfm_loanbill", "cfm_preinterestbill"}, {"cfm_loanbill_bond", "cfm_preinterestbill"},
            {"ifm_loanbill", "ifm_preinterestbill"}, {"cim_invest_loanbill", "cim_preinterestbill"}};

    /**
     * 回写借款单的上次计提日
     */
    public static void writeBackLastPreIntDate(Set<Object> loanBillIds) {
        // An empty or null set returns before any query runs.
        if (loanBillIds == null || loanBillIds.isEmpty()) {
            return;
        }
        for (String[] entitys : LOAN_PREINT_ENTITYS) {
            writeBack(entitys[0], entitys[1], loanBillIds);
        }
    }

    /**
     * 回写存款单的上次计提日
     */
    public static void writeBackDepositLastPreIntDate(Set<Object> depositIds, String preIntEntity) {
        // An accrual entity that has no entry in the map gives null here, and nothing is written
        // back.
        String depositEntity = BatchIntBillHelper.DEPOSIT_PREINT_ENTITYS.get(preIntEntity);
        if (depositEntity == null || depositIds == null || depositIds.isEmpty()) {
            return;
        }
        writeBack(depositEntity, preIntEntity, depositIds);
    }

    private static void writeBack(String billEntity, String preIntEntity, Set<Object> billIds) {
        // Only ids that exist in billEntity are loaded, so passing the whole set for every pair
        // just loads nothing for the other entities and returns at the length check.
        DynamicObject[] bills = BusinessDataServiceHelper.load(billEntity, "id,endpreinstdate,initendpreinstdate",
                new QFilter("id", "in", new ArrayList<>(billIds)).toArray());
        if (bills.length == 0) {
            return;
        }
        // The map is keyed by the source bill id, and a bill with no surviving accrual has no key.
        Map<Long, Date> lastPreIntDateMap = getLastPreIntDateMap(preIntEntity, billIds);
        for (DynamicObject bill : bills) {
            Date lastDate = lastPreIntDateMap.get(bill.getLong("id"));
            // Example: accruals ending 31 Jan and 28 Feb, with the February one written off in
            // red, give 31 Jan. If both are written off, the initialization date is restored, and
            // that date may itself be null.
            bill.set("endpreinstdate", lastDate != null ? lastDate : bill.getDate("initendpreinstdate"));
        }
        SaveServiceHelper.update(bills);
    }

    /**
     * 仍然有效的预提（已审核、计提类型、未被红冲）的最晚结束日，按源单分组
     */
    private static Map<Long, Date> getLastPreIntDateMap(String preIntEntity, Set<Object> billIds) {
        QFilter filter = new QFilter("sourcebillid", "in", new ArrayList<>(billIds))
                .and("billstatus", "=", BillStatusEnum.AUDIT.getValue())
                .and("operatetype", "=", PreIntOperateTypeEnum.PREINT.getValue())
                .and("writeoffstatus", "!=", WriteOffStatusEnum.RED_WRITEOFF.getValue());
        DynamicObjectCollection preInts = QueryServiceHelper.query(preIntEntity, "sourcebillid,prestenddate", filter.toArray());
        Map<Long, Date> lastDateMap = new HashMap<>(billIds.size());
        for (DynamicObject preInt : preInts) {
            Date endDate = preInt.getDate("prestenddate");
            if (endDate != null) {
                // The merge keeps the later date, so 31 Jan followed by 28 Feb leaves 28 Feb
                // whatever order the rows come in. Rows with no end date are skipped and can never
                // win.
                lastDateMap.merge(preInt.getLong("sourcebillid"), endDate, (d1, d2) -> d1.after(d2) ? d1 : d2);
            }
        }
        return lastDateMap;
    }
}
