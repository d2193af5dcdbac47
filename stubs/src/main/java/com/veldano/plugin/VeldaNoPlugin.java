package com.veldano.plugin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.veldano.cluster.ClusterAgent;

import org.red5.server.plugin.Red5Plugin;
import org.springframework.context.support.FileSystemXmlApplicationContext;

/**
 * Stand-in for the host (the VeldaNo media server): the base of its plugins. Red5 starts and
 * stops a plugin, which hands on to the plugin's own start and stop with the host's context.
 */
public abstract class VeldaNoPlugin extends Red5Plugin {

	private static final ClusterAgent cluster = new ClusterAgent();

	public static ClusterAgent getCluster() {
		return cluster;
	}

	@Override
	public void doStart() throws Exception {
		doStartProPlugin((FileSystemXmlApplicationContext) context);
	}

	@Override
	public void doStop() throws Exception {
		doStopProPlugin();
	}

	public abstract void doStartProPlugin(FileSystemXmlApplicationContext context) throws Exception;

	public void doStopProPlugin() throws Exception {
	}

	public JsonElement handleWebRequest(String path, JsonObject obj) {
		return null;
	}
}
