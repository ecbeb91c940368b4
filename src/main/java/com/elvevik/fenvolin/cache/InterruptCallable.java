/*
 * Callable whose work lives in doAction, bracketed by the listener's onStart and onDown calls. It
 * holds a volatile flag that cancelTask sets and doAction is expected to poll.
 */
package com.elvevik.fenvolin.cache;

import java.util.concurrent.Callable;

/**
 * 可被中断的Callable对象
 */
public abstract class InterruptCallable<V> implements Callable<V> {
    /** 任务是否被取消了 **/
    protected volatile boolean isInterrupt = false;
    private ITaskRunStatesListener listener;

    public void cancelTask(boolean mayInterruptIfRunning) {
        // The flag takes the argument, so cancelTask(false) clears an earlier request; volatile
        // makes the write visible to the worker thread.
        isInterrupt = mayInterruptIfRunning;
    }

    public void setTaskRunStatesListener(ITaskRunStatesListener listener) {
        this.listener = listener;
    }

    @Override
    public V call() throws Exception {
        // onDown runs also when doAction throws, so the task never stays registered.
        if (listener != null) {
            listener.onStart();
        }

        try {
            return doAction();
        } finally {
            if (listener != null) {
                listener.onDown();
            }
        }
    }

    /**
     * 实施Callable对象的要处理的事情<br>
     *
     * <b>注意</b>： 代码中要根据中断标记{@link #isInterrupt}定期判断任务是否已被取消，如已取消，退出计算， 否则任务不能被及时取消，以便释放任务运行时占用的相关资源
     *
     * @return 任务执行结果
     */
    abstract protected V doAction();

    /**
     * InterruptExceuteTask implements these to register itself in TaskManager while call() runs.
     */
    public interface ITaskRunStatesListener {
        public void onStart();

        public void onDown();
    }
}
