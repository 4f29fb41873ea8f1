package kd.bos.db.tx;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Stand-in for the host platform's transactions: required() joins the running transaction of this
 * thread or starts one, requiresNew() always starts one.
 */
public final class TX {

    private static final ThreadLocal<Deque<TXHandle>> RUNNING = ThreadLocal.withInitial(ArrayDeque::new);

    private TX() {
    }

    public static TXHandle required() {
        Deque<TXHandle> running = RUNNING.get();
        TXHandle outer = running.peek();
        TXHandle handle = new TXHandle(outer);
        running.push(handle);
        return handle;
    }

    public static TXHandle requiresNew() {
        TXHandle handle = new TXHandle(null);
        RUNNING.get().push(handle);
        return handle;
    }

    static void end(TXHandle handle) {
        RUNNING.get().remove(handle);
    }
}
