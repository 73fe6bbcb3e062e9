/*
 * Cancels the confirmation of repayment bills, undoing RepaymentBillConfirmService. process puts
 * each bill back to waiting for confirmation, sets its repayment application back to handling,
 * saves the bills and cancels the confirmation of the interest bills that the confirm confirmed.
 * beforeCommit writes the repayments back to their loan bills and cancels the credit-limit return.
 */
package kd.tmc.cfm.business.opservice.repaymentbill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cfm.business.service.repay.RepayServiceHelper;
import kd.tmc.cfm.common.bean.LoanWriteParam;
import kd.tmc.cfm.common.enums.ApplyBusinessStatusEnum;
import kd.tmc.cfm.common.enums.ConfirmStatusEnum;
import kd.tmc.cfm.common.enums.LoanWBTypeEnum;
import kd.tmc.cfm.common.helper.BusinessHelper;
import kd.tmc.cfm.common.helper.CfmBillCommonHelper;
import kd.tmc.cfm.common.helper.LoanWriteBackHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 融资还款单取消确认服务
 */
public class RepaymentBillUnConfirmService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("loans");
        selector.add("e_ispayinst");
        selector.add("e_loanbill");
        selector.add("e_repayamount");
        selector.add("repayapplyf7");
        selector.add("confirmstatus");
        selector.add("confirmer");
        selector.add("confirmtime");
        selector.add("datasource");
        selector.add("loantype");
        selector.add("bizdate");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // Arrays.asList wraps the array rather than copying it, so the helpers below change the
        // same bill objects that SaveServiceHelper.save stores.
        List<DynamicObject> repayBills = Arrays.asList(dataEntities);
        // Clearing the confirm fields and resetting the apply bill status both happen before the
        // save, so one save stores the unconfirmed state of every bill.
        BusinessHelper.clearConfirmInfoForUnAudit(repayBills);
        CfmBillCommonHelper.updateApplyBizStatus(repayBills, "repayapplyf7", "cfm_repayapplybill",
                ApplyBusinessStatusEnum.HANDING.getValue());
        // Saved before the interest bills and the write-back, which read the stored repayments.
        SaveServiceHelper.save(dataEntities);
        cancelConfirmInterest(repayBills);
    }

    /**
     * The loan bill ids of all bills are merged into one set first, so a loan bill repaid by
     * several bills in this batch is written back only once.
     */
    @Override
    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
        Set<Long> loanBillIds = new HashSet<>(8);
        RepayServiceHelper.getRepayLoanBillIdMap(Arrays.asList(dataEntities)).values().forEach(loanBillIds::addAll);
        // The write-back uses the REPAYMENT type over the distinct loan bill ids.
        LoanWriteBackHelper.asyncWriteBack(LoanWriteParam.build(new ArrayList<>(loanBillIds), LoanWBTypeEnum.REPAYMENT));
        // 取消还款归还的授信额度
        RepayServiceHelper.batchCancelReturnCreditLimit(Arrays.asList(dataEntities));
    }

    /**
     * Cancels the confirmation of the confirmed interest bills of the pay-interest rows, on the
     * interest entity of the repayment entity.
     */
    private void cancelConfirmInterest(List<DynamicObject> repayBills) {
        // The keys are repayment bill ids and the values are their loan bill ids. An empty map
        // means no bill has a pay-interest row, and the method returns before any query.
        Map<Long, Set<Long>> repayLoanBillIdMap = RepayServiceHelper.getIsPayIntRepayLoanBillIdMap(repayBills);
        if (repayLoanBillIdMap.isEmpty()) {
            return;
        }
        Set<Long> loanBillIds = new HashSet<>(10);
        repayLoanBillIdMap.values().forEach(loanBillIds::addAll);
        // The filter keeps interest bills that are confirmed, whose repaymentid is one of the keys
        // and whose sourcebillid is one of the collected loan bills. The two lists are checked
        // separately, not as pairs.
        QFilter instFilter = new QFilter("repaymentid", "in", new ArrayList<>(repayLoanBillIdMap.keySet()))
                .and(new QFilter("sourcebillid", "in", loanBillIds))
                .and(new QFilter("confirmstatus", "=", ConfirmStatusEnum.YETCONFIRM.getValue()));
        // get(0) is only reached when the map is non-empty, so the list holds at least one bill.
        // The interest entity for the whole batch comes from the first bill's entity type.
        String entity = CfmBillCommonHelper.getInterestEntity(repayBills.get(0).getDataEntityType().getName());
        List<Object> interestBillIds = QueryServiceHelper.queryPrimaryKeys(entity, instFilter.toArray(), null, -1);
        // When no confirmed interest bill matches, nothing is cancelled and the unconfirm goes on.
        if (EmptyUtil.isEmpty(interestBillIds)) {
            return;
        }
        // The interest bills' cancelconfirm operation receives repaymentFlag set to "true" among
        // its variables.
        OperateOption option = OperateOption.create();
        option.setVariableValue("repaymentFlag", "true");
        OperationResult result = TmcOperateServiceHelper.execOperate("cancelconfirm", entity, interestBillIds.toArray(), option, false);
        // A failed interest cancel is raised as a KDBizException carrying that operation's
        // message, so this unconfirm stops rather than finishing with those interest bills still
        // confirmed.
        if (!result.isSuccess()) {
            throw new KDBizException(String.format(ResManager.loadKDString("付息单/收息单“取消确认”失败，失败信息：%s",
                    "RepaymentBillUnConfirmService_0", "tmc-cfm-business", new Object[0]), result.getMessage()));
        }
    }
}
