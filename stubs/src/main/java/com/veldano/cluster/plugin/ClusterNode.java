package com.veldano.cluster.plugin;

import com.veldano.cluster.plugin.agent.ClusterConnection;
import com.veldano.cluster.plugin.agent.RemoteClusterProxy;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the host's (the VeldaNo media server's) cluster node: its links to parents
 * (origins) and from children (edges), its balancer, and whether it takes connections.
 */
public class ClusterNode {

	private static final Logger log = LoggerFactory.getLogger(ClusterNode.class);

	private static final List<ClusterConnection> parents = new CopyOnWriteArrayList<>();

	private static final List<ClusterConnection> children = new CopyOnWriteArrayList<>();

	static ClusterLoadBalancer balancer;

	public static List<ClusterConnection> getParents() {
		return parents;
	}

	public static List<ClusterConnection> getChildren() {
		return children;
	}

	public static void setBalancer(ClusterLoadBalancer balancer) {
		ClusterNode.balancer = balancer;
	}

	/**
	 * Adds a link to a parent; null when this node links to that host already.
	 */
	public static synchronized ClusterConnection createParent(String host, int port, String path) {
		for (ClusterConnection parent : parents) {
			if (parent.getProxy().getHost().equals(host)) {
				return null;
			}
		}
		ClusterConnection conn = new ClusterConnection(host, new RemoteClusterProxy(host, port, path));
		parents.add(conn);
		return conn;
	}

	public static void activateThis() {
		log.info("Node takes connections");
	}

	public static void deactivateThis() {
		log.info("Node takes no connections");
	}
}
