/*
 * Runs the pre-interest bill save by delegating both process and beforeCommit to a handler chain
 * that holds a single PreInterestBillSaveByInitHandler. The chain's parameter wraps the operation
 * variables and the operation result; whichever phase runs first creates it, and it is then kept
 * for the life of this service instance. getSelector adds source, period, balance, confirmation
 * and batch fields to the base field list.
 */
package kd.tmc.cfm.business.opservice.preinterestbill;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.cfm.business.opservice.preinterestbill.save.PreInterestBillSaveByInitHandler;
import kd.tmc.cfm.business.opservice.preinterestbill.save.PreInterestBillSaveParam;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.business.opservice.common.chain.BusinessBatchHandler;
import kd.tmc.fbp.business.opservice.common.chain.BusinessBatchHandlerChain;
import kd.tmc.fbp.business.opservice.common.chain.BusinessHandleParam;

public class PreInstBillSaveService extends AbstractTmcBizOppService {
    /**
     * One chain per service instance; the constructor builds it and every phase shares it.
     */
    private BusinessBatchHandlerChain handlerChain = null;

    public PreInstBillSaveService() {
        handlerChain = new BusinessBatchHandlerChain();
        handlerChain.addHandler(new BusinessBatchHandler[]{new PreInterestBillSaveByInitHandler()});
    }

    @Override
    public List<String> getSelector() {
        List<String> ias = super.getSelector();
        ias.add("sourcebillid");
        ias.add("billstatus");
        ias.add("prestartdate");
        ias.add("prestenddate");
        ias.add("entrys");
        ias.add("nowriteoffamt");
        ias.add("instenddate");
        ias.add("creditorg");
        ias.add("confirmstatus");
        ias.add("confirmer");
        ias.add("confirmtime");
        ias.add("loanbillno");
        ias.add("batchnoid");
        return ias;
    }

    /**
     * Only the first call builds the parameter, so later calls reuse the variables and result
     * captured then.
     */
    private void setHandleParam() {
        if (handlerChain.getHandleParam() == null) {
            handlerChain.setHandleParam(
                new BusinessHandleParam(new PreInterestBillSaveParam(this.getOperationVariable(), this.getOperationResult()), null)
            );
        }
    }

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
