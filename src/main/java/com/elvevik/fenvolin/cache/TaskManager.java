/*
 * Keeps the running interruptible tasks, grouped under a key made of the context's class simple
 * name and the task type, such as HomeActivity_1. InterruptExceuteTask adds and removes itself
 * here around its callable, and isTaskExist searches by tag. removeAndStopTask first passes the
 * context and type to ThreadPoolService.cancelTask, then cancels the tasks registered here. Each
 * key holds a Vector, and addTask is synchronized so two callers cannot each create a list for one
 * key.
 */
package com.elvevik.fenvolin.cache;

import android.content.Context;
import android.text.TextUtils;

import com.elvevik.fenvolin.log.ILogger;
import com.elvevik.fenvolin.log.LoggerFactory;

import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

public final class TaskManager {
	private static final ILogger logger = LoggerFactory.getLogger("task");
	private static Map<String, List<InterruptExceuteTask>> mRunningTask = 
		new ConcurrentHashMap<String, List<InterruptExceuteTask>>();
	
	private TaskManager(){
		
	}
	
	public static synchronized void addTask(Context context, int taskType, InterruptExceuteTask task) {
		String key = getKey(context);
		key += "_" + taskType;
		
		List<InterruptExceuteTask> list = mRunningTask.get(key);
		
		if (list == null) {
			list = new Vector<InterruptExceuteTask>();
			mRunningTask.put(key, list);
		}

		// The same task may be added twice; removeTask then takes out only one entry.
		list.add(task);
	}
	
	public static boolean isTaskExist(Context context, int taskType, String taskTag) {
		// An empty tag never matches.
		if(TextUtils.isEmpty(taskTag))return false;
		
		String key = getKey(context);
		key += "_" + taskType;
		
		List<InterruptExceuteTask> list = mRunningTask.get(key);
		
		if (list == null || list.size() == 0) {
		    return false;
		} else {
		    for(int i = 0; i<list.size(); ++i){
                InterruptExceuteTask task = list.get(i);
                if(taskTag.equals(task.getTaskTag())){
                    return true;
                }
            }
		    return false;
		}
	}
	
	public static void removeTask(Context context, int taskType, InterruptExceuteTask task) {
		String key = getKey(context);
		key += "_" + taskType;
		
		List<InterruptExceuteTask> list = mRunningTask.get(key);
		
		if (list != null) {
			list.remove(task);
		}
	}
	
	/**
	 * Walks the list calling cancel(true), then clears it so the key holds no tasks.
	 */
	public static void cancelRunningTask(Context context, int taskType) {
		String key = getKey(context);
		key += "_" + taskType;
		List<InterruptExceuteTask> list = mRunningTask.get(key);
		if (list != null) {
			for(int i = 0; i<list.size(); ++i){
				InterruptExceuteTask task = list.get(i);
				task.cancel(true);
				logger.e("has cancel a runing task for " + key);
			}
			list.clear();
		}	
	}
	
	public static void removeAndStopTask(Context context, int taskType){
		ThreadPoolService.getInstance().cancelTask(context, taskType);
		cancelRunningTask(context, taskType);
	}
	
	/**
	 * The context must not be null here.
	 */
	private static String getKey(Context context) {
		return context.getClass().getSimpleName();
	}

}
