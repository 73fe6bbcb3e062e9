package kd.tmc.cfm.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cfm.business.LoanContractTestSupport;

/** The task's only trace is its log: one "成功条数" line per contract it ran autodraw on. */
class LoanContractAutoDrawTaskTest extends LoanContractTestSupport {

    @BeforeEach
    void data() {
        load("sample");
        change("cfm_draw_apply", 5001, "businessstatus", "4");
    }

    private static int contractsDrawn() {
        PrintStream err = System.err;
        String quiet = System.getProperty("kd.log.quiet");
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        System.setProperty("kd.log.quiet", "false");
        try {
            new LoanContractAutoDrawTask().execute(RequestContext.get(), new HashMap<>());
        } finally {
            System.setErr(err);
            System.setProperty("kd.log.quiet", quiet == null ? "false" : quiet);
        }
        return new String(log.toByteArray(), StandardCharsets.UTF_8).split("成功条数", -1).length - 1;
    }

    private static void plan(String date, String drawState) {
        DynamicObject contract = bill("cfm_loancontractbill", 1002);
        DynamicObject plan = contract.getDynamicObjectCollection("drawdownplan_entry").get(0);
        plan.set("e_plandrawdate", date(date));
        plan.set("e_drawstate", drawState);
        SaveServiceHelper.save(new DynamicObject[]{contract});
    }

    @Test
    void aConfirmedContractWithADuePlanIsDrawn() {
        assertEquals(1, contractsDrawn());
    }

    @Test
    void aPlanNotYetDueOrAlreadyDrawnIsLeft() {
        plan("2999-01-01", "0");
        assertEquals(0, contractsDrawn());
        plan("2020-06-01", "1");
        assertEquals(0, contractsDrawn());
    }

    @Test
    void aContractWithAnOpenDrawOrApplicationIsLeft() {
        drawBill(8001, 1002, "100000", "confirmstatus", "waitconfirm");
        assertEquals(0, contractsDrawn());
        change("cfm_loanbill", 8001, "confirmstatus", "yetconfirm");
        change("cfm_draw_apply", 5001, "businessstatus", "3");
        assertEquals(0, contractsDrawn());
    }

    @Test
    void aContractNotConfirmedIsLeft() {
        change("cfm_loancontractbill", 1002, "confirmstatus", "waitconfirm");
        assertEquals(0, contractsDrawn());
    }
}
