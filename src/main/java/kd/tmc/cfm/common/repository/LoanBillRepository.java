/*
 * Queries on the loan bills (cfm_loanbill) by id or by bill number.
 */
package kd.tmc.cfm.common.repository;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 借款单查询
 */
public class LoanBillRepository {

    private static final String ENTITY = "cfm_loanbill";

    /**
     * 借款单的编号与已计息到日期
     */
    public static DynamicObjectCollection getLoanBillByIds(List<Long> loanBillIds) {
        // Fixed field list: id, billno and the interest-settled-up-to date endinstdate. An id with
        // no matching loan bill simply yields no row.
        return QueryServiceHelper.query(ENTITY, "id, billno, endinstdate", new QFilter("id", "in", loanBillIds).toArray());
    }

    public static DynamicObjectCollection getLoanBillByNos(Set<String> loanBillNos, String selectFields) {
        // Matches exact bill numbers and passes selectFields to the query unchanged.
        return QueryServiceHelper.query(ENTITY, selectFields, new QFilter("billno", "in", loanBillNos).toArray());
    }

    public static DynamicObjectCollection queryLoanBillByIds(Set<Long> loanBillIds, String selectFields) {
        // Same id filter as getLoanBillByIds, but with caller-chosen fields and a Set of ids.
        return QueryServiceHelper.query(ENTITY, selectFields, new QFilter("id", "in", loanBillIds).toArray());
    }
}
