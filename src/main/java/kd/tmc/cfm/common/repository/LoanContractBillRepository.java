/*
 * Queries on the loan contracts (cfm_loancontractbill).
 */
package kd.tmc.cfm.common.repository;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 借款合同查询
 */
public class LoanContractBillRepository {

    private static final String ENTITY = "cfm_loancontractbill";

    public static DynamicObjectCollection queryByFilter(QFilter filter, String selectFields) {
        // The caller builds the whole filter and field list. The result is query rows, not
        // entities loaded with BusinessDataServiceHelper.load as elsewhere in these repositories.
        return QueryServiceHelper.query(ENTITY, selectFields, filter.toArray());
    }
}
