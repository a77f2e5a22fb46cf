// Stand-in for the host platform's thread pools (kd.bos); in-process, tracked, for running this plug-in outside its host.
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Unbounded pools whose tasks are counted together, so a caller can wait until all work started
 * through any of them (tasks submitted by running tasks included) has finished.
 */
public class ThreadPools {

    private static final Object LOCK = new Object();

    private static int pending;

    public static ExecutorService newCachedThreadPool(String poolName) {
        AtomicInteger threadNo = new AtomicInteger();
        return new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), r -> {
            Thread thread = new Thread(r, poolName + "-" + threadNo.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        }) {
            @Override
            public void execute(Runnable command) {
                changePending(1);
                try {
                    super.execute(() -> {
                        try {
                            command.run();
                        } finally {
                            changePending(-1);
                        }
                    });
                } catch (RuntimeException e) {
                    changePending(-1);
                    throw e;
                }
            }
        };
    }

    /**
     * Blocks until no task submitted through these pools is queued or running.
     */
    public static void awaitQuiet() {
        synchronized (LOCK) {
            while (pending > 0) {
                try {
                    LOCK.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    private static void changePending(int delta) {
        synchronized (LOCK) {
            pending += delta;
            if (pending == 0) {
                LOCK.notifyAll();
            }
        }
    }
}
