package kd.tmc.cfm.business.opservice.interestbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.cfm.business.BizTestSupport;

class InterestCalServiceTest extends BizTestSupport {

    @Test
    void thirtyDaysOfAMillionAtFixedRateOnActual365() {
        load("interest");
        assertTrue(run("cfm_interestbill", "interestcal", 3001).isSuccess());
        DynamicObject interestBill = bill("cfm_interestbill", 3001);
        assertEquals(0, new BigDecimal("3000.00").compareTo(interestBill.getBigDecimal("predictinstamt")));
        assertEquals(0, new BigDecimal("3000.00").compareTo(interestBill.getBigDecimal("actualinstamt")));
        assertEquals(1, interestBill.getDynamicObjectCollection("entrys").size());
    }
}
