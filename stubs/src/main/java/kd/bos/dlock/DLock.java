package kd.bos.dlock;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the host platform's distributed lock, within this process: while one lock object
 * holds a key, any other lock object on that key waits or fails. The holder may lock again.
 */
public class DLock {

    private static final Map<String, DLock> HELD = new HashMap<>();

    private final String key;
    private int holds;

    private DLock(String key) {
        this.key = key;
    }

    public static DLock createReentrant(String key) {
        return new DLock(key);
    }

    public boolean tryLock(long waitMillis) {
        long deadline = System.currentTimeMillis() + waitMillis;
        synchronized (HELD) {
            while (HELD.get(key) != null && HELD.get(key) != this) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                try {
                    HELD.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
            HELD.put(key, this);
            holds++;
            return true;
        }
    }

    public void unlock() {
        synchronized (HELD) {
            if (HELD.get(key) == this && --holds == 0) {
                HELD.remove(key);
                HELD.notifyAll();
            }
        }
    }
}
