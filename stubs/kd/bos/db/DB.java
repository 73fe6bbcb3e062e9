/*
 * Host platform stand-in: hands out new ids from the store's id sequence.
 */
package kd.bos.db;

import kd.bos.host.Store;

public class DB {

    public static long[] genLongIds(String table, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.get().newId();
        }
        return ids;
    }

    public static long genLongId(String table) {
        return Store.get().newId();
    }
}
