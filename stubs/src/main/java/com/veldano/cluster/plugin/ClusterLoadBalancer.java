package com.veldano.cluster.plugin;

/**
 * Stand-in for the host's (the VeldaNo media server's) cluster balancer: it names the host that
 * a client goes to, and resets the node.
 */
public interface ClusterLoadBalancer {

	String getHost(String name);

	String getHost();

	void reset();
}
