/*
 * Host platform stand-in: stores bills directly, without running any operation plug-in.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            Store.get().save(bill);
        }
        return bills;
    }

    public static void update(DynamicObject[] bills) {
        save(bills);
    }

    public static void update(DynamicObject bill) {
        Store.get().save(bill);
    }
}
