/*
 * Replacement of the shared treasury base library: one handler of a save chain; it works on the
 * bills only when its filter lets it.
 */
package kd.tmc.fbp.business.opservice.common.chain;

import kd.bos.dataentity.entity.DynamicObject;

public interface BusinessBatchHandler {

    boolean doFilter(DynamicObject[] bizBills, BusinessHandleParam param);

    void doBeforeProcess(DynamicObject[] bizBills, BusinessHandleParam param);

    void doProcess(DynamicObject[] bizBills, BusinessHandleParam param);

    void doBeforeCommit(DynamicObject[] bizBills, BusinessHandleParam param);
}
