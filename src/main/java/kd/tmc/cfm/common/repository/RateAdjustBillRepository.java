/*
 * Queries on the rate adjustment bills (cfm_rateadjustbill): by filter, and whether a loan bill
 * was created before a contract rate adjustment of its contract was audited (such a loan bill has
 * to take the adjustment in before it is submitted).
 */
package kd.tmc.cfm.common.repository;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.common.enums.AdjustEleEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;

/**
 * 利率调整单查询
 */
public class RateAdjustBillRepository {

    private static final String ENTITY = "cfm_rateadjustbill";

    public static DynamicObjectCollection queryByFilter(QFilter filter, String selectFields, String orderBy) {
        return QueryServiceHelper.query(ENTITY, selectFields, filter.toArray(), orderBy);
    }

    /**
     * 借款单创建后，其合同是否有审核的合同利率调整单
     *
     * @param loanBills 借款单（loancontractbill, createtime）
     * @return key 借款单id，value 是否存在审核日期大于借款单创建时间的利率调整单
     */
    public static Map<Long, Boolean> getAuditDateLargeCreateTime(List<DynamicObject> loanBills) {
        Set<Long> contractIds = loanBills.stream().map(b -> b.getDynamicObject("loancontractbill"))
                .filter(c -> c != null).map(c -> c.getLong("id")).collect(Collectors.toSet());
        QFilter filter = new QFilter("loancontractbill", "in", contractIds)
                .and("billstatus", "=", BillStatusEnum.AUDIT.getValue())
                .and("adjustele", "=", AdjustEleEnum.ADJUSTCONTRACT.getValue());
        // 合同最近一次调息审核日期
        Map<Long, Date> lastAuditDateMap = new HashMap<>(contractIds.size());
        for (DynamicObject adjustBill : queryByFilter(filter, "loancontractbill, auditdate", null)) {
            Date auditDate = adjustBill.getDate("auditdate");
            if (auditDate != null) {
                lastAuditDateMap.merge(adjustBill.getLong("loancontractbill"), auditDate,
                        (d1, d2) -> d1.after(d2) ? d1 : d2);
            }
        }
        Map<Long, Boolean> result = new HashMap<>(loanBills.size());
        for (DynamicObject loanBill : loanBills) {
            DynamicObject contract = loanBill.getDynamicObject("loancontractbill");
            Date lastAuditDate = contract == null ? null : lastAuditDateMap.get(contract.getLong("id"));
            Date createTime = loanBill.getDate("createtime");
            result.put(loanBill.getLong("id"), lastAuditDate != null && createTime != null && lastAuditDate.after(createTime));
        }
        return result;
    }
}
