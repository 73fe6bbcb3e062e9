/*
 * Saving interest bills is checked three ways: a save driven by a repayment through options, a
 * save marked op_from_isc=Y, and a bill generated by submitting a syndicated repayment. Each test
 * reads the stored bill back, and the op_from_isc case also reads loan 2001.
 */
package kd.tmc.cfm.business.opservice.interestbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class InterestBillSaveServiceTest extends InterestTestSupport {

    @Test
    void repaymentDrivenSaveMakesASubmittedPayPrincipalAndInterestBill() {
        load("interest");
        // The options carry repayment 9001, its date, an actual interest of 2400 and the 400 000
        // repaid. The saved bill takes the pay principal and interest category, status B and these
        // values.
        assertTrue(run("cfm_interestbill", "save", 3001, "byHbfx=true", "repaymentId=9001", "bizDate=20260301",
                "actinterest=2400.00", "repayAmt=400000.00", "e_combineinst=0", "isrelcash=false").isSuccess());
        DynamicObject interestBill = bill("cfm_interestbill", 3001);
        assertEquals("payprinandinte", interestBill.getString("instbillctg"));
        assertEquals("B", interestBill.getString("billstatus"));
        assertEquals(9001L, interestBill.getLong("repaymentid"));
        assertEquals("2026-03-01", day(interestBill.getDate("bizdate")));
        assertEquals("2026-01-01", day(interestBill.getDate("startinstdate")));
        assertEquals("2026-02-28", day(interestBill.getDate("endinstdate")));
        assertAmount("2400.00", interestBill.getBigDecimal("actualinstamt"));
        assertAmount("2400.00", interestBill.getBigDecimal("convertintamt"));
        // expected interest on the 400 000 repaid, not on the whole loan
        assertAmount("2360.00", interestBill.getBigDecimal("predictinstamt"));
    }

    @Test
    void repaymentOfTheWholeLoanExpectsInterestOnTheWholeLoan() {
        load("interest");
        run("cfm_interestbill", "save", 3001, "byHbfx=true", "repaymentId=9001", "bizDate=20260301",
                "actinterest=5900.00", "repayAmt=1000000");
        // With 1 000 000 repaid over the same 59 days, 2026-01-01 to 2026-02-28, the expectation
        // is 1 000 000 × 3.65 % × 59 / 365 = 5900. The test above has 400 000 × 3.65 % × 59 / 365
        // = 2360.
        assertAmount("5900.00", bill("cfm_interestbill", 3001).getBigDecimal("predictinstamt"));
    }

    @Test
    void saveFromIntegrationWritesTheAuditedBillBackToTheLoan() {
        load("interest");
        // The bill is put in status C first. Saved with op_from_isc=Y, its 3100 and end date reach
        // the loan just as the audit test shows.
        change("cfm_interestbill", 3002, "billstatus", "C");
        assertTrue(run("cfm_interestbill", "save", 3002, "op_from_isc=Y").isSuccess());
        DynamicObject loanBill = bill("cfm_loanbill", 2001);
        assertAmount("3100", loanBill.getBigDecimal("payedintamount"));
        assertEquals("2026-01-31", day(loanBill.getDate("endinstdate")));
    }

    @Test
    void syndicatedRepaymentGivesItsInterestBillEachBanksShare() {
        load("interestsl");
        assertTrue(run("cfm_repaymentbill", "submit", 9102).isSuccess());
        // The generated bill's id is not known beforehand, so it is found through its repaymentid
        // 9102.
        DynamicObject generated = QueryServiceHelper.queryOne("cfm_interestbill", "id",
                new QFilter("repaymentid", "=", 9102L).toArray());
        DynamicObject interestBill = bill("cfm_interestbill", generated.getLong("id"));
        assertEquals("payprinandinte", interestBill.getString("instbillctg"));
        assertAmount("6000", interestBill.getBigDecimal("actualinstamt"));
        List<DynamicObject> split = interestBill.getDynamicObjectCollection("slentryentity");
        assertAmount("3500", split.get(0).getBigDecimal("s_repayinst"));
        // The per-bank shares, 3500 + 2500, add up to the bill's 6000.
        assertAmount("2500", split.get(1).getBigDecimal("s_repayinst"));
    }
}
