/*
 * Deletes a contract application and returns its loan contract to a status derived from its
 * drawdown state. For each bill, the linked contract is queried with only its status, drawn amount
 * and close-off date. Its status is recomputed, and all contracts are written back in one update.
 */
package kd.tmc.cfm.business.opservice.contractapply;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cfm.common.enums.ContractStatusEnum;
import kd.tmc.cfm.common.helper.ContractApplyHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 合同申请-删除
 */
public class ContractApplyDeleteService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List selector = super.getSelector();
        selector.add("loancontractbill");
        return selector;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        List<DynamicObject> loanContractBillList = new ArrayList<>(8);
        for (DynamicObject applyBill : dataEntities) {
            DynamicObject loanContractF7 = applyBill.getDynamicObject("loancontractbill");

            DynamicObject loanContractBill = ContractApplyHelper.queryLoanContractBill(loanContractF7.getPkValue(), "contractstatus,drawamount,closeoffdate");
            loanContractBill.set("contractstatus", getContractStatus(loanContractBill));
            loanContractBillList.add(loanContractBill);
        }
        // A single update writes every recomputed contract status once the loop has handled all
        // bills.
        SaveServiceHelper.update(loanContractBillList.toArray(new DynamicObject[loanContractBillList.size()]));
    }

    /**
     * Starts from executing. An empty drawn amount gives registered, and a drawn amount together
     * with a close-off date gives done. For example, a contract with a drawn amount but no
     * close-off date stays executing.
     */
    private String getContractStatus(DynamicObject contractBill) {
        String result = ContractStatusEnum.EXECUTING.getValue();

        BigDecimal drawAmt = contractBill.getBigDecimal("drawamount");
        if (EmptyUtil.isEmpty(drawAmt)) {
            result = ContractStatusEnum.REGISTERED.getValue();
        }
        if (EmptyUtil.isNoEmpty(drawAmt) && EmptyUtil.isNoEmpty(contractBill.getDate("closeoffdate"))) {
            result = ContractStatusEnum.DONE.getValue();
        }
        return result;
    }
}
