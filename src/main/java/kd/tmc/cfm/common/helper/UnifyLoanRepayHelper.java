/*
 * Unified borrowing and repayment (统借统还): a unified loan bill names, in its entry
 * unifyloanfrom_entry, the loan bills its funds come from. Each of those loan bills keeps the
 * reverse list (entry unifyloanto_entry) of the confirmed unified loan bills that use it.
 */
package kd.tmc.cfm.common.helper;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cfm.common.enums.ConfirmStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;

/**
 * Keeps the source loan bills' list of users in step after unified loan bills change.
 */
public class UnifyLoanRepayHelper {

    /**
     * 更新统借统还借款单关联的来源借款单：重建其使用方列表（已审核且已确认的统借统还借款单）
     */
    public static void updateRelateLoanUnify(DynamicObject[] loanBills) {
        // Only bills flagged isunifyloanreturn are considered. Zero source ids are ignored, and
        // the set merges sources shared by several bills.
        Set<Long> relateIds = Arrays.stream(loanBills).filter(b -> b.getBoolean("isunifyloanreturn"))
                .flatMap(b -> b.getDynamicObjectCollection("unifyloanfrom_entry").stream())
                .map(row -> row.getLong("e_loanbillid")).filter(id -> id != 0L).collect(Collectors.toSet());
        if (relateIds.isEmpty()) {
            return;
        }
        // The entity name comes from the first bill, so every bill passed in must be of the same
        // entity type.
        String entity = loanBills[0].getDataEntityType().getName();
        DynamicObject[] relateBills = BusinessDataServiceHelper.load(entity, "id,unifyloanto_entry",
                new QFilter[]{new QFilter("id", "in", relateIds)});
        for (DynamicObject relateBill : relateBills) {
            // Runs one query per source bill against stored data. A bill in this batch is listed
            // only if it is already stored as audited and confirmed.
            DynamicObjectCollection users = QueryServiceHelper.query(entity, "id,billno,drawamount", new QFilter[]{
                new QFilter("unifyloanfrom_entry.e_loanbillid", "=", relateBill.getLong("id")),
                new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()),
                new QFilter("confirmstatus", "=", ConfirmStatusEnum.YETCONFIRM.getValue())});
            DynamicObjectCollection entry = relateBill.getDynamicObjectCollection("unifyloanto_entry");
            // The list is cleared and rebuilt rather than appended to, so users that are no longer
            // audited and confirmed drop out.
            entry.clear();
            for (DynamicObject user : users) {
                DynamicObject row = entry.addNew();
                row.set("e_loanbillid", user.getLong("id"));
                row.set("e_loanbillno", user.getString("billno"));
                row.set("e_drawamount", user.getBigDecimal("drawamount"));
            }
        }
        // All rebuilt source bills are saved in one call.
        SaveServiceHelper.save(relateBills);
    }
}
