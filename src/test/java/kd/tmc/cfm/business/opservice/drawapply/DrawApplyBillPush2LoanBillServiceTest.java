/*
 * Pushes draw application 5001 of the "sample" set into a draw bill with push2loanbill. The tests
 * check the new bill, the credit it occupies and the guarantee uses it records, and also a push
 * that the credit limit cannot take. Every test reloads the set. pushedDraw finds the pushed bill
 * through its drawapplybill link, so the assertions read what the operation saved.
 */
package kd.tmc.cfm.business.opservice.drawapply;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cfm.business.LoanContractTestSupport;

class DrawApplyBillPush2LoanBillServiceTest extends LoanContractTestSupport {

    @BeforeEach
    void data() {
        load("sample");
    }

    /**
     * Queries only the id of the loan bill whose drawapplybill is 5001 and then loads the full
     * bill. It returns null when no bill was pushed, which the failure test relies on.
     */
    private static DynamicObject pushedDraw() {
        DynamicObject row = QueryServiceHelper.queryOne("cfm_loanbill", "id", new QFilter("drawapplybill", "=", 5001L).toArray());
        return row == null ? null : bill("cfm_loanbill", row.getLong("id"));
    }

    @Test
    void pushSavesADrawBillOfTheApplicationAndOccupiesItsCredit() {
        // A successful push leaves the draw at status "A" on contract 1002, with both dates set to
        // 2020-06-01. With convertrate 1, convertdrawamt equals the 500,000 drawn. The
        // application's business status becomes "3", and a credit use of 500,000 points at the
        // draw's id.
        OperationResult result = run("cfm_draw_apply", "push2loanbill", 5001);
        assertTrue(result.isSuccess(), messages(result).toString());
        DynamicObject draw = pushedDraw();
        assertEquals("A", draw.getString("billstatus"));
        assertEquals(1002L, draw.getLong("loancontractbill.id"));
        assertEquals(date("2020-06-01"), draw.getDate("bizdate"));
        assertEquals(date("2020-06-01"), draw.getDate("startintdate"));
        assertEquals(dec("500000"), amount(draw, "drawamount"));
        assertEquals(dec("500000"), amount(draw, "convertdrawamt"));
        assertEquals(dec("2000000"), amount(draw, "notdrawamount"));
        assertEquals(dec("1"), amount(draw, "convertrate"));
        assertEquals("3", bill("cfm_draw_apply", 5001).getString("businessstatus"));
        DynamicObject use = QueryServiceHelper.queryOne("cfm_credituse", "useamt", new QFilter("sourcebillid", "=", draw.getLong("id")).toArray());
        assertEquals(dec("500000"), amount(use, "useamt"));
    }

    @Test
    void pushRecordsAGuaranteeUsePerGuaranteeRowUnderTheDrawBillsNumber() {
        // Guarantee contract 42 is added beside the sample's 41, and both are given bank creditor
        // 11. With ratios 60 and 40 on a 500,000 draw, the push must record 300,000 against 41 and
        // 200,000 against 42.
        newBill("gm_guaranteecontract", "id", 42L, "billno", "GC-2", "amount", dec("1000000"));
        DynamicObject contract = bill("cfm_loancontractbill", 1002);
        for (long[] guarantee : new long[][]{{41, 60}, {42, 40}}) {
            DynamicObject row = contract.getDynamicObjectCollection("entry_gcontract").addNew();
            row.set("gcontract", bill("gm_guaranteecontract", guarantee[0]));
            row.set("gcreditortype", "bank");
            row.set("gcreditor", 11L);
            row.set("gratio", new BigDecimal(guarantee[1]));
        }
        SaveServiceHelper.save(new DynamicObject[]{contract});
        assertTrue(run("cfm_draw_apply", "push2loanbill", 5001).isSuccess());
        DynamicObject draw = pushedDraw();
        // The uses are loaded ordered by id so that index 0 is the use against 41. Each use must
        // carry the draw bill's number as gsrcbillno.
        DynamicObject[] uses = BusinessDataServiceHelper.load("gm_guaranteeuse", "gcontract,gamount,gsrcbillno",
                new QFilter("gsrcbillid", "=", draw.getLong("id")).toArray(), "id");
        assertEquals(2, uses.length);
        assertEquals(41L, uses[0].getLong("gcontract.id"));
        assertEquals(dec("300000"), amount(uses[0], "gamount"));
        assertEquals(42L, uses[1].getLong("gcontract.id"));
        assertEquals(dec("200000"), amount(uses[1], "gamount"));
        for (DynamicObject use : uses) {
            assertEquals(draw.getString("billno"), use.getString("gsrcbillno"));
        }
    }

    @Test
    void aPushTheCreditCannotTakeLeavesNothingBehind() {
        // A total of 3,600,000 against 3,500,000 used leaves 100,000, which is less than the
        // 500,000 draw. The push therefore fails with a message naming "CL-1", no draw bill
        // remains, the application stays at "2" and usedamt is unchanged.
        change("cfm_creditlimit", 31, "totalamt", dec("3600000"));
        OperationResult result = run("cfm_draw_apply", "push2loanbill", 5001);
        assertFalse(result.isSuccess());
        assertTrue(messages(result).get(0).contains("CL-1"), messages(result).toString());
        assertEquals(null, pushedDraw());
        assertEquals("2", bill("cfm_draw_apply", 5001).getString("businessstatus"));
        assertEquals(dec("3500000"), amount(bill("cfm_creditlimit", 31), "usedamt"));
    }
}
