package com.veldano.cluster.streams;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the host's (the VeldaNo media server's) index of stream provisions; the host here
 * provisions no stream, so it resolves none.
 */
public class ProvisionIndex {

	public static final List<ProvisionIndex> providers = new CopyOnWriteArrayList<>();

	public Provision resolveProvision(String context, String name) {
		return null;
	}
}
