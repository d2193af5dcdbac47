package com.veldano.cluster.streams;

/**
 * Stand-in for the host's (the VeldaNo media server's) stream provision, known by its guid.
 */
public class Provision {

	private final String guid;

	public Provision(String guid) {
		this.guid = guid;
	}

	public static String makeGuid(String context, String name) {
		return context + "/" + name;
	}

	public String getGuid() {
		return guid;
	}
}
