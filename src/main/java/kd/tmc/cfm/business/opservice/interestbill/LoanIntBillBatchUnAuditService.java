/*
 * Reverses the interest bills that a batch interest bill created, as part of batch un-audit. For
 * each batch bill it first releases the pre-accrual batch entries that carry its bill number. It
 * then looks up the interest bills linked from its entries and steps each status group back
 * (unaudit for audited, unsubmit for submitted). Finally it deletes those bills and clears the
 * link fields on its own entries.
 */
package kd.tmc.cfm.business.opservice.interestbill;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.common.helper.BatchIntBillHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @description: 银行贷款批量应付反审核服务类
 */
public class LoanIntBillBatchUnAuditService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        // Adds the entry fields that process reads and clears to the base selection, so they are
        // loaded into the data entities it receives.
        List<String> selector = super.getSelector();

        selector.add("intbillid");
        selector.add("loanbillid");
        selector.add("interestamt");
        selector.add("intdetailnum");
        selector.add("intcomment");
        selector.add("datasource");
        selector.add("status");
        selector.add("loantype");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        for(DynamicObject batchIntBill: dataEntities) {
            /**
             * 1.清空利息预提（批量）中的写入标识
             * 2.反审核/撤销并删除生成的利息台账
             */
            dealBatchPreBill(batchIntBill);


            String dataSource = batchIntBill.getString("datasource");
            // The entity that the unaudit, unsubmit and delete operations run against depends on
            // the data source: it is the right side of the pair that BatchIntBillHelper returns
            // for that source.
            String entityName = BatchIntBillHelper.getBatchIntBotpPair(dataSource).getRight();
            DynamicObjectCollection batchEntryIntBills = batchIntBill.getDynamicObjectCollection("entry");
            // 利息台账id集合
            List<Long> intBillIds = batchEntryIntBills.stream()
                    .filter(d -> EmptyUtil.isNoEmpty(d.getLong("intbillid")))
                    .map(d -> d.getLong("intbillid")).collect(Collectors.toList());

            // Entries without an interest bill id are skipped, so only linked bills are read; id
            // and status are all that is needed to choose the reversal step for each bill.
            DynamicObjectCollection intBills = QueryServiceHelper.query("cfm_interestbill", "id,billstatus",
                    new QFilter("id", "in", intBillIds).toArray());

            // Grouping by status lets each status make one batch operation call instead of one
            // call per bill.
            Map<String, List<DynamicObject>> intBillMap = intBills.stream().collect(Collectors.groupingBy(d -> d.getString("billstatus")));
            for(Map.Entry<String, List<DynamicObject>> entry:intBillMap.entrySet()) {
                Object[] interestBillIds = entry.getValue().stream().map(d->d.getLong("id")).toArray();
                // An audited bill is unaudited and a submitted one unsubmitted before the delete;
                // bills in any other status go straight to delete.
                if (BillStatusEnum.isAudit(entry.getKey())) {
                    TmcOperateServiceHelper.execOperate("unaudit", entityName, interestBillIds, OperateOption.create());
                }
                if (BillStatusEnum.isSubmit(entry.getKey())) {
                    TmcOperateServiceHelper.execOperate("unsubmit", entityName, interestBillIds, OperateOption.create());
                }
                // 删除利息台账
                OperateOption operateOption = OperateOption.create();
                // The delete runs for every status group after the reversal step above, with
                // ignoreTxValidation passed as true on this operation's own option only.
                operateOption.setVariableValue("ignoreTxValidation", "true");
                TmcOperateServiceHelper.execOperate("delete", entityName, interestBillIds, operateOption);
            }
            // Clears the link on every entry, including entries that never had an interest bill,
            // so the batch bill no longer points at the deleted bills.
            for(DynamicObject batchIntEntry : batchEntryIntBills) {
                // 清空 利息台账
                batchIntEntry.set("intdetailnum", null);
                batchIntEntry.set("intbillid", null);
                batchIntEntry.set("status", "");
            }


        }


    }

    /**
     * 清空利息预提（批量）分录中由本单写入的写入标识和单号
     */
    private void dealBatchPreBill(DynamicObject batchIntBill) {
        String billno = batchIntBill.getString("billno");
        QFilter filter = new QFilter("entry.intsetnum", "=", billno);
        // The filter matches any pre-accrual bill with at least one entry carrying this number, so
        // the loop below still checks each entry and resets only the matching ones.
        DynamicObject[] prebatchIntBills = TmcDataServiceHelper.load("ifm_intbill_batch_pre",
                "id,entry,entry.intbillid,entry.isinterest,entry.intsetnum", filter.toArray());

        for (DynamicObject prebatchIntBill : prebatchIntBills) {
            for (DynamicObject entry : prebatchIntBill.getDynamicObjectCollection("entry")) {
                if(billno.equals(entry.getString("intsetnum"))) {
                    entry.set("isinterest", false);
                    entry.set("intsetnum", null);
                }
            }
        }

        // Saves only when some pre-accrual bill was loaded; entries of those bills that point at
        // other batch bills keep their flags.
        if (EmptyUtil.isNoEmpty(prebatchIntBills)) {
            TmcDataServiceHelper.save(prebatchIntBills);
        }
    }
}
