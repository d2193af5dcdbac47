package com.veldano.server.stream;

import org.red5.server.net.rtmp.RTMPConnManager;

/**
 * Stand-in for the host's (the VeldaNo media server's) connection manager: hands on to Red5's.
 */
public class VeldaNoConnManager {

	public static int getConnectionCount() {
		return RTMPConnManager.getInstance().getAllConnections().size();
	}
}
