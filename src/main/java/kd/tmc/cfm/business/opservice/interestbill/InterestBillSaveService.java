/*
 * Saves interest bills through a handler chain: the pay-principal-and-interest handler (bills a
 * repayment generates), the ISC handler (write-back to the loan bill) and the opening-balance
 * handler (bills pushed from an initialized loan bill). Like the loan bill and accrual bill saves,
 * the chain's parameter wraps the operation variables; whichever phase runs first
 * creates it, and process and beforeCommit hand the bills to the matching chain phase.
 */
package kd.tmc.cfm.business.opservice.interestbill;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.cfm.business.opservice.interestbill.save.InterestBillSaveByHbfxHandler;
import kd.tmc.cfm.business.opservice.interestbill.save.InterestBillSaveFromIscHandler;
import kd.tmc.cfm.business.opservice.interestbill.save.InterestBillSaveInitHandler;
import kd.tmc.cfm.business.opservice.interestbill.save.InterestBillSaveParam;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.business.opservice.common.chain.BusinessBatchHandler;
import kd.tmc.fbp.business.opservice.common.chain.BusinessBatchHandlerChain;
import kd.tmc.fbp.business.opservice.common.chain.BusinessHandleParam;

/**
 * 利息单保存：依次执行保存处理链中的各个处理器
 */
public class InterestBillSaveService extends AbstractTmcBizOppService {

    private BusinessBatchHandlerChain handlerChain = null;

    public InterestBillSaveService() {
        handlerChain = new BusinessBatchHandlerChain();
        handlerChain.addHandler(new BusinessBatchHandler[]{new InterestBillSaveByHbfxHandler()})
                .addHandler(new BusinessBatchHandler[]{new InterestBillSaveFromIscHandler()})
                .addHandler(new BusinessBatchHandler[]{new InterestBillSaveInitHandler()});
    }

    @Override
    public List<String> getSelector() {
        List<String> sic = super.getSelector();
        sic.add("sourcebillid");
        sic.add("loanbillno");
        sic.add("billstatus");
        sic.add("datasource");
        sic.add("creditortype");
        sic.add("instbillctg");
        sic.add("repaymentid");
        sic.add("bizdate");
        sic.add("startinstdate");
        sic.add("endinstdate");
        sic.add("actualinstamt");
        sic.add("confirmstatus");
        sic.add("slentryentity");
        sic.add("entrys");
        return sic;
    }

    private void setHandleParam() {
        if (handlerChain.getHandleParam() == null) {
            handlerChain.setHandleParam(
                new BusinessHandleParam(new InterestBillSaveParam(this.getOperationVariable()), null));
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
