/*
 * Replacement of the shared treasury base library: the handlers of a save chain in the order they
 * were added; each phase runs every handler whose filter passes, in that order, with the shared
 * handle parameter.
 */
package kd.tmc.fbp.business.opservice.common.chain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiConsumer;

import kd.bos.dataentity.entity.DynamicObject;

public class BusinessBatchHandlerChain {

    private final List<BusinessBatchHandler> handlers = new ArrayList<>();

    private BusinessHandleParam handleParam;

    public BusinessBatchHandlerChain addHandler(BusinessBatchHandler[] batchHandlers) {
        handlers.addAll(Arrays.asList(batchHandlers));
        return this;
    }

    public BusinessHandleParam getHandleParam() {
        return handleParam;
    }

    public void setHandleParam(BusinessHandleParam handleParam) {
        this.handleParam = handleParam;
    }

    public void doBeforeProcess(DynamicObject[] bizBills) {
        run(bizBills, (handler, bills) -> handler.doBeforeProcess(bills, handleParam));
    }

    public void doProcess(DynamicObject[] bizBills) {
        run(bizBills, (handler, bills) -> handler.doProcess(bills, handleParam));
    }

    public void doBeforeCommit(DynamicObject[] bizBills) {
        run(bizBills, (handler, bills) -> handler.doBeforeCommit(bills, handleParam));
    }

    private void run(DynamicObject[] bizBills, BiConsumer<BusinessBatchHandler, DynamicObject[]> phase) {
        for (BusinessBatchHandler handler : handlers) {
            if (handler.doFilter(bizBills, handleParam)) {
                phase.accept(handler, bizBills);
            }
        }
    }
}
