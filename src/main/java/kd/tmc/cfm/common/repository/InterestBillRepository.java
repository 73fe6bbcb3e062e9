/*
 * Queries on the interest bills (cfm_interestbill): by filter, whether a loan bill has any, and
 * the prepaid-interest (Ykx) bills of loan bills.
 */
package kd.tmc.cfm.common.repository;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.common.enums.ConfirmStatusEnum;
import kd.tmc.fbp.common.enums.InterestbillctgEnum;

/**
 * 付息单查询
 */
public class InterestBillRepository {

    /**
     * Entity key shared by every query in this class; loadInterestBills, isExistByLoanBillId and
     * queryPrePayInterestBills all read interest bills under it.
     */
    private static final String ENTITY = "cfm_interestbill";

    /**
     * Loads full data entities, with only the properties named in selectFields filled. filter must
     * not be null, because toArray is called on it.
     */
    public static DynamicObject[] loadInterestBills(QFilter filter, String selectFields) {
        return BusinessDataServiceHelper.load(ENTITY, selectFields, filter.toArray());
    }

    /**
     * 借款单是否已有付息单
     */
    public static boolean isExistByLoanBillId(long loanBillId) {
        // Counts any interest bill whose sourcebillid equals the loan bill id, whatever its
        // status, category or confirm state, so an unsubmitted saved bill also makes this true.
        return QueryServiceHelper.exists(ENTITY, new QFilter("sourcebillid", "=", loanBillId).toArray());
    }

    /**
     * 借款单的预扣息付息单
     *
     * @param loanBillIds   借款单id
     * @param onlyConfirmed 是否只查已确认的
     */
    public static DynamicObjectCollection queryPrePayInterestBills(List<Long> loanBillIds, boolean onlyConfirmed) {
        QFilter filter = new QFilter("sourcebillid", "in", loanBillIds)
                .and("instbillctg", "=", InterestbillctgEnum.PREPAYINT.getValue());
        // When onlyConfirmed is false, prepaid-interest bills in every confirm status are
        // returned.
        if (onlyConfirmed) {
            filter.and("confirmstatus", "=", ConfirmStatusEnum.YETCONFIRM.getValue());
        }
        // Each row carries sourcebillid so it can be matched back to its loan bill. One loan bill
        // may have several rows or none.
        return QueryServiceHelper.query(ENTITY, "id, billno, sourcebillid, billstatus, confirmstatus, endinstdate",
                filter.toArray());
    }
}
