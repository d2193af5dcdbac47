package com.veldano.cluster;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Stand-in for the host's (the VeldaNo media server's) listener of cluster link events, which the
 * host tells of each link to an origin or from an edge.
 */
public interface LinkStateListener {

	Set<LinkStateListener> linkListeners = new CopyOnWriteArraySet<>();

	void originAck(String host);

	void originClose(String host);

	void edgeClose(String host);
}
