package kd.bos.db.tx;

import kd.bos.orm.DataStore;

/**
 * Stand-in for the host platform's transaction handle. A handle that joins an outer transaction
 * marks that one for rollback; the outermost handle restores the database on close when marked.
 */
public class TXHandle implements AutoCloseable {

    private final TXHandle joined;
    private final Object snapshot;
    private boolean rollback;

    TXHandle(TXHandle joined) {
        this.joined = joined;
        this.snapshot = joined == null ? DataStore.snapshot() : null;
    }

    public void markRollback() {
        if (joined != null) {
            joined.markRollback();
        } else {
            rollback = true;
        }
    }

    @Override
    public void close() {
        TX.end(this);
        if (joined == null && rollback) {
            DataStore.restore(snapshot);
        }
    }
}
