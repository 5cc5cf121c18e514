/*
 * Stand-in for MATLAB's Java API, for building and trying this library
 * without MATLAB: it is not MATLAB. Its one "MATLAB thread" runs, in turn,
 * what is queued for it.
 */
package com.mathworks.jmi;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class Matlab {
	static Thread sMatlabThread;

	private static final ExecutorService sQueue = Executors.newSingleThreadExecutor(new ThreadFactory() {
		public Thread newThread(Runnable pRunnable) {
			sMatlabThread = new Thread(pRunnable, "MATLAB");
			sMatlabThread.setDaemon(true);
			return sMatlabThread;
		}
	});

	// runs pRunnable on the MATLAB thread once it is idle
	public static void whenMatlabIdle(Runnable pRunnable) {
		sQueue.execute(pRunnable);
	}
}
