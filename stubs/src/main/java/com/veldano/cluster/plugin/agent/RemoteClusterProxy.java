/*
 * run() writes one debug line from init()'s local id and the public address set earlier, so init
 * and the setters must be called first to fill that line.
 */
package com.veldano.cluster.plugin.agent;

import java.util.concurrent.ScheduledFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the host's (the VeldaNo media server's) proxy of a remote origin: it holds the
 * link's settings and logs each run and ping; it makes no connection to the origin.
 */
public class RemoteClusterProxy implements Runnable {

	private static final Logger log = LoggerFactory.getLogger(RemoteClusterProxy.class);

	private final String host;
	private final int port;
	private final String path;
	private String password;
	private String publicIp;
	private int publicPort;
	private boolean privateInstance;
	private String nodeType;
	private String localId;
	private ScheduledFuture<?> baseFuture;
	private ScheduledFuture<?> pingFuture;

	public RemoteClusterProxy(String host, int port, String path) {
		this.host = host;
		this.port = port;
		this.path = path;
	}

	public void run() {
		log.debug("Link {} to {}:{}/{} as {}:{}", localId, host, port, path, publicIp, publicPort);
	}

	public Runnable doPing() {
		return () -> log.trace("Ping {}", host);
	}

	public void init(String localId) {
		this.localId = localId;
	}

	public String getHost() {
		return host;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setPublicIp(String publicIp) {
		this.publicIp = publicIp;
	}

	public void setPublicPort(int publicPort) {
		this.publicPort = publicPort;
	}

	public void setPrivateInsance(boolean privateInstance) {
		this.privateInstance = privateInstance;
	}

	public void setNodeType(String nodeType) {
		this.nodeType = nodeType;
	}

	public void setBaseFuture(ScheduledFuture<?> baseFuture) {
		this.baseFuture = baseFuture;
	}

	public void setPingFuture(ScheduledFuture<?> pingFuture) {
		this.pingFuture = pingFuture;
	}
}
