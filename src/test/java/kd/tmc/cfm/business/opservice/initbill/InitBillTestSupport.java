/*
 * Test support of the initialization (opening balance) area: the init bill of data/init.json
 * (one loan row with a paid repayment plan row, a paid interest plan row and an accrual) saved,
 * end-initialized and reversed through the registry, and short readers of what the jobs stored.
 */
package kd.tmc.cfm.business.opservice.initbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cfm.business.BizTestSupport;

public abstract class InitBillTestSupport extends BizTestSupport {

    protected static final String INIT_ENTITY = "cfm_initbill";
    protected static final long INIT = 5001L;

    /** Loads data/init.json and saves the init bill (InitBillSaveService fills it). */
    protected static void saved() {
        load("init");
        ok(run(INIT_ENTITY, "save", INIT));
    }

    /** The saved init bill, end-initialized. */
    protected static void ended() {
        saved();
        ok(run(INIT_ENTITY, "endinit", INIT));
    }

    protected static void ok(OperationResult result) {
        assertTrue(result.isSuccess(), () -> String.join("; ", messages(result)));
    }

    protected static void refused(OperationResult result, String message) {
        assertTrue(!result.isSuccess() && messages(result).stream().anyMatch(m -> m.contains(message)),
                () -> "expected refusal \"" + message + "\" but got " + messages(result));
    }

    protected static DynamicObject init() {
        return bill(INIT_ENTITY, INIT);
    }

    protected static DynamicObject loanRow() {
        return init().getDynamicObjectCollection("loanentry").get(0);
    }

    /** Changes the stored init bill (and its loan row) and stores it again. */
    protected static void edit(Consumer<DynamicObject> header, Consumer<DynamicObject> row) {
        DynamicObject bill = init();
        header.accept(bill);
        row.accept(bill.getDynamicObjectCollection("loanentry").get(0));
        SaveServiceHelper.save(new DynamicObject[]{bill});
    }

    protected static void editRow(Consumer<DynamicObject> row) {
        edit(bill -> { }, row);
    }

    /** Turns the stored init bill into a float-rate one: reference rate 3.10 plus 55 points. */
    protected static void toFloatRate() {
        edit(bill -> {
            bill.set("interesttype", "float");
            bill.set("interestrate", BigDecimal.ZERO);
            bill.set("referencerate", bill("tbd_referrate", 401));
            bill.set("ratesign", "add");
            bill.set("ratefloatpoint", new BigDecimal("55"));
            bill.set("rateadjuststyle", "fixedday");
        }, row -> {
            row.set("loanrate", BigDecimal.ZERO);
            row.set("loan_referencerate", bill("tbd_referrate", 401));
            row.set("loanratesign", "add");
            row.set("loanratefloatpoint", new BigDecimal("55"));
            row.set("loanfloorrate", BigDecimal.ZERO);
            row.set("loanrateadjuststyle", "fixedday");
        });
    }

    protected static List<DynamicObject> all(String entity) {
        return Store.get().loadAll(entity);
    }

    protected static DynamicObject one(String entity) {
        List<DynamicObject> bills = all(entity);
        assertEquals(1, bills.size(), entity);
        return bills.get(0);
    }
}
