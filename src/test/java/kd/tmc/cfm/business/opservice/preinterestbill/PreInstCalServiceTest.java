/*
 * Runs preinstcal on accrual bill 4000000001 from the "preinterest" data and checks the predicted
 * amount, the actual amount and the first detail row. Left unchanged, the actual amount takes the
 * prediction. An actual amount entered beforehand is kept, while the prediction is still worked
 * out.
 */
package kd.tmc.cfm.business.opservice.preinterestbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.cfm.business.opservice.interestbill.InterestTestSupport;

class PreInstCalServiceTest extends InterestTestSupport {

    @BeforeEach
    void data() {
        load("preinterest");
    }

    @Test
    void accrualOfTheLoanOverTheBillsPeriod() {
        assertTrue(run("cfm_preinterestbill", "preinstcal", 4000000001L).isSuccess());
        DynamicObject accrual = bill("cfm_preinterestbill", 4000000001L);
        assertAmount("3000.00", accrual.getBigDecimal("predictpreinstamt"));
        // With no actual amount entered, the actual amount takes the predicted 3000.00.
        assertAmount("3000.00", accrual.getBigDecimal("actpreinstamt"));
        DynamicObject detail = accrual.getDynamicObjectCollection("entrys").get(0);
        // The first detail row records the 30 days and the 3.65 rate that produce the 3000.00.
        assertEquals(30, detail.getInt("instdays"));
        assertAmount("3.65", detail.getBigDecimal("rate"));
    }

    @Test
    void enteredAccrualAmountIsKept() {
        // The entered 2900 must survive the recalculation, while the prediction is still 3000.00.
        change("cfm_preinterestbill", 4000000001L, "actpreinstamt", new BigDecimal("2900"));
        run("cfm_preinterestbill", "preinstcal", 4000000001L);
        DynamicObject accrual = bill("cfm_preinterestbill", 4000000001L);
        assertAmount("3000.00", accrual.getBigDecimal("predictpreinstamt"));
        assertAmount("2900", accrual.getBigDecimal("actpreinstamt"));
    }
}
