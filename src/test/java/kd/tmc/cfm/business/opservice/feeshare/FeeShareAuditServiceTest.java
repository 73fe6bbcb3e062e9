/*
 * Audits fee share bill 4001 of the "loan" set, which belongs to loan bill 2003. The tests check
 * how the audit splits the bill into period bills and whether it sets the loan's irr. feeShares
 * loads every fee share whose source is 2003 and sorts them by periodstartdate, so index 0 is the
 * earliest period. Amounts are compared with compareTo, so scale (205 against 205.00) does not
 * matter.
 */
package kd.tmc.cfm.business.opservice.feeshare;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Comparator;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.business.BizTestSupport;

class FeeShareAuditServiceTest extends BizTestSupport {

    private static DynamicObject[] feeShares() {
        DynamicObject[] bills = BusinessDataServiceHelper.load("cfm_loanfeeshare", "id", new QFilter[]{new QFilter("sourcebillid", "=", 2003L)});
        Arrays.sort(bills, Comparator.comparing(b -> b.getDate("periodstartdate")));
        return bills;
    }

    @Test
    void auditSplitsUnlockedRowsIntoLinkedBillsAndSetsLoanIrr() {
        load("loan");
        // The audited bill 4001 keeps the first, 28-day period, with actual amount 205 and pay
        // interest 900. A second, 31-day bill takes accrual interest 1,100, has no entry rows and
        // is linked to loan 2003 in bos_botp_link. The loan's irr becomes 4.25.
        assertTrue(run("cfm_loanfeeshare", "audit", 4001L).isSuccess());
        DynamicObject[] bills = feeShares();
        assertEquals(2, bills.length);
        assertEquals(4001L, bills[0].getLong("id"));
        assertEquals(28, bills[0].getInt("day"));
        assertEquals(0, new BigDecimal("205.00").compareTo(bills[0].getBigDecimal("actualamount")));
        assertEquals(0, new BigDecimal("900.00").compareTo(bills[0].getBigDecimal("payinterest")));
        assertEquals(31, bills[1].getInt("day"));
        assertEquals(0, new BigDecimal("1100.00").compareTo(bills[1].getBigDecimal("accrualinterest")));
        assertTrue(bills[1].getDynamicObjectCollection("entryentity").isEmpty());
        assertEquals(0, new BigDecimal("4.25").compareTo(bill("cfm_loanbill", 2003L).getBigDecimal("irr")));
        assertTrue(QueryServiceHelper.exists("bos_botp_link", new QFilter[]{new QFilter("sbillid", "=", 2003L),
                new QFilter("tbillid", "=", bills[1].getLong("id"))}));
    }

    @Test
    void feeSharesLeaveLoanIrrAlone() {
        load("loan");
        // With freesharetype "fee", the audit still yields two bills, but the loan's irr stays
        // zero.
        change("cfm_loanfeeshare", 4001L, "freesharetype", "fee");
        run("cfm_loanfeeshare", "audit", 4001L);
        assertEquals(2, feeShares().length);
        assertEquals(0, BigDecimal.ZERO.compareTo(bill("cfm_loanbill", 2003L).getBigDecimal("irr")));
    }

    @Test
    void billOfASinglePeriodIsAuditedWithoutSplitting() {
        load("loan");
        // Setting day to 28, the first period's length in the split test, makes the bill a single
        // period. It is audited to "C" with no second bill, and irr stays zero.
        change("cfm_loanfeeshare", 4001L, "day", 28);
        assertTrue(run("cfm_loanfeeshare", "audit", 4001L).isSuccess());
        assertEquals(1, feeShares().length);
        assertEquals("C", bill("cfm_loanfeeshare", 4001L).getString("billstatus"));
        assertEquals(0, BigDecimal.ZERO.compareTo(bill("cfm_loanbill", 2003L).getBigDecimal("irr")));
    }
}
