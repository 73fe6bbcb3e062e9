/*
 * Runs loan contract operations on the "sample" data, reloaded before every test, and checks their
 * effects. The checks cover the contract and the bills tied to it: credit uses, credit limit 31,
 * loan application 6001, guarantee uses, draw bills, surety bill 9001 and the investment contract
 * of the same id. Contract 1001 is the one saved and audited here, while 1002 carries most of the
 * other operations. Tests adjust data with change() and drawBill(). They run one id through run(),
 * or several ids at once through OperationServiceHelper.executeOperate.
 */
package kd.tmc.cfm.business.opservice.loancontractbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cfm.business.LoanContractTestSupport;
import kd.tmc.cfm.common.resource.CfmBizResource;

class LoanContractBillJobsTest extends LoanContractTestSupport {

    @BeforeEach
    void data() {
        load("sample");
    }

    @Test
    void saveFillsTheContractOrdersThePlanAndTakesTheCreditOverFromTheApplication() {
        // These two parameters make the save act as if it came from the cfm_loancontract_bl_l edit
        // form. That form id reappears as gsrcbilltype on the guarantee use.
        OperationResult result = run("cfm_loancontractbill", "save", 1001, "op_from_edit_form=true", "formId=cfm_loancontract_bl_l");
        assertTrue(result.isSuccess(), messages(result).toString());
        DynamicObject contract = bill("cfm_loancontractbill", 1001);
        // Nothing has been drawn yet, so the undrawn amount is the whole 1000000.
        assertEquals(dec("1000000"), amount(contract, "notdrawamount"));
        assertEquals("1y0m0d", contract.getString("term"));
        assertEquals("First Bank", contract.getString("textcreditor"));
        assertEquals("waitconfirm", contract.getString("confirmstatus"));
        assertEquals(dec("0"), amount(contract, "syncdrawamount"));
        // The draw-down plan is numbered from seq 1, its first row holds 400000, and the second
        // row's e_drawstate is "0".
        List<DynamicObject> plans = contract.getDynamicObjectCollection("drawdownplan_entry");
        assertEquals(dec("400000"), amount(plans.get(0), "e_plandrawamt"));
        assertEquals(1, plans.get(0).getInt("seq"));
        assertEquals("0", plans.get(1).getString("e_drawstate"));
        // the contract holds 1,000,000 taken over from the application's 1,500,000: the limit's use is unchanged
        DynamicObject use = QueryServiceHelper.queryOne("cfm_credituse", "useamt, billstatus, srcbillid",
                new QFilter("sourcebillid", "=", 1001L).toArray());
        // The contract's credit use points back to application 6001 through srcbillid. Application
        // use 7001 returns 1000000, so the limit's usedamt stays at 3500000.
        assertEquals(dec("1000000"), amount(use, "useamt"));
        assertEquals(6001L, use.getLong("srcbillid"));
        assertEquals(dec("1000000"), amount(bill("cfm_credituse", 7001), "returnamt"));
        assertEquals(dec("3500000"), amount(bill("cfm_creditlimit", 31), "usedamt"));
        assertFalse(bill("cfm_loan_apply", 6001).getBoolean("isconfirm"));
        DynamicObject guaranteeUse = QueryServiceHelper.queryOne("gm_guaranteeuse", "gsrcbilltype, gamount, debtenddate",
                new QFilter("gsrcbillid", "=", 1001L).toArray());
        assertEquals("cfm_loancontract_bl_l", guaranteeUse.getString("gsrcbilltype"));
        assertEquals("2027-01-02", day(guaranteeUse.getDate("debtenddate")));
    }

    @Test
    void aBatchSaveClearsTheSyncDrawFieldsOfACfmContractAfterABillOfAnotherSource() {
        // Bill 1002 is reset to billstatus "A" and marked as coming from ifm. Bill 1001 gets a
        // sync draw date that the save must clear.
        change("cfm_loancontractbill", 1002, "billstatus", "A", "datasource", "ifm");
        change("cfm_loancontractbill", 1001, "syncdrawdate", date("2026-01-05"));
        // The batch handles the ifm bill 1002 ahead of 1001, and 1001's sync fields must still be
        // reset.
        OperationResult result = OperationServiceHelper.executeOperate("save", "cfm_loancontractbill",
                new Object[]{1002L, 1001L}, OperateOption.create());
        assertTrue(result.isSuccess(), messages(result).toString());
        DynamicObject contract = bill("cfm_loancontractbill", 1001);
        assertEquals(dec("0"), amount(contract, "syncdrawamount"));
        assertNull(contract.getDate("syncdrawdate"));
    }

