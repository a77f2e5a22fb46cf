package kd.taxc.tctrc.common.task;

import java.util.List;

/**
 * 并行任务：getValue 拆分出的每个工作项由 executor 单独执行
 *
 * @param <T> 工作项类型，executor 的返回值也是该类型
 */
public abstract class Task<T> {

    /**
     * 拆分工作项，每项在线程池中单独执行一次
     */
    public abstract List<T> getValue();

    /**
     * 执行一个工作项并返回结果
     */
    public abstract T executor(T value);
}
