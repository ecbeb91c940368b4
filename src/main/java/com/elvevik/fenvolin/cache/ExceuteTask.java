/*
 * Base class for queued tasks: a FutureTask that carries a name, an optional tag, a priority and a
 * creation sequence number. Tasks sort by priority from high to low, then first in first out. Two
 * tasks are equal when they share a non-empty tag, and subclasses report a task type.
 */
package com.elvevik.fenvolin.cache;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 所有需要放入队列里的任务都集成此类进行统一管理
 */
public abstract class ExceuteTask<V> extends FutureTask<V> implements Comparable<Runnable>{

    public static final int TASKTYPE_DOWNLOAD = 1;
    public static final int TASKTYPE_FETCH_CACHE = 2;
    public static final int TASKTYPE_BUSINESS = 3;
    
    
    /**
     * 任务名字
     */
	private String mTaskName;
    /**
     * 任务TAG
     */
	private String mTag;
	public static final int PRIOR_LOWER = 0;
	public static final int PRIOR_MIDDLE = 1;
	public static final int PRIOR_HIGH = 2;
	private int mPrior = PRIOR_LOWER;
	
	/**
	 * Shared by all instances, so each task gets a distinct, increasing order number when it is
	 * built, e.g. 0, 1, 2.
	 */
	private static final AtomicLong seq = new AtomicLong(0);
	private long order;
	
	public ExceuteTask(String taskName, Callable<V> callable) {
		this(taskName, null, callable);
	}

	public ExceuteTask(String taskName,String tag, Callable<V> callable) {
		super(callable);
		mTaskName = taskName;
		mTag = tag;
		order = seq.getAndIncrement();
	}

    public String getTaskName(){
        return mTaskName;
    }
    
    /**
     * 设置任务TAG
     */
	public void setTaskTag(String tag) {
		mTag = tag;
	}
    
    public String getTaskTag(){
        return mTag;
    }

	public void setPrior(int prior) {
		mPrior = prior;
	}

	public int getPrior() {
		return mPrior;
	}
	
    
    public long getOrder(){
        return order;
    }

	@Override
	public boolean equals(Object obj){
		if (obj instanceof ExceuteTask){
			ExceuteTask task = (ExceuteTask)obj;
			// A task whose tag is null or empty never equals anything, not even itself.
			if (task.getTaskTag() == null || task.getTaskTag().equals("")){
				return false;
			}
			else{
				return task.getTaskTag().equals(mTag);
			}
		}
		return false;
	}
	
	/**
	 * 任务优先级由高到低，先进先出
	 */
	@Override
	public int compareTo(Runnable another) {
		if (another instanceof ExceuteTask){
			ExceuteTask anotherRun = (ExceuteTask)another;
			// Higher priority sorts first: this HIGH (2) against another MIDDLE (1) gives 1 - 2 =
			// -1. On a tie the earlier order wins, e.g. 3 against 5 gives -2.
			int result = anotherRun.getPrior() - getPrior();
			if (result == 0){
				result = (int)(order - anotherRun.order);
			}
			return result;
			
		}
		else{
			// Runnables that are not tasks always sort after this one.
			return -1;
		}
	}
	
	/**
     * 返回任务类型
     */
    public abstract int getTaskType();
	
}
