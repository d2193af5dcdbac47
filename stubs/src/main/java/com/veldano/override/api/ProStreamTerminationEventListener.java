package com.veldano.override.api;

import com.veldano.override.IProStream;

/**
 * Stand-in for the host's (the VeldaNo media server's) listener of a published stream's end.
 */
public interface ProStreamTerminationEventListener {

	void streamStopped(IProStream stream);
}
