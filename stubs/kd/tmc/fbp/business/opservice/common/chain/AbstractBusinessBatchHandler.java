/*
 * Replacement of the shared treasury base library: a chain handler that runs on every call and
 * does nothing in a phase it does not override.
 */
package kd.tmc.fbp.business.opservice.common.chain;

import kd.bos.dataentity.entity.DynamicObject;

public abstract class AbstractBusinessBatchHandler implements BusinessBatchHandler {

    @Override
    public boolean doFilter(DynamicObject[] bizBills, BusinessHandleParam param) {
        return true;
    }

    @Override
    public void doBeforeProcess(DynamicObject[] bizBills, BusinessHandleParam param) {
    }

    @Override
    public void doProcess(DynamicObject[] bizBills, BusinessHandleParam param) {
    }

    @Override
    public void doBeforeCommit(DynamicObject[] bizBills, BusinessHandleParam param) {
    }
}
