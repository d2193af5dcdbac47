/*
 * Mutable settings bean holding the CloudWatch host, an on/off flag that defaults to off, and the
 * reporting interval, with plain getters and setters.
 */
package com.veldano.clustering.autoscale;

public class Configuration {

	private String cloudWatchHost;
	private boolean active = false; //if the plugin is active or not
	/**
	 * Value is in milliseconds; the default 20000 is 20 seconds.
	 */
	private int reportingSpeed = 20000; //ms

	public String getCloudWatchHost() {
		return cloudWatchHost;
	}

	public void setCloudWatchHost(String cloudWatchHost) {
		this.cloudWatchHost = cloudWatchHost;
	}
	
	public boolean isActive() {
		return active;
	}
	
	public void setActive(boolean active) {
		this.active = active;
	}

	public int getReportingSpeed() {
		return reportingSpeed;
	}

	public void setReportingSpeed(int reportingSpeed) {
		this.reportingSpeed = reportingSpeed;
	}

}
