/*
 * Links a task to its InterruptCallable so the task sits in TaskManager under its context and task
 * type only while the callable runs. Cancelling the task also sets the callable's interrupt flag.
 */
package com.elvevik.fenvolin.cache;

import android.content.Context;

import com.elvevik.fenvolin.log.ILogger;
import com.elvevik.fenvolin.log.LoggerFactory;

import java.util.concurrent.TimeUnit;

public abstract class InterruptExceuteTask<V> extends ExceuteTask<V> implements InterruptCallable.ITaskRunStatesListener {
	
	protected static final ILogger logger = LoggerFactory.getLogger("task");
	private Context mContext;
	private InterruptCallable<V> mCallable;
	
	public InterruptExceuteTask(Context context, String taskName, InterruptCallable<V> call) {
		this(context, taskName, taskName, call);
	}
	
	public InterruptExceuteTask(Context context, String taskName, String tag, InterruptCallable<V> call) {
		super(taskName, tag, call);
		
		mContext = context;
		mCallable = call;
		// The callable keeps one listener, so the latest task built around it is the one
		// registered.
		mCallable.setTaskRunStatesListener(this);
	}
	
	@Override
	public boolean cancel(boolean mayInterruptIfRunning) {
		boolean result = super.cancel(mayInterruptIfRunning);
		
		// The flag is set to true whatever mayInterruptIfRunning was.
		mCallable.cancelTask(true);
		
		try {
		    get(1, TimeUnit.MILLISECONDS);//中断不需要等待很长时间
        } catch (Exception e) {
            e.printStackTrace();
            logger.e("interrup task by furture task timeout");
        }
		// Removing here takes the task out of TaskManager even when call() has not run or is still
		// inside doAction.
		onDown();
		return result;
	}
	
	public boolean isInterrupted() {
	    return mCallable.isInterrupt;
	}
	

	public void onStart() {
		TaskManager.addTask(mContext, getTaskType(), this);
	}

	public void onDown() {
		TaskManager.removeTask(mContext, getTaskType(), this);
	}

}
