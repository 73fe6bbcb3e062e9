/*
 * Generates repayment plans for the loan rows named on each init bill. The rows arrive as a
 * comma-separated list of row seq numbers in the operation variable chooseParentEntrySeq. For each
 * bill, the matching loan rows and the bill currency are handed to InitBillHelper.genRepayPlan.
 */
package kd.tmc.cfm.business.opservice.initbill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.tmc.cfm.common.helper.InitBillHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 生成还款计划
 */
public class InitBillGenRepayPlanService extends AbstractTmcBizOppService {

    /**
     * Adds the loan rows, their repayment subentry fields and the currency, which genRepayPlan
     * works on.
     */
    @Override
    public List<String> getSelector() {
        List<String> sic = super.getSelector();
        sic.add("org");
        sic.add("loanentry");
        sic.add("loanentry.seq");
        sic.add("repaysubentry");
        sic.add("repaysubentry.seq");
        sic.add("repayamount");
        sic.add("drawamount");
        sic.add("repaydate");
        sic.add("exrepaymentdate");
        sic.add("exdrawamount");
        sic.add("repaymentdesc");
        sic.add("repaystate");
        sic.add("currency");
        return sic;
    }

    @Override
    public void process(DynamicObject[] dynamicObjects) throws KDException {
        for (DynamicObject initBill : dynamicObjects) {
            this.dealAutoRepayPlan(initBill);
        }
    }

    private void dealAutoRepayPlan(DynamicObject initBill) {
        DynamicObjectCollection loanEntry = initBill.getDynamicObjectCollection("loanentry");
        // The same seq list applies to every bill in the batch.
        String chooseParentEntrySeq = (String) operationVariable.get("chooseParentEntrySeq");
        // Nothing is generated when the bill has no loan rows or no row was chosen.
        if (EmptyUtil.isEmpty(loanEntry) || EmptyUtil.isEmpty(chooseParentEntrySeq)){
            return;
        }
        DynamicObject currency = initBill.getDynamicObject("currency");
        List<String> seqList = Arrays.asList(chooseParentEntrySeq.split(","));//可能是多个父分录被勾选生成还款计划
        List<DynamicObject> loanList = new ArrayList<>(seqList.size());
        for (DynamicObject loanItem : loanEntry) {
            // Seq values are compared as text: chooseParentEntrySeq "1,3" selects the rows with
            // seq 1 and 3, and a row with seq 13 does not match "1".
            if (seqList.contains(loanItem.get("seq") + "")){
                loanList.add(loanItem);
            }
        }
        InitBillHelper.genRepayPlan(loanList, currency);//生成还款计划
    }

}