    @Test
    void aSavedContractIsSubmittedAndAudited() {
        // The save result is not checked. Submit and then audit run on the saved bill.
        run("cfm_loancontractbill", "save", 1001);
        assertTrue(run("cfm_loancontractbill", "submit", 1001).isSuccess());
        OperationResult audit = run("cfm_loancontractbill", "audit", 1001);
        assertTrue(audit.isSuccess(), messages(audit).toString());
        assertEquals("C", bill("cfm_loancontractbill", 1001).getString("billstatus"));
    }

    @Test
    void unauditClearsTheConfirmationAndPutsTheCreditBackToPreUse() {
        // Draw application 5001 and contract application 4001 are removed. Credit use 7002 is set
        // to "C", and application 6001 is marked confirmed and linked to 1002, so the test can see
        // unaudit undo both changes.
        DeleteServiceHelper.delete("cfm_draw_apply", new Object[]{5001L});
        DeleteServiceHelper.delete("cfm_contract_apply", new Object[]{4001L});
        change("cfm_credituse", 7002, "billstatus", "C");
        change("cfm_loan_apply", 6001, "isconfirm", true);
        change("cfm_loancontractbill", 1002, "loanapply", bill("cfm_loan_apply", 6001));
        OperationResult result = run("cfm_loancontractbill", "unaudit", 1002);
        assertTrue(result.isSuccess(), messages(result).toString());
        DynamicObject contract = bill("cfm_loancontractbill", 1002);
        assertEquals("A", contract.getString("billstatus"));
        assertEquals("waitconfirm", contract.getString("confirmstatus"));
        assertEquals("registered", contract.getString("contractstatus"));
        assertEquals("A", bill("cfm_credituse", 7002).getString("billstatus"));
        assertFalse(bill("cfm_loan_apply", 6001).getBoolean("isconfirm"));
    }

    @Test
    void endClosesTheContractReleasesItsCreditAndClosesOutItsDraws() {
        // Draw 8001 of 500000 on contract 1002 gives end a draw to close out.
        drawBill(8001, 1002, "500000");
        OperationResult result = run("cfm_loancontractbill", "end", 1002);
        assertTrue(result.isSuccess(), messages(result).toString());
        DynamicObject contract = bill("cfm_loancontractbill", 1002);
        assertEquals("closed", contract.getString("contractstatus"));
        assertTrue(contract.getBoolean("ishandend"));
        assertNotNull(contract.getDate("closeoffdate"));
        assertTrue(bill("cfm_credituse", 7002).getBoolean("isrelease"));
        // Releasing use 7002 lowers the limit's used amount from 3500000 to 1500000, a drop of
        // 2000000.
        assertEquals(dec("1500000"), amount(bill("cfm_creditlimit", 31), "usedamt"));
        DynamicObject draw = bill("cfm_loanbill", 8001);
        assertEquals("closeout", draw.getString("drawtype"));
        assertTrue(draw.getBoolean("ishandend"));
        assertEquals("closed", bill("fbd_suretybill", 9001).getDynamicObjectCollection("debt_entry").get(0).getString("e_debtstatus"));
    }

    @Test
    void activeReopensAnEndedContractTogetherWithItsCreditAndDraws() {
        drawBill(8001, 1002, "500000");
        // The result of end is not checked. Active runs on the ended contract and must undo each
        // change end made.
        run("cfm_loancontractbill", "end", 1002);
        OperationResult result = run("cfm_loancontractbill", "active", 1002);
        assertTrue(result.isSuccess(), messages(result).toString());
        DynamicObject contract = bill("cfm_loancontractbill", 1002);
        assertEquals("executing", contract.getString("contractstatus"));
        assertFalse(contract.getBoolean("ishandend"));
        assertNull(contract.getDate("closeoffdate"));
        assertFalse(bill("cfm_credituse", 7002).getBoolean("isrelease"));
        assertEquals(dec("3500000"), amount(bill("cfm_creditlimit", 31), "usedamt"));
        assertEquals("drawed", bill("cfm_loanbill", 8001).getString("drawtype"));
        assertEquals("executing", bill("fbd_suretybill", 9001).getDynamicObjectCollection("debt_entry").get(0).getString("e_debtstatus"));
    }

    @Test
    void onlyAContractEndedByHandIsActivatedAndOnlyOnItsOwnForm() {
        // Before end, active on 1002 fails with a message containing LC-2.
        OperationResult result = run("cfm_loancontractbill", "active", 1002);
        assertFalse(result.isSuccess());
        assertTrue(messages(result).get(0).contains("LC-2"), messages(result).toString());
        run("cfm_loancontractbill", "end", 1002);
        // After end, active run with form id cfm_loancontract_bo is still refused, and the
        // contract stays closed.
        assertFalse(run("cfm_loancontractbill", "active", 1002, "CONTRACTBILL_FORMID=cfm_loancontract_bo").isSuccess());
        assertEquals("closed", bill("cfm_loancontractbill", 1002).getString("contractstatus"));
    }

