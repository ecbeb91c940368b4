/*
 * Runs the app's background work on three fixed-size thread pools: one for image downloads, one
 * for cache reads and one for business requests. A single shared instance is created lazily. Each
 * task is routed to a pool by the type it reports, and any Runnable that is not an ExceuteTask
 * goes to the request pool. Queued image tasks are ordered by priority, and their priority can be
 * changed or the tasks cancelled while they wait. The cancel methods only remove tasks that are
 * still queued. Once shutdown() runs, the next getInstance() call builds new pools.
 */
package com.elvevik.fenvolin.cache;

import android.content.Context;

import com.elvevik.fenvolin.log.ILogger;
import com.elvevik.fenvolin.log.LoggerFactory;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 线程池，任务执行
 */
public class ThreadPoolService {

	/**
	 * Keep-alive is in seconds. Each pool has equal core and maximum sizes, so no thread is ever
	 * above core size and this time never retires one.
	 */
	private static final int KEEP_ALIVE_TIME = 1;
	private static final String TAG = "threadpool";
	private static final ILogger logger = LoggerFactory.getLogger(TAG);
	/**
	 * The three pool fields are set once in the constructor and set to null by shutdown(). After
	 * that, any method on the old object that reaches a pool sees null.
	 */
	private ThreadPoolExecutor mRequestExecutor;
	private ThreadPoolExecutor mFetchCacheExecutor;
	private ThreadPoolExecutor mImgDownloadExecutor;
	/**
	 * Lazily created by getInstance() and cleared by shutdown().
	 */
	private static ThreadPoolService instance = null;

	private ThreadPoolService() {
		TaskComparator taskComparator = new TaskComparator();
		// Image tasks wait here, ordered by TaskComparator, so the highest prior runs first.
		BlockingQueue<Runnable> workQueue = new PriorityBlockingQueue(50, taskComparator);
		// The 50 is only an initial capacity. A PriorityBlockingQueue grows without limit, so this
		// pool never runs out of queue space, and the discard policy only applies to tasks
		// submitted after shutdown.
		mImgDownloadExecutor = new ThreadPoolExecutor(3, 3, KEEP_ALIVE_TIME, TimeUnit.SECONDS, workQueue,
				new ThreadPoolExecutor.DiscardOldestPolicy());
		// With all five threads busy and 60 tasks waiting, a new task makes the policy drop the
		// task at the head of the queue. Under load, the oldest waiting requests are lost and the
		// newest are kept.
		mRequestExecutor = new ThreadPoolExecutor(5, 5, KEEP_ALIVE_TIME, TimeUnit.SECONDS,
				new LinkedBlockingQueue<Runnable>(60), new ThreadPoolExecutor.DiscardOldestPolicy());
		// A single thread runs cache reads one at a time, in submission order, with up to 60
		// waiting.
		mFetchCacheExecutor = new ThreadPoolExecutor(1, 1, KEEP_ALIVE_TIME, TimeUnit.SECONDS,
				new LinkedBlockingQueue<Runnable>(60), new ThreadPoolExecutor.DiscardOldestPolicy());
	}

	/**
	 * Returns the shared service, building it on first use or again after shutdown() has cleared
	 * it.
	 */
	public static ThreadPoolService getInstance() {
		if (instance == null) {
			instance = new ThreadPoolService();
		}
		return instance;
	}

	/**
	 * 向线程池中添加任务
	 * 
	 * @param task
	 *            任务
	 */
	public void execute(Runnable task) {
		// Submits without first removing a matching queued task.
		execute(task, false);
	}

	/**
	 * 向请求池中添加任务
	 * 
	 * @param task
	 *            任务
	 * @param shouldDelRepeatTask
	 *            是否应该先删除重复任务
	 */
	public void execute(Runnable task, boolean shouldDelRepeatTask) {
		if (shouldDelRepeatTask) {
			// Removal uses the same pool choice as the submit below, so both act on one queue.
			// Only a waiting task that equals this one is taken out; one a worker has already
			// started keeps running.
			boolean hasRemoved = getExecutor(task).remove(task);
			if (hasRemoved) {
				logger.v("has removed the repeat task");
			}
		}

		getExecutor(task).execute(task);
	}
	
	/**
	 * An ExceuteTask is routed by its task type; any other Runnable goes to the request pool.
	 */
	public ThreadPoolExecutor getExecutor(Runnable task){
			ThreadPoolExecutor executor = mRequestExecutor;
			if (task instanceof ExceuteTask) {
				int taskType = ((ExceuteTask) task).getTaskType();
				executor = getExecutor(taskType);
			}
			return executor;
	
	}

	/**
	 * 根据任务类型获取对应的线程池
	 * 
	 * @param type
	 *            任务类型：1 图片下载，2 读取缓存，3 请求
	 */
	private ThreadPoolExecutor getExecutor(int type) {
		// Unknown types fall back to the request pool, the same as TASKTYPE_BUSINESS.
		ThreadPoolExecutor executor = mRequestExecutor;
		switch (type) {
		case ExceuteTask.TASKTYPE_DOWNLOAD:
			executor = mImgDownloadExecutor;
			break;
		case ExceuteTask.TASKTYPE_FETCH_CACHE:
			executor = mFetchCacheExecutor;
			break;
		case ExceuteTask.TASKTYPE_BUSINESS:
			executor = mRequestExecutor;
			break;

		default:
			break;
		}
		return executor;
	}

