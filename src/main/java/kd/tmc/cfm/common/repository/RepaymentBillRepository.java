/*
 * Queries on the repayment bills (cfm_repaymentbill): the amounts of loan bills already taken by
 * repayments, the in-progress repayment of a loan bill, and loading one bill.
 */
package kd.tmc.cfm.common.repository;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.common.enums.ConfirmStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;

/**
 * 还款单查询
 */
public class RepaymentBillRepository {

    private static final String ENTITY = "cfm_repaymentbill";

    public static DynamicObject loadSingle(long repaymentBillId, String selectFields) {
        // Loads by primary key; selectFields limits which properties of the bill are filled.
        return BusinessDataServiceHelper.loadSingle(repaymentBillId, ENTITY, selectFields);
    }

    /**
     * 借款单已锁定的还款金额：已提交、已审核还款单的还款金额合计，无还款时为0
     *
     * @return key 借款单id，value 锁定金额
     */
    public static Map<Long, BigDecimal> getLockInAmout(Set<Long> loanBillIds) {
        Map<Long, BigDecimal> lockInAmtMap = new HashMap<>(loanBillIds.size());
        // Each requested id is seeded with zero first, so a loan bill with no repayment still gets
        // an entry. computeIfPresent below adds only to these seeded keys.
        loanBillIds.forEach(id -> lockInAmtMap.put(id, BigDecimal.ZERO));
        // Any status other than SAVE counts as locked, so both submitted and audited repayments
        // add to the total.
        QFilter filter = new QFilter("loans.e_loanbill", QCP.in, loanBillIds)
                .and("billstatus", QCP.not_equals, BillStatusEnum.SAVE.getValue());
        // The query returns one row per loans entry, so two entries for the same loan bill both
        // add. Example: entries of 100 and 50 for loan bill 7 give 7 → 150.
        for (DynamicObject row : QueryServiceHelper.query(ENTITY,
                "loans.e_loanbill loanbillid, loans.e_repayamount repayamount", filter.toArray())) {
            lockInAmtMap.computeIfPresent(row.getLong("loanbillid"), (k, v) -> v.add(row.getBigDecimal("repayamount")));
        }
        return lockInAmtMap;
    }

    /**
     * 借款单已审核还款单的还款金额（折算）合计
     */
    public static BigDecimal getRepayAmountByLoanBillId(Object loanBillId) {
        // Only audited repayments count here, unlike getLockInAmout, which counts every non-saved
        // one. The sum uses the converted amount convertrepayamt.
        QFilter filter = new QFilter("loans.e_loanbill", QCP.equals, loanBillId)
                .and("billstatus", QCP.equals, BillStatusEnum.AUDIT.getValue());
        // Reduction starts from BigDecimal.ZERO, so a loan bill with no audited repayment gets
        // zero as its total.
        return QueryServiceHelper.query(ENTITY, "loans.e_convertrepayamt convertrepayamt", filter.toArray())
                .stream().map(r -> r.getBigDecimal("convertrepayamt")).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * 借款单在途的还款单：未审核或未确认
     */
    public static DynamicObject queryOnWayRepayByLoanId(Long loanBillId) {
        // A repayment counts as in progress if it is not audited, or if it is audited but not yet
        // confirmed. Only id and billno are read from the matching row.
        return QueryServiceHelper.queryOne(ENTITY, "id, billno", new QFilter[]{
                new QFilter("loans.e_loanbill", QCP.equals, loanBillId)
                .and(new QFilter("billstatus", QCP.not_equals, BillStatusEnum.AUDIT.getValue())
                        .or(new QFilter("confirmstatus", QCP.not_equals, ConfirmStatusEnum.YETCONFIRM.getValue())))
        });
    }
}
