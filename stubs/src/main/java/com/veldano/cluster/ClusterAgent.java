package com.veldano.cluster;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the host's (the VeldaNo media server's) cluster agent: holds this node's cluster
 * configuration, id and handlers.
 */
public class ClusterAgent {

	private ClusterConfiguration configuration;

	private final String localId = UUID.randomUUID().toString();

	private final Map<String, Object> handlers = new ConcurrentHashMap<>();

	public ClusterConfiguration getConfiguration() {
		return configuration;
	}

	public void setConfiguration(ClusterConfiguration configuration) {
		this.configuration = configuration;
	}

	public String getLocalId() {
		return localId;
	}

	public void setHandler(String name, Object handler) {
		handlers.put(name, handler);
	}
}
