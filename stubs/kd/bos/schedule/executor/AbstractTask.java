/*
 * Host platform stand-in: a scheduled task; the runner calls execute with a parameter map.
 */
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {

    public abstract void execute(RequestContext requestContext, Map<String, Object> paramMap) throws KDException;

    public boolean isSupportReSchedule() {
        return false;
    }
}
