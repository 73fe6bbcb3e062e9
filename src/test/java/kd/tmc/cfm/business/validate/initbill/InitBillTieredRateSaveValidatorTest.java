/*
 * Checks the tiered-rate rules on a newly saved bond init bill. The bill is built by saveNewBond
 * from the bond test, with one edit to the tiered rates of its first issue row.
 */
package kd.tmc.cfm.business.validate.initbill;

import static kd.tmc.cfm.business.validate.initbill.InitBondBillSaveValidatorTest.saveNewBond;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.cfm.business.opservice.initbill.InitBillTestSupport;

class InitBillTieredRateSaveValidatorTest extends InitBillTestSupport {

    @Test
    void tieredRateMayNotTakeEffectAfterExpiry() {
        // A first tiered rate that takes effect on 2026-01-02 is refused as later than the expiry.
        refused(saveNewBond(row -> row.getDynamicObjectCollection("tieredrate").get(0)
                .set("rate_effectivedate", date("2026-01-02"))), "第1行发行信息的第1行的累进利率记录的生效日期应早于或等于到期日。");
    }

    @Test
    void twoTieredRatesMayNotTakeEffectOnTheSameDay() {
        refused(saveNewBond(row -> {
            // The added second row repeats 2025-07-01, the date the bond test shows for the
            // existing entered rate.
            DynamicObject second = row.getDynamicObjectCollection("tieredrate").addNew();
            second.set("rate_effectivedate", date("2025-07-01"));
        }), "第1行发行信息的第2行的累进利率记录的生效日期不能重复。");
    }
}
