package standin;

import com.veldano.cluster.ClusterConfiguration;
import com.veldano.clustering.autoscale.AutoScale;
import com.veldano.plugin.VeldaNoPlugin;

import java.io.File;

import org.red5.server.ClientRegistry;
import org.red5.server.Context;
import org.red5.server.CoreHandler;
import org.red5.server.Server;
import org.red5.server.adapter.MultiThreadedApplicationAdapter;
import org.red5.server.api.scope.ScopeType;
import org.red5.server.plugin.PluginRegistry;
import org.red5.server.scope.GlobalScope;
import org.red5.server.scope.Scope;
import org.springframework.context.support.FileSystemXmlApplicationContext;

/**
 * Stand-in for the host, the VeldaNo media server: builds its context, a global scope "default"
 * with an application "live" and the cluster configuration, then loads the plugin as Red5 does.
 */
public class Host {

	public static void main(String[] args) throws Exception {
		load(boot());
		Thread.currentThread().join();
	}

	/**
	 * Builds AutoScale itself, where Red5's plugin launcher finds each plugin class named in a
	 * jar's manifest under its plugins folder; the context, server, registering and start then
	 * follow as there.
	 */
	public static AutoScale load(FileSystemXmlApplicationContext context) throws Exception {
		AutoScale plugin = new AutoScale();
		plugin.setApplicationContext(context);
		plugin.setServer((Server) context.getBean("server"));
		PluginRegistry.register(plugin);
		plugin.doStart();
		return plugin;
	}

	public static FileSystemXmlApplicationContext boot() {
		System.setProperty("red5.root", new File("").getAbsolutePath());
		FileSystemXmlApplicationContext context = new FileSystemXmlApplicationContext("stubs/host.xml");
		Server server = (Server) context.getBean("server");
		GlobalScope global = new GlobalScope();
		global.setServer(server);
		global.setName("default");
		Context scopes = new Context();
		scopes.setClientRegistry(new ClientRegistry());
		global.setContext(scopes);
		global.setHandler(new CoreHandler());
		global.register();
		Scope app = new Scope.Builder(global, ScopeType.APPLICATION, "live", false).build();
		app.setHandler(new MultiThreadedApplicationAdapter());
		global.addChildScope(app);
		FileSystemXmlApplicationContext cluster = new FileSystemXmlApplicationContext("conf/cluster.xml");
		VeldaNoPlugin.getCluster().setConfiguration((ClusterConfiguration) cluster.getBean("clusterConfig"));
		cluster.close();
		return context;
	}
}
