// Stand-in for the host platform's distributed lock (kd.bos); named and in-process, for running this plug-in outside its host.
package kd.bos.dlock;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * A named lock shared by the whole process. tryLock fails while another DLock of the same name holds
 * it; close releases it if this one holds it.
 */
public class DLock implements AutoCloseable {

    private static final ConcurrentMap<String, DLock> HOLDERS = new ConcurrentHashMap<>();

    private final String name;

    private DLock(String name) {
        this.name = name;
    }

    public static DLock create(String name) {
        return new DLock(name);
    }

    public boolean tryLock() {
        DLock holder = HOLDERS.putIfAbsent(name, this);
        return holder == null || holder == this;
    }

    @Override
    public void close() {
        HOLDERS.remove(name, this);
    }
}
