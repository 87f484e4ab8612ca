package main;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

// configuration
public class Config {
	
	private static boolean witnesses = false;
	private static boolean multithreadedDecision = true;
	private static boolean sorted = true;
	
	private static int N_THREADS = 3;
	private static ThreadPoolExecutor executor;
	
	// submit a task for execution (runs on a pool thread, or in the caller if all pool threads are busy)
	public static <A > Future< A > submitTask(Callable< A > task) {
		if (executor == null) {
			// Lazily built on first use and rebuilt after a shutdown. The SynchronousQueue holds
			// no tasks, so when all three threads are busy CallerRunsPolicy runs the task on the
			// submitting thread.
			executor = new ThreadPoolExecutor(N_THREADS, N_THREADS, 1, TimeUnit.SECONDS, new SynchronousQueue< Runnable >(true),
					new ThreadPoolExecutor.CallerRunsPolicy());
		}
		return executor.submit(task);
	}
	
	// stop threadpool if it's running
	public static void shutdown() {
		if (executor != null) {
			executor.shutdownNow();
			// Clearing the field lets the next submitTask create a fresh pool.
			executor = null;
		}
	}
	
	// stop threadpool if it's running and throw an InterruptedException
	public static void shutdownInterrupt() throws InterruptedException {
		if (executor != null) {
			executor.shutdownNow();
			executor = null;
		}
		// Always throws, even when no pool was running.
		throw new InterruptedException();
	}
	
	public static boolean allowsMultithreadedDecision() {
		return multithreadedDecision;
	}
	
	public static void deactivateMultithreadedDecision() {
		multithreadedDecision = false;
	}
	
	public static boolean needsWitnesses() {
		return witnesses;
	}
	
	public static void activateWitnesses() {
		witnesses = true;
	}

	public static void deactivateWitnesses() {
		witnesses = false;
	}

	public static boolean needsSortAttachment() {
		return sorted;
	}
	
	public static void activateSorts() {
		sorted = true;
	}

	public static void deactivateSorts() {
		sorted = false;
	}

}