	/**
	 * 取消指定类型的任务
	 * 
	 * @param context
	 *            上下文
	 * @param type
	 *            任务类型
	 */
	public void cancelTask(Context context, int type) {
		// The caller's simple class name is the prefix tags are matched against. For example, a
		// context of class MainActivity cancels a task tagged MainActivity_42 but leaves one
		// tagged Other_42.
		String key = context.getClass().getSimpleName();
		try {
			ThreadPoolExecutor executor = getExecutor(type);
			BlockingQueue<Runnable> queue = executor.getQueue();
			if (queue != null) {
				Iterator<Runnable> iterator = queue.iterator();
				while (iterator.hasNext()) {
					Runnable runnable = iterator.next();
					if (runnable instanceof ExceuteTask) {
						ExceuteTask<?> task = (ExceuteTask<?>) runnable;
						String taskTag = task.getTaskTag();
						// A task with a null tag never matches and stays queued.
						boolean isContained = taskTag == null ? false : taskTag.startsWith(key);
						if (isContained) {
							// Both queue types have iterators that tolerate removal during
							// iteration, so the loop goes on after each remove.
							boolean succ = executor.remove(runnable);
							logger.v("has removed a task for type:[" + taskTag + "]，result：" + succ);
						}
					}
				}

			}
		} catch (Exception e) {
			// Any failure, for example reaching a pool field cleared by shutdown(), is logged here
			// and the queue is left as it was.
			logger.e("cancel task error", e);
		}
	}

	/**
	 * 取消宝贝对应的图片请求任务
	 * 
	 * @param context
	 *            上下文
	 * @param productIDs
	 *            产品id
	 */
	public void cancelImgTasks(Context context, List<String> productIDs) {
		// A null or empty id list leaves the queue untouched.
		if (productIDs == null || productIDs.size() == 0) {
			return;
		}
		BlockingQueue<Runnable> queue = mImgDownloadExecutor.getQueue();
		if (queue != null) {
			Iterator<Runnable> iterator = queue.iterator();
			while (iterator.hasNext()) {
				Runnable runnable = iterator.next();
				if (runnable instanceof ExceuteTask) {
					ExceuteTask<?> task = (ExceuteTask<?>) runnable;
					String taskTag = task.getTaskTag();
					for (int j = 0; j < productIDs.size(); j++) {
						// A task counts as a match only when the id occurs after the tag's first
						// character. For example, id 123 in tag img_123 is at index 4, so that
						// task is removed. If a task matches two ids, the second remove returns
						// false.
						if (taskTag.indexOf(productIDs.get(j)) > 0) {
							boolean succ = mImgDownloadExecutor.remove(runnable);
							logger.v("has removed a task for type:[" + taskTag + "]，result：" + succ);
						}
					}
				}
			}
		}
	}
	
	/**
	 * 调整任务优先级
	 * @param productIDs
	 * @param prior
	 */
	public void adjustmentTaskPrior(List<String> productIDs, int prior) {
		if (productIDs == null || productIDs.size() == 0) {
			return;
		}
		BlockingQueue<Runnable> queue = mImgDownloadExecutor.getQueue();
		if (queue != null) {
			Iterator<Runnable> iterator = queue.iterator();
			while (iterator.hasNext()) {
				Runnable runnable = iterator.next();
				if (runnable instanceof ExceuteTask) {
					ExceuteTask<?> task = (ExceuteTask<?>) runnable;
					String taskTag = task.getTaskTag();
					for (int j = 0; j < productIDs.size(); j++) {
						if (taskTag.indexOf(productIDs.get(j)) > 0) {
							// The task is taken out and put back, so the queue orders it by its
							// new prior; one already taken by a worker is not put back.
							boolean queued = queue.remove(runnable);
							task.setPrior(prior);
							if (queued) {
								queue.offer(runnable);
							}
							logger.d("has adjusted the task prior:" + prior);
						}
					}
				}
			}
		}
	}

	/**
	 * 停止线程池
	 */
	public void shutdown() {
		// shutdown() stops new submissions but lets queued and running tasks finish.
		if (mImgDownloadExecutor != null) {
			mImgDownloadExecutor.shutdown();
			mImgDownloadExecutor = null;
		}
		if (mRequestExecutor != null) {
			mRequestExecutor.shutdown();
			mRequestExecutor = null;
		}
		if (mFetchCacheExecutor != null) {
			mFetchCacheExecutor.shutdown();
			mFetchCacheExecutor = null;
		}
		// Clearing the singleton makes the next getInstance() build fresh pools instead of
		// returning this stopped object.
		instance = null;
		logger.d("has shut down the thread pool");
	}

	/**
	 * Orders the image queue. An ExceuteTask sorts before any other Runnable, a higher prior comes
	 * first, and on equal prior the smaller order value comes first.
	 */
	private class TaskComparator implements Comparator<Runnable> {

		@Override
		public int compare(Runnable object1, Runnable object2) {
			int compareResult = 0;
			if (object1 instanceof ExceuteTask || object2 instanceof ExceuteTask) {
				if (object1 instanceof ExceuteTask && !(object2 instanceof ExceuteTask)) {
					compareResult = -1;
				} else if (object2 instanceof ExceuteTask && !(object1 instanceof ExceuteTask)) {
					compareResult = 1;
				} else if (object1 instanceof ExceuteTask && object2 instanceof ExceuteTask) {
					ExceuteTask<?> o1 = (ExceuteTask<?>) object1;
					ExceuteTask<?> o2 = (ExceuteTask<?>) object2;
					// Subtracting o1 from o2 puts the higher prior first. For example, with o1 at
					// 5 and o2 at 3 the result is -2, so o1 is taken first.
					compareResult = o2.getPrior() - o1.getPrior();
					if (compareResult == 0) {
						// On a tie, the smaller order runs first. For example, orders 7 and 9 give
						// -2, so the task with order 7 is taken first.
						compareResult = (int) (o1.getOrder() - o2.getOrder());
					}
				}
			}
			return compareResult;
		}
	}
}
