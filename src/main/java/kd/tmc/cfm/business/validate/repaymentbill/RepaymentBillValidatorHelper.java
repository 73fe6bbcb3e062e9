/*
 * Shared lookups of the repayment bill validators: the message resource of a bill's data source,
 * and the loan bills a repayment bill repays through its loans entry (e_loanbill), as ids or as
 * rows of the loan bill's number, status and confirm status. Entries without a loan bill are
 * skipped. The per-bill maps hold every repayment bill id given, with an empty set when it has no
 * loan bill, so callers can read them without a null check.
 */
package kd.tmc.cfm.business.validate.repaymentbill;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.common.resource.AbstractBizResource;
import kd.tmc.cfm.common.resource.BizResourceFactory;

/**
 * @Description 还款单校验公共方法
 */
public class RepaymentBillValidatorHelper {

    /**
     * 按数据来源取提示信息资源
     */
    public static AbstractBizResource getBizResource(DynamicObject repayBill) {
        return new BizResourceFactory().getBizResource(repayBill.getString("datasource"));
    }

    /**
     * 还款单还款明细中的全部提款单id
     */
    public static Set<Long> getLoanBillIds(List<ExtendedDataEntity> dataEntities) {
        Set<Long> loanBillIds = new HashSet<>(dataEntities.size());
        for (ExtendedDataEntity dataEntity : dataEntities) {
            loanBillIds.addAll(getLoanBillIds(dataEntity.getDataEntity()));
        }
        return loanBillIds;
    }

    /**
     * 还款单id -> 其还款明细中的提款单id
     */
    public static Map<Long, Set<Long>> getLoanBillIdMap(List<DynamicObject> repayBills) {
        Map<Long, Set<Long>> loanBillIdMap = new HashMap<>(repayBills.size());
        for (DynamicObject repayBill : repayBills) {
            loanBillIdMap.put(repayBill.getLong("id"), getLoanBillIds(repayBill));
        }
        return loanBillIdMap;
    }

    /**
     * 还款单id -> 其还款明细中的提款单（id, number 单据编号, status 单据状态, confirmstatus 确认状态）
     */
    public static Map<Long, Set<DynamicObject>> getLoanBillMap(List<DynamicObject> repayBills) {
        // 提款单按实体查询：还款明细引用的提款单实体（如债券借款单）可能不同
        Map<String, Set<Long>> entityLoanIds = new HashMap<>(2);
        for (DynamicObject repayBill : repayBills) {
            for (DynamicObject entry : repayBill.getDynamicObjectCollection("loans")) {
                DynamicObject loanBill = entry.getDynamicObject("e_loanbill");
                if (loanBill != null) {
                    entityLoanIds.computeIfAbsent(loanBill.getDataEntityType().getName(), k -> new HashSet<>())
                            .add(loanBill.getLong("id"));
                }
            }
        }
        Map<Long, DynamicObject> loanBillRows = new HashMap<>(16);
        for (Map.Entry<String, Set<Long>> entry : entityLoanIds.entrySet()) {
            DynamicObjectCollection rows = QueryServiceHelper.query(entry.getKey(),
                    "id, billno number, billstatus status, confirmstatus",
                    new QFilter("id", "in", entry.getValue()).toArray());
            for (DynamicObject row : rows) {
                loanBillRows.put(row.getLong("id"), row);
            }
        }
        Map<Long, Set<DynamicObject>> loanBillMap = new HashMap<>(repayBills.size());
        for (DynamicObject repayBill : repayBills) {
            Set<DynamicObject> loanBills = new LinkedHashSet<>();
            for (Long loanBillId : getLoanBillIds(repayBill)) {
                DynamicObject row = loanBillRows.get(loanBillId);
                if (row != null) {
                    loanBills.add(row);
                }
            }
            loanBillMap.put(repayBill.getLong("id"), loanBills);
        }
        return loanBillMap;
    }

    private static Set<Long> getLoanBillIds(DynamicObject repayBill) {
        Set<Long> loanBillIds = new LinkedHashSet<>();
        for (DynamicObject entry : repayBill.getDynamicObjectCollection("loans")) {
            DynamicObject loanBill = entry.getDynamicObject("e_loanbill");
            if (loanBill != null) {
                loanBillIds.add(loanBill.getLong("id"));
            }
        }
        return loanBillIds;
    }
}
