package com.veldano.override;

/**
 * Stand-in for the host's (the VeldaNo media server's) stream made beside a published one.
 */
public interface ISideStream {
}
