/*
 * Drives margin repayment for a list of repayment bills. doProcess walks each bill's surety
 * entries that have a non-empty repayment amount. For each, it resolves a surety bill: the entry's
 * own, or else the first one loaded for the bill's loan contract. It then runs the suretyrepay
 * operation on fbd_suretybill, passing the repayment as JSON in the operate option. doBeforeCommit
 * sets the margin status of the bills' loan contracts that are already in DONE status.
 */
package kd.tmc.cfm.business.service.repay;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.business.helper.SuretyServiceHelper;
import kd.tmc.cfm.common.enums.ContractStatusEnum;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.fbp.common.helper.DynamicObjectCompareHelper;
import kd.tmc.fbp.common.helper.SuretyHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 保证金还款
 */
public class SuretyRepayForSdkService {

    private List<DynamicObject> dataEntities;

    public SuretyRepayForSdkService(List<DynamicObject> dataEntities) {
        this.dataEntities = dataEntities;
    }

    public void doProcess() {
        // 保证金还款
        for (DynamicObject repay : dataEntities) {
            dealSuretyRepay(repay);
        }
    }

    public void doBeforeCommit() {
        // 保证金业务状态
        dealLoanContractBillSurety(dataEntities);
    }

    private void dealLoanContractBillSurety(List<DynamicObject> repayBills) {
        // Only bills of loan, sloan or finance-lease type that reference a contract contribute
        // ids; the set drops duplicate contract ids.
        Set<Long> loanConbillIds = repayBills.stream().filter(o -> (LoanTypeEnum.isLoanOrSloan(o.getString("loantype"))
                        || LoanTypeEnum.isFinLease(o.getString("loantype")))
                        &&EmptyUtil.isNoEmpty(o.getDynamicObject("loancontractbill")))
                .map(o -> o.getDynamicObject("loancontractbill").getLong("id"))
                .collect(Collectors.toSet());
        if (EmptyUtil.isEmpty(loanConbillIds)) {
            return;
        }
        // 已生效的合同修改保证金业务状态
        QFilter contractFilter = new QFilter("id","in",loanConbillIds).and("contractstatus", "=", ContractStatusEnum.DONE.getValue());
        DynamicObjectCollection contractBills = QueryServiceHelper.query("cfm_loancontractbill", "id",
                contractFilter.toArray());
        // The debt type is resolved per contract from the type of the bills that reference it.
        // Contracts referenced by finance lease bills are updated as fl_leasecontractbill.
        Set<Long> finLeaseConbillIds = repayBills.stream().filter(o -> LoanTypeEnum.isFinLease(o.getString("loantype"))
                        && EmptyUtil.isNoEmpty(o.getDynamicObject("loancontractbill")))
                .map(o -> o.getDynamicObject("loancontractbill").getLong("id"))
                .collect(Collectors.toSet());
        for (DynamicObject contractBill : contractBills) {
            String debtType = finLeaseConbillIds.contains(contractBill.getLong("id")) ? "fl_leasecontractbill" : "cfm_loancontract_bl_l";
            SuretyServiceHelper.updateSuretyStatusById(debtType, contractBill.getLong("id"), ContractStatusEnum.DONE.getValue());
        }
    }
    private void dealSuretyRepay(DynamicObject repay) {
        DynamicObjectCollection suretyEntries = repay.getDynamicObjectCollection("entry_surety");
        for (DynamicObject suretyEntry : suretyEntries) {
            BigDecimal suretyRepayAmt = suretyEntry.getBigDecimal("suretyrepayamt");
            // Entries without a repayment amount trigger no operation.
            if (EmptyUtil.isEmpty(suretyRepayAmt)) {
                continue;
            }
            DynamicObject suretyBill = suretyEntry.getDynamicObject("suretybill");
            // The fallback lookup by the loan contract id is used only when the entry has no
            // surety bill and the bill references a contract.
            if (EmptyUtil.isEmpty(suretyBill) && EmptyUtil.isNoEmpty(repay.getDynamicObject("loancontractbill"))) {
                DynamicObject[] dbSuretyBills = SuretyHelper.loadSuretyBillsByDebit(repay.getDynamicObject("loancontractbill").getLong("id"));
                // Only the first loaded surety bill is used; a null or empty result leaves
                // suretyBill null, and the entry is then skipped.
                suretyBill = dbSuretyBills != null && dbSuretyBills.length > 0 ? dbSuretyBills[0] : null;
            }
            if (EmptyUtil.isEmpty(suretyBill)) {
                continue;
            }
            OperateOption operateOption = OperateOption.create();
            Map<String, Object> returnDataMap = new HashMap<>(16);
            String entityName = repay.getDataEntityType().getName();
            returnDataMap.put("srcEntity", entityName);
            returnDataMap.put("bizno", repay.get("billno"));
            // The entry's fields become the payload, and repaydate and repayamount are then set on
            // the same map. For surety id 1001 the valueMap is {"1001": {...entry fields,
            // repaydate: bizdate, repayamount: suretyrepayamt}}.
            Map<String, Object> repayEntry = DynamicObjectCompareHelper.dynamicObj2Map(suretyEntry);
            Map<String, Map<String, Object>> repayMap = new HashMap<>(2);
            long suretyId = suretyBill.getLong("id");
            repayMap.put(String.valueOf(suretyId), repayEntry);

            repayEntry.put("repaydate", repay.getDate("bizdate"));
            repayEntry.put("repayamount", suretyRepayAmt);
            returnDataMap.put("valueMap", repayMap);
            String returnData = SerializationUtils.toJsonString(returnDataMap);
            operateOption.setVariableValue("returnDataMap", returnData);

            // debitId and debitType identify the repayment bill to the suretyrepay operation.
            operateOption.setVariableValue("debitId", String.valueOf(repay.getPkValue()));
            operateOption.setVariableValue("debitType", entityName);

            // One operation runs per qualifying entry, so two entries on the same surety bill
            // cause two operations.
            TmcOperateServiceHelper.execOperate("suretyrepay", "fbd_suretybill", new Object[]{suretyId}, operateOption);
        }
    }
}
