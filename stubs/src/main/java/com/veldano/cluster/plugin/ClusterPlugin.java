package com.veldano.cluster.plugin;

import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the host's (the VeldaNo media server's) cluster plugin: runs the cluster's tasks
 * on its executor.
 */
public class ClusterPlugin {

	private static final ScheduledExecutorService executor = Executors.newScheduledThreadPool(8);

	public static Future<?> submit(Runnable task) {
		return executor.submit(task);
	}

	/**
	 * Runs the task after delay seconds, then every period seconds.
	 */
	public static ScheduledFuture<?> schedule(Runnable task, long delay, long period) {
		return executor.scheduleAtFixedRate(task, delay, period, TimeUnit.SECONDS);
	}
}