    @Test
    void backReturnsTheContractThroughItsInvestmentSide() {
        // 1003 is set to waitconfirm before back runs. Back then moves its investment contract
        // 1003 to billstatus "A" and confirmstatus yetreturn.
        change("cfm_loancontractbill", 1003, "confirmstatus", "waitconfirm");
        OperationResult result = run("cfm_loancontractbill", "back", 1003);
        assertTrue(result.isSuccess(), messages(result).toString());
        DynamicObject counterpart = bill("cim_invest_contract", 1003);
        assertEquals("A", counterpart.getString("billstatus"));
        assertEquals("yetreturn", counterpart.getString("confirmstatus"));
    }

    @Test
    void lastRateUpdateTakesTheRateOfTheLatestAuditedDraw() {
        // There are three draws, dated in 2021, 2022 and 2023, at rates 3.10, 3.30 and 3.90. The
        // 2023 draw has billstatus "B", so the expected rate is 3.30 from the 2022 draw.
        drawBill(8001, 1002, "100000", "bizdate", date("2021-01-01"), "loanrate", new BigDecimal("3.10"));
        drawBill(8002, 1002, "100000", "bizdate", date("2022-01-01"), "loanrate", new BigDecimal("3.30"));
        drawBill(8003, 1002, "100000", "bizdate", date("2023-01-01"), "loanrate", new BigDecimal("3.90"), "billstatus", "B");
        assertTrue(run("cfm_loancontractbill", "lastrateupdate", 1002).isSuccess());
        assertEquals(dec("3.3"), amount(bill("cfm_loancontractbill", 1002), "latestrate"));
    }

    @Test
    void rateAdjustIsRefusedOnAContractNotYetAudited() {
        // One contract gives one refusal, whose text must equal CfmBizResource's getCbStatusError
        // message.
        OperationResult result = run("cfm_loancontractbill", "rateadjust", 1001);
        assertFalse(result.isSuccess());
        assertEquals(Collections.singletonList(new CfmBizResource().getCbStatusError()), messages(result));
    }

    @Test
    void rateAdjustOnSeveralContractsRefusesTheOneNotYetAudited() {
        // 1002 and 1001 run in one call. The single message belongs to 1001, and only 1002 is
        // listed as succeeding, so refusing one id does not block the other.
        OperationResult result = OperationServiceHelper.executeOperate("rateadjust", "cfm_loancontractbill",
                new Object[]{1002L, 1001L}, OperateOption.create());
        assertEquals(Collections.singletonList(new CfmBizResource().getCbStatusError()), messages(result));
        assertEquals(Collections.singletonList(1002L), result.getSuccessPkIds());
    }

    @Test
    void unauditGivesEachBankOfASharedCreditLimitItsOwnGuaranteeRow() {
        DeleteServiceHelper.delete("cfm_draw_apply", new Object[]{5001L});
        DeleteServiceHelper.delete("cfm_contract_apply", new Object[]{4001L});
        // This adds a guarantee use on limit 31 at ratio 50 for 2500000, and sets credit ratio 100
        // on use 7002. Contract 1002 then becomes syndicated, with member banks 11 and 12 both on
        // limit 31, and is saved before unaudit.
        newBill("gm_guaranteeuse", "gsrcbillid", 31L, "gcontract", bill("gm_guaranteecontract", 41),
                "gratio", new BigDecimal("50"), "gamount", new BigDecimal("2500000"));
        change("cfm_credituse", 7002, "creditratio", new BigDecimal("100"));
        DynamicObject contract = bill("cfm_loancontractbill", 1002);
        contract.set("loantype", "sl");
        for (long bank : new long[]{11L, 12L}) {
            DynamicObject row = contract.getDynamicObjectCollection("banksyndicate_entry").addNew();
            row.set("e_bank", bill("bd_finorginfo", bank));
            row.set("e_bankrole", "member");
            row.set("e_creditlimit", bill("cfm_creditlimit", 31));
        }
        SaveServiceHelper.save(new DynamicObject[]{contract});
        OperationResult result = run("cfm_loancontractbill", "unaudit", 1002);
        assertTrue(result.isSuccess(), messages(result).toString());
        // The guarantee uses sourced from 1002 must name banks 11 and 12 as creditors, and no
        // other creditor.
        Set<Long> creditors = QueryServiceHelper.query("gm_guaranteeuse", "gcreditor",
                new QFilter("gsrcbillid", "=", 1002L).toArray()).stream().map(u -> u.getLong("gcreditor")).collect(Collectors.toSet());
        assertEquals(new HashSet<>(Arrays.asList(11L, 12L)), creditors);
    }
}
