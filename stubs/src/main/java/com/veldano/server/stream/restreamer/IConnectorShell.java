package com.veldano.server.stream.restreamer;

import org.red5.server.api.IConnection;

/**
 * Stand-in for the host's (the VeldaNo media server's) restreamer connection.
 */
public interface IConnectorShell extends IConnection {
}
