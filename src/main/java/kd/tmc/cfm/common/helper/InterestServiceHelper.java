/*
 * Interest bill services shared by the audit and confirm of interest and repayment bills: the
 * fields an interest bill audit reads, the actual interest of pay-principal-and-interest bills
 * taken from their repayment, and the pay-interest accounts taken from the repayment.
 */
package kd.tmc.cfm.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The three methods are independent of one another. getAuditSelector builds a new mutable list on
 * every call, so callers can add fields to it. updateActIntAmtByHbfx handles a batch of interest
 * bills with a single repayment query and saves only the bills it changed. updatePayIntAcct only
 * changes the bill in memory and leaves saving to the caller.
 */
public class InterestServiceHelper {

    /**
     * 付息单审核、更新付息账户所需字段
     */
    public static List<String> getAuditSelector() {
        return new ArrayList<>(Arrays.asList("id", "billno", "billstatus", "confirmstatus", "confirmer",
                "confirmtime", "sourcebillid", "repaymentid", "instbillctg", "instbankacct", "loaneracctbank",
                "actualinstamt", "convertintamt", "convertrate", "loanbillno"));
    }

    /**
     * 还本付息生成的付息单：实际利息取还款单对应借款分录的实付利息，并保存
     */
    public static void updateActIntAmtByHbfx(DynamicObject[] interestBills) {
        if (interestBills == null || interestBills.length == 0) {
            return;
        }
        // The repayment entity comes from the first bill's type, so the array is expected to hold
        // bills of one entity type.
        String repayEntity = CfmBillCommonHelper.getRepayEntity(interestBills[0].getDynamicObjectType().getName());
        Set<Long> repayIds = Arrays.stream(interestBills).map(d -> d.getLong("repaymentid")).collect(Collectors.toSet());
        // key: 还款单id_借款单号
        Map<String, DynamicObject> repayEntryMap = new HashMap<>(repayIds.size());
        for (DynamicObject row : QueryServiceHelper.query(repayEntity,
                "id,loans.e_loanbill.billno loanbillno,loans.e_ispayinst ispayinst,loans.e_actintamt actintamt,"
                        + "loans.e_convertactintamt convertactintamt",
                new QFilter("id", "in", repayIds).toArray())) {
            // Only entries that pay interest go into the map. A bill without a matching entry is
            // left unchanged and is not saved.
            if (row.getBoolean("ispayinst")) {
                // Example: repayment 1001 and loan LN-01 give the key "1001_LN-01".
                repayEntryMap.put(row.getLong("id") + "_" + row.getString("loanbillno"), row);
            }
        }
        List<DynamicObject> updateBills = new ArrayList<>(interestBills.length);
        for (DynamicObject interestBill : interestBills) {
            DynamicObject repayEntry = repayEntryMap.get(interestBill.getLong("repaymentid") + "_" + interestBill.getString("loanbillno"));
            if (repayEntry == null) {
                continue;
            }
            BigDecimal actIntAmt = repayEntry.getBigDecimal("actintamt");
            BigDecimal convertIntAmt = repayEntry.getBigDecimal("convertactintamt");
            interestBill.set("actualinstamt", actIntAmt);
            // A zero converted amount falls back to the actual amount. Actual 120 with converted 0
            // sets both fields to 120.
            interestBill.set("convertintamt", convertIntAmt.signum() != 0 ? convertIntAmt : actIntAmt);
            updateBills.add(interestBill);
        }
        if (!updateBills.isEmpty()) {
            SaveServiceHelper.update(updateBills.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 付息单的付息账户、收款账户取还款单的还款账户、收款账户
     */
    public static void updatePayIntAcct(DynamicObject interestBill, DynamicObject repayBill) {
        DynamicObject accountBank = repayBill.getDynamicObject("accountbank");
        // A null account on the repayment keeps the bill's existing value.
        if (accountBank != null) {
            interestBill.set("instbankacct", accountBank);
        }
        DynamicObject loanerAcctBank = repayBill.getDynamicObject("loaneracctbank");
        if (loanerAcctBank != null) {
            interestBill.set("loaneracctbank", loanerAcctBank);
        }
    }
}
