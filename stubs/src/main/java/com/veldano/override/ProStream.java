/*
 * start() hands the stream to every registered side-stream factory, and stop() calls each
 * termination listener added to this instance; all streams share the factories, while each stream
 * has its own listeners.
 */
package com.veldano.override;

import com.veldano.override.api.ProStreamTerminationEventListener;
import com.veldano.override.internal.SideStreamFactory;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.red5.server.api.IConnection;
import org.red5.server.api.scope.IScope;

/**
 * Stand-in for the host's (the VeldaNo media server's) published stream: the host calls start()
 * when a publisher's stream is created and stop() when it ends.
 */
public class ProStream implements IProStream {

	private static final List<SideStreamFactory> factories = new CopyOnWriteArrayList<>();

	private final List<ProStreamTerminationEventListener> listeners = new CopyOnWriteArrayList<>();

	private final IScope scope;

	private final IConnection connection;

	private final String publishedName;

	public ProStream(IScope scope, IConnection connection, String publishedName) {
		this.scope = scope;
		this.connection = connection;
		this.publishedName = publishedName;
	}

	public static void addSideStreamFactory(SideStreamFactory factory) {
		factories.add(factory);
	}

	public void start() throws Exception {
		for (SideStreamFactory factory : factories) {
			factory.create(scope, publishedName, this);
		}
	}

	public void stop() {
		for (ProStreamTerminationEventListener listener : listeners) {
			listener.streamStopped(this);
		}
	}

	public void addTerminationEventListener(ProStreamTerminationEventListener listener) {
		listeners.add(listener);
	}

	public IScope getScope() {
		return scope;
	}

	public IConnection getConnection() {
		return connection;
	}

	public String getPublishedName() {
		return publishedName;
	}
}
