/*
 * Tests the bond bill's save check on bond 2101 from the "loan" fixture. The check refuses three
 * cases: investor totals above the issue amount, a repeated investor, and a perpetual bond whose
 * first redemption is not after both the value and issue dates. It also refuses a fee deduction
 * that is not between zero and the issue amount. `save` runs the save operation with optional
 * variables and returns its messages, so an empty list means the save passed.
 */
package kd.tmc.cfm.business.validate.bond;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cfm.business.BizTestSupport;
import kd.tmc.fbp.common.util.DateUtils;

class BondBillSaveValidatorTest extends BizTestSupport {

    private static List<String> save(String... variables) {
        return messages(run("cfm_loanbill_bond", "save", 2101L, variables));
    }

    @Test
    void investorsAboveIssueAmountAndRepeatedInvestorsAreRefused() {
        load("loan");
        // At 499999.99 the investor total is refused, and at 500000.00 it is not. The investors
        // therefore sum to more than 499999.99 and no more than 500000.00, and one cent decides.
        change("cfm_loanbill_bond", 2101L, "drawamount", new BigDecimal("499999.99"));
        assertEquals(Collections.singletonList("主要投资人的合计金额不能大于发行金额，请修改。"), save());
        // Passing `byinit=true` skips this check, so the same data saves without messages.
        assertTrue(save("byinit=true").isEmpty());

        change("cfm_loanbill_bond", 2101L, "drawamount", new BigDecimal("500000.00"));
        DynamicObject bond = bill("cfm_loanbill_bond", 2101L);
        DynamicObject again = bond.getDynamicObjectCollection("investor_entry").addNew();
        again.set("e_investortype", "other");
        again.set("e_investorname", "某基金");
        DynamicObject otherBank = bond.getDynamicObjectCollection("investor_entry").addNew();
        otherBank.set("e_investortype", "bank");
        otherBank.set("e_investorid", 22L);
        SaveServiceHelper.save(new DynamicObject[]{bond});
        // Two rows are added but only one repeat is reported, so only one of the new investors
        // counts as a duplicate.
        assertEquals(Collections.singletonList("第3行投资人重复，请修改。"), save());
    }

    @Test
    void perpetualBondRedeemsAfterValueAndIssueDateAndFeeDeductionStaysBelowIssue() {
        load("loan");
        // Financial product 41 makes the bond perpetual, which brings the first redemption date
        // into the check.
        change("cfm_loanbill_bond", 2101L, "finproduct", bill("cfm_finproduct", 41L),
                "firstredeemdate", DateUtils.stringToDate("2026-01-31", "yyyy-MM-dd"),
                "isfeededuct", true, "feedeductamt", new BigDecimal("500000.00"));
        // Redemption on 2026-01-31 fails and 2026-02-01 passes, which puts the later of the value
        // and issue dates at 2026-01-31. A fee of 500000.00 equals the issue amount and is
        // refused, because it must stay below it.
        assertEquals(Arrays.asList("首次赎回日期需要大于起息日期和发行日期。", "费用抵扣金额必须大于0且小于发行金额。"), save());
        change("cfm_loanbill_bond", 2101L, "firstredeemdate", DateUtils.stringToDate("2026-02-01", "yyyy-MM-dd"),
                "feedeductamt", BigDecimal.ZERO);
        // Zero fails the "greater than 0" side, so only the fee message is left once the date is
        // valid.
        assertEquals(Collections.singletonList("费用抵扣金额必须大于0且小于发行金额。"), save());
        change("cfm_loanbill_bond", 2101L, "feedeductamt", new BigDecimal("1000.00"));
        assertTrue(save().isEmpty());
    }
}
