/*
 * Test support of the loan contract area: loads contract.json and adds bills a test needs beside
 * it (draw bills under a contract and the like).
 */
package kd.tmc.cfm.business;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public abstract class LoanContractTestSupport extends BizTestSupport {

    /** Stores a new bill of the entity with the given field, value pairs. */
    protected static DynamicObject newBill(String entity, Object... fieldsAndValues) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            bill.set((String) fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return bill;
    }

    /** An audited, confirmed draw bill of the contract. */
    protected static DynamicObject drawBill(long id, long contractId, String amount, Object... fieldsAndValues) {
        newBill("cfm_loanbill", "id", id, "billno", "LB-" + id, "billstatus", "C", "confirmstatus", "yetconfirm",
                "datasource", "cfm", "loancontractbill", bill("cfm_loancontractbill", contractId), "sourcebillid", contractId,
                "drawamount", new BigDecimal(amount), "notrepayamount", new BigDecimal(amount), "drawtype", "drawed",
                "bizdate", date("2020-06-01"), "createtime", new Date());
        if (fieldsAndValues.length > 0) {
            change("cfm_loanbill", id, fieldsAndValues);
        }
        return bill("cfm_loanbill", id);
    }

    protected static BigDecimal amount(DynamicObject bill, String field) {
        return bill.getBigDecimal(field).stripTrailingZeros();
    }

    protected static BigDecimal dec(String value) {
        return new BigDecimal(value).stripTrailingZeros();
    }
}
