/*
 * Runs Task work items on one shared cached pool, either returning one future per item or firing
 * the items off with failures only logged. The single instance is created eagerly when the class
 * loads, so every caller shares the same executor. getValue is called once per submission, and
 * each item goes through executor separately.
 */
package kd.taxc.tctrc.common.threadpools;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPools;
import kd.taxc.tctrc.common.task.Task;

/**
 * 风险计算共享线程池
 */
public class ThreadPoolsService {

    private static final Log logger = LogFactory.getLog(ThreadPoolsService.class);

    private static final ThreadPoolsService INSTANCE = new ThreadPoolsService();

    /**
     * The pool grows as needed, so a work item that waits on its own sub-tasks cannot starve them.
     */
    private final ExecutorService executorService = ThreadPools.newCachedThreadPool("taxc-tctrc-calculate");

    private ThreadPoolsService() {
    }

    public static ThreadPoolsService getInstance() {
        return INSTANCE;
    }

    /**
     * Submits every work item of the task and returns one future per item, in the order of
     * getValue. A failing item fails only its own future.
     */
    public <T> List<Future<Object>> submitReturnFuture(Task<T> task) {
        // getValue runs on the caller's thread before anything is submitted, so a failure there
        // submits nothing.
        List<T> values = task.getValue();
        List<Future<Object>> futures = new ArrayList<>(values.size());
        for (T value : values) {
            // An exception from executor is held in the future and rethrown by Future.get, wrapped
            // in ExecutionException.
            Callable<Object> callable = () -> task.executor(value);
            futures.add(executorService.submit(callable));
        }
        return futures;
    }

    /**
     * Submits every work item without waiting. Nobody reads the results, so a failure is only
     * logged.
     */
    public <T> void submitAsync(Task<T> task) {
        for (T value : task.getValue()) {
            executorService.execute(() -> {
                try {
                    task.executor(value);
                } catch (Exception e) {
                    logger.error("===kd.taxc.tctrc.common.threadpools.ThreadPoolsService.submitAsync==error:{}", e.getMessage(), e);
                }
            });
        }
    }
}
