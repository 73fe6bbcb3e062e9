package kd.tmc.cfm.business.opservice.interestbill.save;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.cfm.business.opservice.initbill.InitBillTestSupport;

class InterestBillSaveInitHandlerTest extends InitBillTestSupport {

    @Test
    void paidInterestPlanBecomesAnAuditedConfirmedInterestBillOfTheLoan() {
        ended();
        DynamicObject interest = one("cfm_interestbill");
        assertEquals("C", interest.getString("billstatus"));
        assertEquals("yetconfirm", interest.getString("confirmstatus"));
        assertTrue(interest.getBoolean("isinit"));
        assertTrue(interest.getString("billno").length() > 0);
        assertEquals(one("cfm_loanbill").getLong("id"), interest.getLong("sourcebillid"));
        assertEquals("payinterst", interest.getString("instbillctg"));
        assertEquals("2025-01-01", day(interest.getDate("startinstdate")));
        assertEquals("2025-03-20", day(interest.getDate("endinstdate")));
        assertEquals("2025-03-21", day(interest.getDate("bizdate")));
        assertAmount("7900", interest.getBigDecimal("actualinstamt"));
        assertEquals(201L, interest.getDynamicObject("instbankacct").getLong("id"));
        assertEquals("Q1", interest.getString("description"));
    }
}
