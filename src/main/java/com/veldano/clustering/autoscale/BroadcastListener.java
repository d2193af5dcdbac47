/*
 * Runs on its own thread to attach itself to a named broadcast in a Red5 scope, then asks its
 * Monitor to drop it when that broadcast's provider disconnects. Registration happens only in run,
 * so no pipe event reaches this listener before run finishes.
 */
package com.veldano.clustering.autoscale;

import org.red5.server.api.scope.IBroadcastScope;
import org.red5.server.api.scope.IScope;
import org.red5.server.api.scope.ScopeType;
import org.red5.server.api.stream.IBroadcastStream;
import org.red5.server.api.stream.IStreamListener;
import org.red5.server.api.stream.IStreamPacket;
import org.red5.server.messaging.IPipeConnectionListener;
import org.red5.server.messaging.PipeConnectionEvent;

public class BroadcastListener implements Runnable, IStreamListener, IPipeConnectionListener {
	private IScope scope;
	private String name;
	private Monitor monitor;
	
	public BroadcastListener(IScope scope, String name, Monitor monitor) {
		this.scope = scope;
		this.name = name;
		this.monitor = monitor;
	}
	
	
	@Override
	public void packetReceived(IBroadcastStream stream, IStreamPacket packet) {
		
	}
	@Override
	public void onPipeConnectionEvent(PipeConnectionEvent evt) {
		// Only a provider disconnect ends tracking; other pipe events are ignored.
		if (evt.getType() == PipeConnectionEvent.EventType.PROVIDER_DISCONNECT) {
			monitor.remove(this);
		}
	}


	@Override
	public void run() {
		// give the broadcast time to be registered in the scope
		try {
			// A fixed one-second wait, not a readiness check; if interrupted, the lookup still
			// runs at once.
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		IBroadcastScope broadcast = (IBroadcastScope) this.scope.getBasicScope(ScopeType.BROADCAST, this.name);
		if (broadcast == null) {
			return;
		}
		// Without a stream, provider and connection the listener stays unregistered and run
		// returns silently.
		if (broadcast.getClientBroadcastStream() == null || broadcast.getClientBroadcastStream().getProvider() == null || broadcast.getClientBroadcastStream().getConnection() == null) {
			return;
		}
		broadcast.getClientBroadcastStream().addStreamListener(this);
		broadcast.addPipeConnectionListener(this);
	}


	public IScope getScope() {
		return scope;
	}


	public void setScope(IScope scope) {
		this.scope = scope;
	}


	public String getName() {
		return name;
	}


	public void setName(String name) {
		this.name = name;
	}

	/**
	 * remove receives the same instance that was registered.
	 */
	public interface Monitor {
		public void update(BroadcastListener broadcastListener, String host);
		public void remove(BroadcastListener bl);
	}

}
