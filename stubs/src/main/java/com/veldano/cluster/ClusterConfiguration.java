/*
 * Keeps a node's settings as plain fields with getters and setters, plus four node-type names; the
 * only derived value is the password's SHA-256 hex digest.
 */
package com.veldano.cluster;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Stand-in for the host's (the VeldaNo media server's) cluster configuration, the bean
 * "clusterConfig" of conf/cluster.xml.
 */
public class ClusterConfiguration {

	public static final String TYPE_EDGE = "edge";
	public static final String TYPE_ORIGIN = "origin";
	public static final String TYPE_RELAY = "relay";
	public static final String TYPE_AUTO = "auto";

	private String publicIp;
	private int publicPort;
	private String password;
	private boolean privateInstance;
	private String region;
	private int retryDuration;
	private String nodeType;
	private List<String> origins = new ArrayList<>();

	public String getDigestPassword() {
		return DigestUtils.sha256Hex(password);
	}

	public String getPublicIp() {
		return publicIp;
	}

	public void setPublicIp(String publicIp) {
		this.publicIp = publicIp;
	}

	public int getPublicPort() {
		return publicPort;
	}

	public void setPublicPort(int publicPort) {
		this.publicPort = publicPort;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public boolean isPrivateInstance() {
		return privateInstance;
	}

	public void setPrivateInstance(boolean privateInstance) {
		this.privateInstance = privateInstance;
	}

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public int getRetryDuration() {
		return retryDuration;
	}

	public void setRetryDuration(int retryDuration) {
		this.retryDuration = retryDuration;
	}

	public String getNodeType() {
		return nodeType;
	}

	public void setNodeType(String nodeType) {
		this.nodeType = nodeType;
	}

	public List<String> getOrigins() {
		return origins;
	}

	public void setOrigins(List<String> origins) {
		this.origins = origins;
	}
}
