/*
 * Host platform stand-in: a transaction on the in-memory store; when it is marked for rollback,
 * closing it undoes every change made to the store since it was opened.
 */
package kd.bos.db.tx;

import kd.bos.host.Store;

public class TXHandle implements AutoCloseable {

    private final int mark = Store.get().mark();

    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (rollback) {
            Store.get().rollback(mark);
        }
    }
}
