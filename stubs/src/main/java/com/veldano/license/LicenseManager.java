package com.veldano.license;

import org.red5.server.api.plugin.IRed5Plugin;
import org.red5.server.plugin.PluginRegistry;

/**
 * Stand-in for the host's (the VeldaNo media server's) licence manager: it only looks plugins up
 * in Red5's plugin registry, and checks or grants no licence.
 */
public class LicenseManager {

	private static final LicenseManager instance = new LicenseManager();

	public static LicenseManager getInstance() {
		return instance;
	}

	public IRed5Plugin getPlugin(String name) {
		return PluginRegistry.getPlugin(name);
	}
}
