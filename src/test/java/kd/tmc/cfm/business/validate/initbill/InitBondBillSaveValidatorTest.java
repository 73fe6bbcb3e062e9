/*
 * Checks the save of bond init bills through saveNewBond, which the tiered-rate test also uses.
 * The helper loads the init and init_bond fixtures, takes stored bond 5101, removes it from the
 * store and sets its id to 0 so that save inserts it as a first save. It then applies the caller's
 * edit to the first issue row and runs save with default options. Tests check one refusal message,
 * or, for an unedited bond, the tiered rates the save adds.
 */
package kd.tmc.cfm.business.validate.initbill;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.cfm.business.opservice.initbill.InitBillTestSupport;

class InitBondBillSaveValidatorTest extends InitBillTestSupport {

    static final String BOND_ENTITY = "cfm_initbill_bond";

    /** Saves the bond init bill of data/init_bond.json as a new bill (its first save), after the edit of its issue row. */
    static OperationResult saveNewBond(Consumer<DynamicObject> row) {
        load("init");
        load("init_bond");
        DynamicObject bond = bill(BOND_ENTITY, 5101);
        // Without the delete and the zero id, the save would update bill 5101 instead of taking
        // the first-save path.
        Store.get().delete(BOND_ENTITY, 5101);
        bond.set("id", 0L);
        row.accept(bond.getDynamicObjectCollection("loanentry").get(0));
        return OperationServiceHelper.executeOperate("save", BOND_ENTITY, new Object[]{bond}, OperateOption.create());
    }

    @Test
    void issueRowNeedsAPublishPrice() {
        // A zero price counts as empty.
        refused(saveNewBond(row -> row.set("publishprice", BigDecimal.ZERO)), "第1行的发行价格不能为空。");
    }

    @Test
    void underwritersMayNotTakeMoreThanTheWholeIssue() {
        refused(saveNewBond(row -> {
            // Ratios of 60 and 50 add up to 110, which is above the 100 percent the check allows.
            for (String ratio : new String[]{"60", "50"}) {
                DynamicObject underwriter = row.getDynamicObjectCollection("underwriter_entry").addNew();
                underwriter.set("e_underwriter", bill("bd_finorginfo", 101));
                underwriter.set("e_underwriteratio", new BigDecimal(ratio));
                underwriter.set("e_underwriteamount", new BigDecimal("100000"));
            }
        }), "第【1】行发行信息的承销信息中,承销总比例不能大于100%。");
    }

    @Test
    void savedFixedRateBondGetsItsStartRateAsFirstTieredRate() {
        OperationResult saved = saveNewBond(row -> { });
        ok(saved);
        // The inserted bill gets a new id, which is read from the first success id of the result.
        DynamicObject bond = bill(BOND_ENTITY, (Long) saved.getSuccessPkIds().get(0));
        List<DynamicObject> rates = bond.getDynamicObjectCollection("loanentry").get(0).getDynamicObjectCollection("tieredrate");
        // The fixture's single entered rate at 2025-07-01 gains a generated row before it, dated
        // at the 2025-01-01 start with the 3.65 start rate. rate_source is 0 for the generated row
        // and 1 for the entered one.
        assertEquals(2, rates.size());
        assertEquals("2025-01-01", day(rates.get(0).getDate("rate_effectivedate")));
        assertAmount("3.65", rates.get(0).getBigDecimal("rate_year"));
        assertEquals("0", rates.get(0).getString("rate_source"));
        assertEquals("2025-07-01", day(rates.get(1).getDate("rate_effectivedate")));
        assertEquals("1", rates.get(1).getString("rate_source"));
    }
}
