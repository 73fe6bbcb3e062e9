package kd.tmc.cfm.business.opservice.interestbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;

class InterestBillUnAuditServiceTest extends InterestTestSupport {

    @BeforeEach
    void data() {
        load("interest");
    }

    @Test
    void unauditClearsTheConfirmationAndTakesThePaidInterestOffTheLoan() {
        run("cfm_interestbill", "audit", 3002);
        assertTrue(run("cfm_interestbill", "unaudit", 3002).isSuccess());
        DynamicObject interestBill = bill("cfm_interestbill", 3002);
        assertEquals("A", interestBill.getString("billstatus"));
        assertEquals("waitconfirm", interestBill.getString("confirmstatus"));
        assertNull(interestBill.get("confirmer"));
        DynamicObject loanBill = bill("cfm_loanbill", 2001);
        assertAmount("0", loanBill.getBigDecimal("payedintamount"));
        assertNull(loanBill.getDate("endinstdate"));
        assertNull(loanBill.getDate("lastpayinstdate"));
        assertEquals("0", loanBill.getDynamicObjectCollection("interest_entry").get(0).getString("intstate"));
    }

    @Test
    void returnedBillIsMarkedReturned() {
        run("cfm_interestbill", "audit", 3002);
        run("cfm_interestbill", "unaudit", 3002, "back=true");
        assertEquals("yetreturn", bill("cfm_interestbill", 3002).getString("confirmstatus"));
    }

    @Test
    void settlementCenterBillLosesItsSettlementStatus() {
        run("cfm_interestbill", "audit", 3004);
        change("cfm_interestbill", 3004, "bitbackinfo", "returned once");
        run("cfm_interestbill", "unaudit", 3004);
        DynamicObject interestBill = bill("cfm_interestbill", 3004);
        assertEquals("", interestBill.getString("settlestatus"));
        assertNull(interestBill.get("bitbackinfo"));
    }
}
