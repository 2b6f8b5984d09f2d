package com.esri.arcgis.discovery.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class CallableUtil {
	/**
	 * Calls the given {@link Callable} until its return value is true.  
	 * 
	 * @param maxRetries the maximum number of times to call the callable before giving up
	 * @param waitBetweenAttemptsInMillis the number of milliseconds to wait between attempts
	 * @param errorMessage the message to use if the callable never returns true
	 * @param retryCondition the callable determining if it should be retried or not
	 * @throws Exception if the callable does not return true after the maximum number of allowed attempts
	 */
	public static void retryUntil(int maxRetries,
			int waitBetweenAttemptsInMillis, String errorMessage,
			Callable<Boolean> retryCondition) throws Exception {
		int attemptCount = 0;
		boolean success = false;
		while (attemptCount < maxRetries) {
			try {
				success = retryCondition.call();
			} catch (Exception e) {
				success = false;
			}
			if (success) {
				break;
			}
			Thread.sleep(waitBetweenAttemptsInMillis);
			attemptCount++;
		}
		if(!success) {
			throw new Exception(errorMessage);
		}
	}
	
	/**
	 * Calls the given {@link Callable} until its return value is true.  
	 * 
	 * @param maxRetries the maximum number of times to call the callable before giving up
	 * @param waitBetweenAttemptsInMillis the number of milliseconds to wait between attempts
	 * @param errorMessage the message to use if the callable never returns true
	 * @param retryCondition the callable determining if it should be retried or not
	 * @throws Exception if the callable does not return true after the maximum number of allowed attempts,
	 *         with the last exception thrown by the callable as cause if there was one
	 */
	public static void retryUntil2(int maxRetries,
			int waitBetweenAttemptsInMillis, String errorMessage,
			Callable<Boolean> retryCondition) throws Exception {
		int attemptCount = 0;
		boolean success = false;
		Exception lastException = null;
		while (attemptCount < maxRetries) {
			try {
				success = retryCondition.call();
			} catch (Exception e) {
				lastException = e;
				success = false;
			}
			if (success) {
				break;
			}
			Thread.sleep(waitBetweenAttemptsInMillis);
			attemptCount++;
		}
		if (!success) {
			if(lastException != null) {
				throw new Exception(errorMessage,lastException);
			}else {
				throw new Exception(errorMessage);
			}
		}
	}

	/**
	 * Executes the given callable's call method asynchronously on a new thread.
	 * @param task the task to execute
	 */
	public static void executeNonBlocking(Callable<Void> task) {
		ExecutorService exec = Executors.newSingleThreadExecutor();
		try {
			exec.submit(task);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}finally {
			exec.shutdown();
		}
	}

	/**
	 * Runs the tasks in parallel, each on a thread of its own, and waits for them at most the given time;
	 * the tasks not done by then are cancelled.
	 * @return the futures of the tasks, in their order
	 */
	public static <T> List<Future<T>> execute(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit)
			throws InterruptedException {
		return execute(tasks, timeout, unit, true, tasks.size());
	}

	/**
	 * Executes the tasks on a thread each and waits until they are all done.
	 * @return the tasks' futures, in the order of the tasks
	 */
	public static <T> List<Future<T>> execute(Collection<? extends Callable<T>> tasks) throws InterruptedException {
		return execute(tasks, -1L, null, true, tasks.size());
	}

	/**
	 * Executes the tasks on a pool of threads.
	 * @param timeout how long to wait for the tasks, or a negative value to wait until they are done
	 * @param wait true to wait for the tasks, false to hand back their futures at once
	 * @param threads the number of threads of the pool
	 * @return the tasks' futures, in the order of the tasks; those not done within the timeout are cancelled
	 */
	public static <T> List<Future<T>> execute(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit,
			boolean wait, int threads) throws InterruptedException {
		ExecutorService exec = Executors.newFixedThreadPool(Math.max(1, threads));
		try {
			if (!wait) {
				List<Future<T>> futures = new ArrayList<Future<T>>();
				for (Callable<T> task : tasks)
					futures.add(exec.submit(task));
				return futures;
			}
			return timeout < 0 ? exec.invokeAll(tasks) : exec.invokeAll(tasks, timeout, unit);
		} finally {
			exec.shutdown();
		}
	}
}
