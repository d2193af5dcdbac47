package com.veldano.cluster.plugin.agent;

import com.veldano.cluster.ClusterAgent;

/**
 * Stand-in for the host's (the VeldaNo media server's) link between two cluster nodes: an edge
 * (child) by its public IP, or an origin (parent) through its proxy.
 */
public class ClusterConnection {

	private final String publicIp;

	private final RemoteClusterProxy proxy;

	private ClusterAgent agent;

	public ClusterConnection(String publicIp, RemoteClusterProxy proxy) {
		this.publicIp = publicIp;
		this.proxy = proxy;
	}

	public String getPublicIp() {
		return publicIp;
	}

	public RemoteClusterProxy getProxy() {
		return proxy;
	}

	public void setAgent(ClusterAgent agent) {
		this.agent = agent;
	}
}
