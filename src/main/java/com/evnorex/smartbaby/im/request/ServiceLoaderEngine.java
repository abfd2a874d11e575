/*
 * Runs submitted Runnables on a fixed pool of three daemon threads. The waiting order is chosen
 * once from a constant: FIFO gives a plain LinkedBlockingQueue, and LIFO gives a deque that puts
 * each new task at the front.
 */
package com.evnorex.smartbaby.im.request;

import com.evnorex.smartbaby.im.request.deque.QueueProcessingType;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * ServiceLoader 的后台执行器：提交的任务在后台线程池中执行，排队顺序由 QueueProcessingType 决定。
 */
public class ServiceLoaderEngine {

	/** 同时执行的任务数 */
	private static final int THREAD_POOL_SIZE = 3;

	/** 排队的任务按提交顺序执行 */
	private static final QueueProcessingType TASKS_PROCESSING_TYPE = QueueProcessingType.FIFO;

	private final ThreadPoolExecutor taskExecutor;

	public ServiceLoaderEngine() {
		// Core and maximum sizes are equal and both queues are unbounded, so the pool never grows
		// past three threads and the zero keep-alive never applies; extra tasks wait in the queue.
		taskExecutor = new ThreadPoolExecutor(THREAD_POOL_SIZE, THREAD_POOL_SIZE, 0L,
				TimeUnit.MILLISECONDS, createTaskQueue(TASKS_PROCESSING_TYPE), new EngineThreadFactory());
	}

	/**
	 * 提交任务，在后台线程执行。
	 */
	public void submit(Runnable task) {
		taskExecutor.execute(task);
	}

	//FIFO：先提交先执行；LIFO：后提交的排在最前
	private static BlockingQueue<Runnable> createTaskQueue(QueueProcessingType type) {
		if (type == QueueProcessingType.LIFO) {
			return new LinkedBlockingDeque<Runnable>() {
				private static final long serialVersionUID = 1L;

				@Override
				public boolean offer(Runnable r) {
					// ThreadPoolExecutor queues tasks through offer, so sending it to offerFirst
					// makes the newest waiting task the next one taken.
					return offerFirst(r);
				}
			};
		}
		return new LinkedBlockingQueue<Runnable>();
	}

	//后台线程：守护线程，不妨碍进程退出
	private static class EngineThreadFactory implements ThreadFactory {
		private final AtomicInteger threadNumber = new AtomicInteger(1);

		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "service-loader-" + threadNumber.getAndIncrement());
			t.setDaemon(true);
			return t;
		}
	}
}
