package com.veldano.cluster.streams;

/**
 * Stand-in for the host's (the VeldaNo media server's) multi-bitrate resolver, its bean
 * "veldaNo.multibitrateResolver".
 */
public class ProfileLevelResolver {
}
