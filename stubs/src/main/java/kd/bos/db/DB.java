package kd.bos.db;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the host platform's database id service: ascending unique long ids.
 */
public final class DB {

    private static final AtomicLong NEXT = new AtomicLong(100000L);

    private DB() {
    }

    public static long[] genLongIds(String table, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = NEXT.incrementAndGet();
        }
        return ids;
    }
}
