/*
 * Replacement of the shared treasury base library: what the handlers of a save chain share, an
 * input parameter (the service's save parameter) and an output parameter.
 */
package kd.tmc.fbp.business.opservice.common.chain;

public class BusinessHandleParam {

    private final Object inParam;

    private Object outParam;

    public BusinessHandleParam(Object inParam, Object outParam) {
        this.inParam = inParam;
        this.outParam = outParam;
    }

    public Object getInParam() {
        return inParam;
    }
}
