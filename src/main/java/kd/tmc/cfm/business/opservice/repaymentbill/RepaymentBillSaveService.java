/*
 * Saves repayment bills through a handler chain: the opening-balance handler (bills pushed from an
 * initialized loan bill) and the ISC handler (guarantee return and write-back to the loan bills).
 * Like the loan bill and accrual bill saves, the chain's parameter wraps the operation variables;
 * whichever phase runs first creates it, and process and beforeCommit hand the bills
 * to the matching chain phase.
 */
package kd.tmc.cfm.business.opservice.repaymentbill;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.cfm.business.opservice.repaymentbill.save.RepaymentBillSaveByInitHandler;
import kd.tmc.cfm.business.opservice.repaymentbill.save.RepaymentBillSaveFromIscHandler;
import kd.tmc.cfm.business.opservice.repaymentbill.save.RepaymentBillSaveParam;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.business.opservice.common.chain.BusinessBatchHandler;
import kd.tmc.fbp.business.opservice.common.chain.BusinessBatchHandlerChain;
import kd.tmc.fbp.business.opservice.common.chain.BusinessHandleParam;

/**
 * 还款单保存：依次执行保存处理链中的各个处理器
 */
public class RepaymentBillSaveService extends AbstractTmcBizOppService {

    private BusinessBatchHandlerChain handlerChain = null;

    public RepaymentBillSaveService() {
        handlerChain = new BusinessBatchHandlerChain();
        handlerChain.addHandler(new BusinessBatchHandler[]{new RepaymentBillSaveByInitHandler()})
                .addHandler(new BusinessBatchHandler[]{new RepaymentBillSaveFromIscHandler()});
    }

    @Override
    public List<String> getSelector() {
        List<String> sic = super.getSelector();
        sic.add("billstatus");
        sic.add("datasource");
        sic.add("creditortype");
        sic.add("bizdate");
        sic.add("amount");
        sic.add("totalamt");
        sic.add("confirmstatus");
        sic.add("loans");
        sic.add("loans.e_loanbill");
        sic.add("loans.e_repayamount");
        sic.add("slentryentity");
        return sic;
    }

    private void setHandleParam() {
        if (handlerChain.getHandleParam() == null) {
            handlerChain.setHandleParam(
                new BusinessHandleParam(new RepaymentBillSaveParam(this.getOperationVariable()), null));
        }
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        setHandleParam();
        handlerChain.doProcess(dataEntities);
    }

    @Override
    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
        setHandleParam();
        handlerChain.doBeforeCommit(dataEntities);
    }
}
