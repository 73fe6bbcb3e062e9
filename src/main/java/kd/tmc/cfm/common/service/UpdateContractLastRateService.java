/*
 * Sets the latest executed rate (latestrate) of loan contracts: the loan rate of the contract's
 * latest audited draw bill (by business date). Contracts without an audited draw bill keep their
 * value. The contracts are only changed, the caller saves them.
 */
package kd.tmc.cfm.common.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;

/**
 * 更新合同末次执行利率
 */
public class UpdateContractLastRateService {

    public void batchUpdateContractLastRate(List<DynamicObject> contractBills) {
        // 债券合同的提款为债券发行单
        Map<Boolean, List<DynamicObject>> bondMap = contractBills.stream()
                .collect(Collectors.partitioningBy(c -> LoanTypeEnum.isBond(c.getString("loantype"))));
        updateLastRate(bondMap.get(Boolean.FALSE), "cfm_loanbill");
        updateLastRate(bondMap.get(Boolean.TRUE), "cfm_loanbill_bond");
    }

    private void updateLastRate(List<DynamicObject> contractBills, String loanEntity) {
        if (contractBills.isEmpty()) {
            return;
        }
        Set<Long> contractIds = contractBills.stream().map(c -> c.getLong("id")).collect(Collectors.toSet());
        QFilter filter = new QFilter("loancontractbill", "in", contractIds)
                .and("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        // 按业务日期倒序，每个合同取第一笔提款的利率
        Map<Long, DynamicObject> lastLoanMap = new HashMap<>(contractIds.size());
        for (DynamicObject loanBill : QueryServiceHelper.query(loanEntity, "id, loancontractbill, loanrate, bizdate",
                filter.toArray(), "bizdate desc, id desc")) {
            lastLoanMap.putIfAbsent(loanBill.getLong("loancontractbill"), loanBill);
        }
        for (DynamicObject contractBill : contractBills) {
            DynamicObject lastLoan = lastLoanMap.get(contractBill.getLong("id"));
            if (lastLoan != null) {
                contractBill.set("latestrate", lastLoan.getBigDecimal("loanrate"));
            }
        }
    }
}
