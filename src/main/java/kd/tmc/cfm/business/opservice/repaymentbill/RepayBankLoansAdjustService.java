/*
 * Applies bank loan adjustments, passed as a string in the adjustbankloans operation variable, to
 * the slentryentity rows of repayment bills. Only bills with adjustments in that variable are
 * changed. Credit limits are then redone for every selected bill that qualifies, adjusted or not.
 * Earlier returns are cancelled, all bills are saved, and the credit limit is returned again. The
 * cancel must come before the save and the return after it.
 */
package kd.tmc.cfm.business.opservice.repaymentbill;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cfm.business.service.repay.RepayServiceHelper;
import kd.tmc.cfm.common.bean.BankLoansBean;
import kd.tmc.cfm.common.helper.InitBillHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 还款单银行借款信息调整
 *
 */
public class RepayBankLoansAdjustService extends AbstractTmcBizOppService {
    @Override
    public List<String> getSelector() {

        // Adds the bank loan entry, loan entry and creditor fields that the adjustment and
        // credit-limit steps use.
        List<String> selector = super.getSelector();
        selector.add("slentryentity");
        selector.add("s_loanbillno");
        selector.add("s_bank");
        selector.add("s_repayamount");
        selector.add("loans");
        selector.add("e_repayamount");
        selector.add("e_loanbill");
        selector.add("e_notrepayamount");
        selector.add("s_loanamount");
        selector.add("creditortype");
        selector.add("isbuyback");
        selector.add("datasource");
        selector.add("e_loanbill.id");
        selector.add("bizdate");
        selector.add("confirmtime");
        selector.add("loantype");
        selector.add("e_convertrepayamt");

        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {

        // The operation variable holds a serialized list that is parsed into adjustments grouped
        // by repayment bill id, which is matched against each bill's id below.
        String bankLoanStr = (String)this.getOperationVariable().get("adjustbankloans");
        Map<Long, List<BankLoansBean>> bankLoanMap = BankLoansBean.getBankLoanMapByPayId(bankLoanStr);

        // With no adjustments the method returns before any cancel, save or credit-limit return
        // happens.
        if (EmptyUtil.isEmpty(bankLoanMap)) {
            return;
        }

        for (DynamicObject repaymentBill : dataEntities) {
            long id = repaymentBill.getLong("id");
            List<BankLoansBean> bankLoansList = bankLoanMap.get(id);
            // Bills without an adjustment keep their entries, but they are still saved and still
            // pass through the credit-limit steps.
            if (EmptyUtil.isEmpty(bankLoansList)) {
                continue;
            }
            DynamicObjectCollection slEntry = repaymentBill.getDynamicObjectCollection("slentryentity");

            InitBillHelper.adjustBankLoans(slEntry, bankLoansList, false);
        }

        // Only bills that qualify under isReturnCreditLimit have their return cancelled before the
        // save and then returned again after it.
        List<DynamicObject> returnCreditLimitBillList = Arrays.stream(dataEntities)
                .filter(this::isReturnCreditLimit)
                .collect(Collectors.toList());

        // 取消归还
        RepayServiceHelper.batchCancelReturnCreditLimit(returnCreditLimitBillList);

        // 保存
        SaveServiceHelper.save(dataEntities);

        // 归还
        RepayServiceHelper.returnCreditLimit(returnCreditLimitBillList);
    }

    /**
     * Settlement-center bills and buyback bills never return credit limit. A bill type without an
     * isbuyback field counts as not buyback, and every other bill qualifies.
     */
    private boolean isReturnCreditLimit(DynamicObject repayBill) {
        String creditorType = repayBill.getString("creditortype");
        if (CreditorTypeEnum.isSettleCenter(creditorType)) {
            // 内部结算还款单
            return false;
        }
        if (repayBill.containsProperty("isbuyback") && repayBill.getBoolean("isbuyback")) {
            // 回购
            return false;
        }
        return true;
    }
}
