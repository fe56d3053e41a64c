// Stand-in for the host platform's database service: unique ids above the int range.
package kd.bos.servicehelper;

import java.util.concurrent.atomic.AtomicLong;

public class DBServiceHelper {

    private static final AtomicLong SEQUENCE = new AtomicLong(Integer.MAX_VALUE);

    public static long genGlobalLongId() {
        return SEQUENCE.incrementAndGet();
    }
}
