/*
 * Host platform stand-in: removes bills from the store, without running any operation plug-in.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Query;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    public static int delete(String entity, QFilter[] filters) {
        int count = 0;
        for (DynamicObject bill : Query.load(entity, filters)) {
            count += Store.get().delete(entity, bill.getPkValue()) ? 1 : 0;
        }
        return count;
    }

    public static void delete(String entity, Object[] pks) {
        for (Object pk : pks) {
            Store.get().delete(entity, pk);
        }
    }
}
