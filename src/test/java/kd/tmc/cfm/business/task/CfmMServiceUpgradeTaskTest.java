/*
 * Tests the upgrade task, which runs an upgrade service named by a class in its parameters. It
 * also tests the repayment operation that runs the same investor-entry upgrade. `upgrade` passes
 * the class name under the `mserviceClass` key. The invest-entry upgrade is expected to fill a
 * bond repayment's buy-back rows, one per investor. A bill that already has rows is expected to
 * stay as it is. Unknown classes, classes outside the upgrade package and a missing parameter must
 * throw before any bill is changed.
 */
package kd.tmc.cfm.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.tmc.cfm.business.BizTestSupport;

class CfmMServiceUpgradeTaskTest extends BizTestSupport {

    private static void upgrade(String className) {
        new CfmMServiceUpgradeTask().execute(RequestContext.get(), Collections.singletonMap("mserviceClass", className));
    }

    @Test
    void investEntryUpgradeSplitsBondRepaymentOverInvestorsByInvestedAmount() {
        load("repaybond");
        upgrade("kd.tmc.cfm.mservice.upgrade.CfmBillInvestEntryUpgradeService");
        DynamicObjectCollection rows = bill("cfm_repaymentbill", 4102).getDynamicObjectCollection("buyback_entry");
        assertEquals(2, rows.size());
        assertEquals(71L, rows.get(0).getLong("e_investentryid"));
        // The two shares sum exactly to 100000.00 in a 2:1 ratio. Two thirds is 66666.666…, which
        // rounds to 66666.67, leaving 33333.33 for the second investor.
        assertEquals(0, new BigDecimal("66666.67").compareTo(rows.get(0).getBigDecimal("e_buybackamt")));
        assertEquals(0, new BigDecimal("33333.33").compareTo(rows.get(1).getBigDecimal("e_buybackamt")));
        // a bill that already has investor rows is left as it is
        assertEquals(1, bill("cfm_repaymentbill", 4101).getDynamicObjectCollection("buyback_entry").size());
    }

    @Test
    void repaymentInvestEntryUpdateOperationRunsTheSameUpgrade() {
        load("repaybond");
        // The operation is run on bill 4101, yet bill 4102 gains its two rows, so the operation
        // upgrades other bills beyond the one it runs on.
        assertTrue(run("cfm_repaymentbill", "investentryupdate", 4101).isSuccess());
        assertEquals(2, bill("cfm_repaymentbill", 4102).getDynamicObjectCollection("buyback_entry").size());
    }

    @Test
    void taskRefusesClassesOutsideTheUpgradePackageOrNotUpgradeServices() {
        load("repaybond");
        // The task's own class sits outside the upgrade package and is not an upgrade service, so
        // it is refused.
        assertThrows(KDBizException.class, () -> upgrade("kd.tmc.cfm.business.task.CfmMServiceUpgradeTask"));
        assertThrows(KDBizException.class, () -> upgrade("kd.tmc.cfm.mservice.upgrade.Missing"));
        // An empty parameter map gives no class name at all, and this too must throw rather than
        // do nothing.
        assertThrows(KDBizException.class, () -> new CfmMServiceUpgradeTask().execute(RequestContext.get(), Collections.emptyMap()));
        // After all three refusals, bill 4102 still has no buy-back rows, which shows a refused
        // run changes no data.
        assertEquals(0, bill("cfm_repaymentbill", 4102).getDynamicObjectCollection("buyback_entry").size());
    }
}
