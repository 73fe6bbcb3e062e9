/*
 * Host platform stand-in: bill numbers, a running number per entity.
 */
package kd.bos.servicehelper.coderule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class CodeRuleServiceHelper {

    public static String getNumber(String entity, DynamicObject bill, String orgId) {
        return Store.get().nextNumber(entity);
    }
}
