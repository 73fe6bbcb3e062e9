/*
 * Ends initialization and checks the accrual bill it yields for the loan bill. The checks cover
 * billstatus "C" and yetconfirm, the init flag, a non-empty bill number, the link back to the loan
 * by id and bill number, the accrual period and its amounts.
 */
package kd.tmc.cfm.business.opservice.preinterestbill.save;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.cfm.business.opservice.initbill.InitBillTestSupport;

class PreInterestBillSaveByInitHandlerTest extends InitBillTestSupport {

    @Test
    void accruedInterestBecomesAnAuditedConfirmedAccrualBillOfTheLoan() {
        ended();
        DynamicObject accrual = one("cfm_preinterestbill");
        assertEquals("C", accrual.getString("billstatus"));
        assertEquals("yetconfirm", accrual.getString("confirmstatus"));
        assertTrue(accrual.getBoolean("isinit"));
        assertTrue(accrual.getString("billno").length() > 0);
        assertEquals(one("cfm_loanbill").getLong("id"), accrual.getLong("sourcebillid"));
        assertEquals(one("cfm_loanbill").getString("billno"), accrual.getString("loanbillno"));
        assertEquals("preint", accrual.getString("operatetype"));
        // The period runs from 2025-01-01 to 2025-06-30, and bizdate is 2025-06-29, the day before
        // the period ends.
        assertEquals("2025-01-01", day(accrual.getDate("prestartdate")));
        assertEquals("2025-06-30", day(accrual.getDate("prestenddate")));
        assertEquals("2025-06-29", day(accrual.getDate("bizdate")));
        // All 10100 accrued is open, and none of it has been written off.
        assertAmount("10100", accrual.getBigDecimal("actpreinstamt"));
        assertAmount("10100", accrual.getBigDecimal("nowriteoffamt"));
        assertAmount("0", accrual.getBigDecimal("writeoffamt"));
    }
}
