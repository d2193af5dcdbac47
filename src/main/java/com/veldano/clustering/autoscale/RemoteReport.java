/*
 * Plain data holder for a node report: region, host, totals, iteration count and named metrics.
 */
package com.veldano.clustering.autoscale;

import java.util.Map;

public class RemoteReport {
	public String region;
	public String host;
	public int total;
	public int maxCount;
	public long iterations;
	Map<String, Number> metrics;
}
