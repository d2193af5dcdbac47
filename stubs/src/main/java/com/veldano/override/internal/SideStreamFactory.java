package com.veldano.override.internal;

import com.veldano.override.ISideStream;
import com.veldano.override.ProStream;

import org.red5.server.api.scope.IScope;

/**
 * Stand-in for the host's (the VeldaNo media server's) factory that each new published stream is
 * handed to.
 */
public interface SideStreamFactory {

	ISideStream create(IScope scope, String streamName, ProStream stream) throws Exception;
}
