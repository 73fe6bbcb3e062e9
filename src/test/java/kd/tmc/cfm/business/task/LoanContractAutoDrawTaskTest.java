/*
 * Tests the automatic draw task. For each confirmed contract whose pending drawdown-plan row is
 * due, it is expected to create one audited draw bill for the row's amount and mark the row as
 * drawn, state "1". Each test reloads the "sample" fixture, optionally unblocks or reshapes
 * contract 1002, runs the task and counts draw bills through `draws`. The cases cover a handled
 * draw application, a plan that is not yet due or already drawn, an open draw, and an unconfirmed
 * contract, and each must leave the contract without a new draw.
 */
package kd.tmc.cfm.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cfm.business.LoanContractTestSupport;

/** sample.json: LC-5 and LC-6 have a due pending plan row; LC-2 has one too, but its draw application DA-1 is handled. */
class LoanContractAutoDrawTaskTest extends LoanContractTestSupport {

    @BeforeEach
    void data() {
        load("sample");
    }

    private static void runTask() {
        new LoanContractAutoDrawTask().execute(RequestContext.get(), new HashMap<>());
    }

    private static DynamicObject[] draws(long contractId) {
        // Loads only the id field of each draw bill linked to the contract, so callers that read
        // other fields go through the support helpers.
        return BusinessDataServiceHelper.load("cfm_loanbill", "id", new QFilter("loancontractbill", "=", contractId).toArray());
    }

    private static String drawState(long contractId) {
        // Reads the state of the first plan row only. The tests treat "0" as pending and "1" as
        // drawn.
        return bill("cfm_loancontractbill", contractId).getDynamicObjectCollection("drawdownplan_entry").get(0).getString("e_drawstate");
    }

    private static void plan(String date, String drawState) {
        // Always edits contract 1002's first plan row, moving its plan date and state and saving
        // the whole contract.
        DynamicObject contract = bill("cfm_loancontractbill", 1002);
        DynamicObject plan = contract.getDynamicObjectCollection("drawdownplan_entry").get(0);
        plan.set("e_plandrawdate", date(date));
        plan.set("e_drawstate", drawState);
        SaveServiceHelper.save(new DynamicObject[]{contract});
    }

    @Test
    void dueContractsGetAnAuditedDrawOfTheirPlanRowAndABlockedOneNone() {
        runTask();
        DynamicObject[] draws = draws(1005);
        assertEquals(1, draws.length);
        assertEquals("C", draws[0].getString("billstatus"));
        assertEquals(dec("500000"), amount(draws[0], "drawamount"));
        assertEquals(date("2025-03-01"), draws[0].getDate("bizdate"));
        // The draw takes the contract's bank account, which is checked by id as 51.
        assertEquals(51L, draws[0].getLong("accountbank.id"));
        assertEquals("1", drawState(1005));
        assertEquals(1, draws(1006).length);
        assertEquals(dec("400000"), amount(draws(1006)[0], "drawamount"));
        assertEquals("1", drawState(1006));
        // Contract 1002 has a due pending row as well, but its handled draw application blocks the
        // task, so it gets no draw and stays "0".
        assertEquals(0, draws(1002).length);
        assertEquals("0", drawState(1002));
    }

    @Test
    void aPlanNotYetDueOrAlreadyDrawnIsLeft() {
        // Moving draw application 5001 to status "4" removes that block, so the two plan changes
        // that follow are what keep 1002 from drawing.
        change("cfm_draw_apply", 5001, "businessstatus", "4");
        plan("2999-01-01", "0");
        runTask();
        // A past date with state "1" shows that an already-drawn row is skipped even though it is
        // due.
        plan("2020-06-01", "1");
        runTask();
        assertEquals(0, draws(1002).length);
    }

    @Test
    void aContractWithAnOpenDrawIsLeft() {
        change("cfm_draw_apply", 5001, "businessstatus", "4");
        // The single draw found afterwards is the open one created here; the task added none, and
        // the plan row stays pending.
        drawBill(8001, 1002, "100000", "confirmstatus", "waitconfirm");
        runTask();
        assertEquals(1, draws(1002).length);
        assertEquals("0", drawState(1002));
    }

    @Test
    void aContractNotConfirmedIsLeft() {
        change("cfm_draw_apply", 5001, "businessstatus", "4");
        change("cfm_loancontractbill", 1002, "confirmstatus", "waitconfirm");
        runTask();
        assertEquals(0, draws(1002).length);
    }
}
