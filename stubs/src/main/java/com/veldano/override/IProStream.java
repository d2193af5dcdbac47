package com.veldano.override;

import org.red5.server.api.IConnection;
import org.red5.server.api.scope.IScope;

/**
 * Stand-in for the host's (the VeldaNo media server's) published stream.
 */
public interface IProStream {

	IScope getScope();

	IConnection getConnection();

	String getPublishedName();
}
