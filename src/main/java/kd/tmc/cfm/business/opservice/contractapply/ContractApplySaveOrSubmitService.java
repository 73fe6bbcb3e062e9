/*
 * Saves or submits a contract application. The linked loan contract is marked as updating, and the
 * application's business status is set to applying. When the stored application points at a
 * different contract than the one now chosen, that former contract gets its status recomputed by
 * ContractApplyHelper, so it leaves the updating state. Every touched contract goes into one batch
 * update at the end.
 */
package kd.tmc.cfm.business.opservice.contractapply;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cfm.common.enums.ApplyBizStatusEnum;
import kd.tmc.cfm.common.enums.ContractStatusEnum;
import kd.tmc.cfm.common.helper.ContractApplyHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

/**
 * @Description 合同申请-提交/暂存
 */
public class ContractApplySaveOrSubmitService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> selector = new ArrayList<>(8);
        selector.add("bizstatus");
        selector.add("loancontractbill");
        return selector;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        List<DynamicObject> loanContractBillList = new ArrayList<>(8);
        for (DynamicObject applyBill : dataEntities) {
            DynamicObject loanContractF7 = applyBill.getDynamicObject("loancontractbill");

            // Only the contract status is queried, because that is the one field written on the
            // current contract.
            DynamicObject loanContractBill = ContractApplyHelper.queryLoanContractBill(loanContractF7.getPkValue(), "contractstatus");
            loanContractBill.set("contractstatus", ContractStatusEnum.UPDATING.getValue());

            applyBill.set("bizstatus", ApplyBizStatusEnum.APPLYING.getValue());//设置申请单的业务状态为申请中

            loanContractBillList.add(loanContractBill);// 待更新的合约
            // 判断旧的申请单是否创建过，如果创建过需要把旧合约的状态进行处理，更换合约申请单后，旧合同由变更中转为其他状态（执行中/合同生效/合同结清）
            // 判断原本申请单的合约是否创建过
            DynamicObject originalBill = QueryServiceHelper.queryOne(applyBill.getDynamicObjectType().getName(),
                    "loancontractbill", new QFilter[]{new QFilter("id", "=", applyBill.getPkValue())});
            // Equal ids mean the contract was not switched, so no second record is added. For
            // example, with stored contract 100 and chosen contract 200, contract 100 is queried
            // again and its status recomputed, while 200 becomes updating. A null result means no
            // stored copy exists, and the check is skipped.
            if (originalBill != null && loanContractBill.getLong("id") != originalBill.getLong("loancontractbill")) {
                DynamicObject originalLoanContractBill = ContractApplyHelper.queryLoanContractBill(originalBill.getLong("loancontractbill"),
                        String.join(",","id","contractstatus","drawamount","closeoffdate"));
                String oldContractSts = ContractApplyHelper.getContractStatus(originalLoanContractBill);
                originalLoanContractBill.set("contractstatus", oldContractSts);
                loanContractBillList.add(originalLoanContractBill);
            }
        }
        // One update writes both the newly chosen contracts and any former contracts whose status
        // was recomputed.
        SaveServiceHelper.update(loanContractBillList.toArray(new DynamicObject[loanContractBillList.size()]));
    }

}
