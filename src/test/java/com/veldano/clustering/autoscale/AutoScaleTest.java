/*
 * Starts the autoscale plugin once for the whole class on a booted host, with a local HTTP
 * receiver that collects everything the plugin posts. Each test then calls plugin methods or fires
 * host events, and reads either the posted JSON or the plugin's reports. The plugin, its cluster
 * configuration, the parent and child link lists and the receiver's queue are shared static state,
 * so clean() resets them before every test. post() reads posts and skips bodies of other actions,
 * and await() polls for work that finishes off the test thread. Conn makes itself the thread's
 * current connection when built, which is how the plugin's permission callbacks learn which client
 * called.
 */
package com.veldano.clustering.autoscale;

import static org.junit.Assert.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;
import com.veldano.cluster.ClusterConfiguration;
import com.veldano.cluster.LinkStateListener;
import com.veldano.cluster.plugin.ClusterNode;
import com.veldano.cluster.plugin.agent.ClusterConnection;
import com.veldano.cluster.streams.Provision;
import com.veldano.cluster.streams.ProvisionIndex;
import com.veldano.override.ProStream;
import com.veldano.server.stream.restreamer.IConnectorShell;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.red5.server.BaseConnection;
import org.red5.server.Client;
import org.red5.server.Server;
import org.red5.server.adapter.MultiThreadedApplicationAdapter;
import org.red5.server.api.Red5;
import org.red5.server.api.scope.IScope;
import org.red5.server.api.scope.ScopeType;
import org.red5.server.messaging.IProvider;
import org.red5.server.net.rtmp.RTMPMinaConnection;
import org.red5.server.scope.BroadcastScope;
import org.red5.server.scope.Scope;
import org.red5.server.stream.ClientBroadcastStream;
import org.slf4j.LoggerFactory;
import org.springframework.context.support.FileSystemXmlApplicationContext;

import standin.Host;
import standin.StreamManager;

/**
 * What the plugin does, with the plugin started once as the host example starts it
 * and the stream-manager stand-in on a port of the test's own.
 */
public class AutoScaleTest {

	/**
	 * Receives the plugin's posts; its received queue holds each posted body as a JsonObject, in
	 * arrival order.
	 */
	static StreamManager manager;
	/**
	 * Built in start() before the conf files are written, so that root() can put this address into
	 * autoscale.xml.
	 */
	static String url;
	static Server server;
	/**
	 * The "live" scope under the default global scope, passed as the scope in every publish and
	 * playback permission call.
	 */
	static IScope live;
	static AutoScale plugin;
	/**
	 * Posts made while the plugin started are kept here because clean() empties the queue before
	 * each test; startRegistersAndActivates reads the first.
	 */
	static List<JsonObject> startPosts = new ArrayList<>();

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 makes the OS pick a free port; the socket closes at once so the receiver can bind
		// that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			url = "http://127.0.0.1:" + socket.getLocalPort() + StreamManager.PATH;
		}
		manager = StreamManager.start(Integer.parseInt(url.split("[:/]")[4]));
		FileSystemXmlApplicationContext context = Host.boot();
		server = (Server) context.getBean("server");
		live = server.getGlobal("default").getScope("live");
		// Must run after the host boots and before the plugin loads, because starting the plugin
		// reads the config under red5.root; startRegistersAndActivates turns it off the same way.
		root(true);
		plugin = Host.load(context);
		// drainTo takes the posts already queued without waiting.
		manager.received.drainTo(startPosts);
	}

	/** Points red5.root at a folder with the shipped conf files, the stream manager at this test's. */
	static void root(boolean active) throws Exception {
		// Each call uses a fresh temp folder, so root() can run again without Files.copy failing
		// on an existing cluster.xml.
		Path conf = Files.createDirectories(Files.createTempDirectory("red5").resolve("conf"));
		String xml = new String(Files.readAllBytes(new File("conf/autoscale.xml").toPath()));
		// The receiver URL replaces any quoted http URL that ends in PATH. Every "true" value in
		// the file, not only the active flag, is replaced with the flag given.
		xml = xml.replaceAll("http://[^\"]*" + StreamManager.PATH, url).replace("\"true\"", "\"" + active + "\"");
		Files.write(conf.resolve("autoscale.xml"), xml.getBytes());
		Files.copy(new File("conf/cluster.xml").toPath(), conf.resolve("cluster.xml"));
		System.setProperty("red5.root", conf.getParent().toString());
	}

	@Before
	public void clean() {
		// Tests change the role, the config and the active flag, and all of these live on the one
		// plugin or in static fields. Each test therefore starts from an active Configuration
		// aimed at the receiver.
		plugin.resetNode();
		plugin.active.set(true);
		AutoScale.config = new Configuration();
		AutoScale.config.setActive(true);
		AutoScale.config.setCloudWatchHost(url);
		// The link lists are static, so links left by one test would change the node type that
		// another test derives from them.
		ClusterNode.getParents().clear();
		ClusterNode.getChildren().clear();
		// Drops posts left by earlier tests, so that post() sees only this test's posts.
		manager.received.clear();
	}

	/**
	 * Fetched on every call, so a test always sees the configuration the cluster agent holds at
	 * that moment.
	 */
	static ClusterConfiguration cc() {
		return AutoScale.getCluster().getConfiguration();
	}

	/** The next post of the stream manager with that action, or null within 3 s. */
	static JsonObject post(String action) throws InterruptedException {
		// Each poll waits up to 3 s for one more body, so the total wait can grow while bodies of
		// other actions keep arriving. Skipped bodies are gone from the queue.
		for (JsonObject body; (body = manager.received.poll(3, TimeUnit.SECONDS)) != null;) {
			if (body.get("action").getAsString().equals(action)) {
				return body;
			}
		}
		return null;
	}

	/** Waits up to 3 s for what the host does on its scheduler. */
	static void await(BooleanSupplier done) throws InterruptedException {
		// 30 checks 100 ms apart give about 3 s; the final assert checks once more, so a condition
		// met during the last sleep still passes.
		for (int i = 0; i < 30 && !done.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(done.getAsBoolean());
	}

	/** A connection of a client, as the host sets it for the plugin's calls. */
	static class Conn extends BaseConnection {
		Conn() {
			this("127.0.0.1", new HashMap<>());
		}

		Conn(String address, Map<String, Object> params) {
			// Each Conn gets a random session id; the type, host, port 1935 and path /live are the
			// same for all.
			super("persistent", "localhost", address, 1935, "/live", UUID.randomUUID().toString(), params);
			// The most recently built Conn is the one the plugin sees as the caller. Tests
			// therefore build a Conn right before each permission call or event meant to come from
			// it.
			Red5.setConnectionLocal(this);
		}
		/**
		 * The traffic counters and ping calls give fixed values or do nothing; no test reads them.
		 */
		public long getReadBytes() { return 0; }
		public long getWrittenBytes() { return 0; }
		public String getProtocol() { return "rtmp"; }
		public Encoding getEncoding() { return Encoding.AMF0; }
		public void ping() { }
		public int getLastPingTime() { return 0; }
		public void setBandwidth(int mbits) { }
	}

	/**
	 * Tests expect the plugin to leave such connections out of the client count and to count a
	 * stream they publish among publishers.
	 */
	static class Shell extends Conn implements IConnectorShell {
	}

	@Test
	public void startRegistersAndActivates() throws Exception {
		// The first post of the start must be the role request.
		assertEquals("role", startPosts.get(0).get("action").getAsString());
		assertTrue(LinkStateListener.linkListeners.contains(plugin));
		MultiThreadedApplicationAdapter app = (MultiThreadedApplicationAdapter) live.getHandler();
		assertTrue(app.getStreamPublishSecurity().contains(plugin));
		assertTrue(app.getStreamPlaybackSecurity().contains(plugin));
		// The single start registers exactly one connection listener and one scope listener; the
		// inactive start below must leave the count at one.
		assertEquals(1, server.connectionListeners.size());
		assertEquals(1, server.scopeListeners.size());
		// not active: nothing is registered, nothing is posted
		root(false);
		// A second instance is started directly with the config switched off; the later root(true)
		// restores the file for the other tests.
		AutoScale inactive = new AutoScale();
		inactive.setServer(server);
		inactive.doStartProPlugin(null);
		assertFalse(LinkStateListener.linkListeners.contains(inactive));
		assertEquals(1, server.connectionListeners.size());
		assertNull(post("role"));
		root(true);
	}

	@Test
	public void activateClusterAppliesTheRoleAndLinksToOrigins() throws Exception {
		// the stream manager made 127.0.0.1 its origin at start: another host is an edge of it
		cc().setPublicIp("127.0.0.2");
		plugin.activateCluster();
		assertEquals("127.0.0.2", post("role").get("host").getAsString());
		assertEquals(ClusterConfiguration.TYPE_EDGE, cc().getNodeType());
		assertEquals("omni", cc().getRegion());
		assertEquals(Collections.singletonList("127.0.0.1"), cc().getOrigins());
		assertEquals("127.0.0.1", ClusterNode.getParents().get(0).getProxy().getHost());
		assertTrue(plugin.active.get());
	}

	@Test(timeout = 30000)
	public void noRoleRetriesAfterTenSeconds() throws Exception {
		// A one-off server on a free loopback port that answers every path.
		HttpServer refusing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		List<String> asked = Collections.synchronizedList(new ArrayList<>());
		refusing.createContext("/", exchange -> {
			asked.add("role");
			// 401 at first, a role on the retry
			byte[] body = (asked.size() == 1 ? "{\"status\":401}" : "{\"host\":\"127.0.0.1\",\"origins\":[]}").getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		refusing.start();
		AutoScale.config.setCloudWatchHost("http://127.0.0.1:" + refusing.getAddress().getPort() + "/");
		plugin.activateCluster();
		// activateCluster returns before the retry with role still null. The loop then waits for
		// the retry, bounded by the 30 s test timeout.
		assertNull(plugin.role);
		while (plugin.role == null) {
			Thread.sleep(100);
		}
		// Exactly two requests: the refused one and the retry that set the role.
		assertEquals(2, asked.size());
		refusing.stop(0);
	}

	@Test
	public void reportTaskPostsState() throws Exception {
		// Shortens the reporting interval so that a state post arrives within post()'s wait.
		AutoScale.config.setReportingSpeed(50);
		// makeGuid gives "/live/mp4:report", but the stats are expected under "/live/report", so
		// the report drops the mp4: prefix.
		plugin.streamCounts.put(Provision.makeGuid("/live", "mp4:report"), 2);
		// A child link makes the derived type origin and fills the edges entry with 127.0.0.5.
		ClusterNode.getChildren().add(new ClusterConnection("127.0.0.5", null));
		plugin.activateCluster();
		JsonObject state = post("state");
		assertEquals(ClusterConfiguration.TYPE_ORIGIN, state.get("type").getAsString());
		assertEquals(2, state.getAsJsonObject("stats").get("/live/report").getAsInt());
		assertEquals("127.0.0.5", state.getAsJsonArray("edges").get(0).getAsJsonObject().get("host").getAsString());
		assertEquals(2, state.get("currentConnections").getAsInt());
		assertTrue(state.getAsJsonObject("perf").get("processors").getAsInt() > 0);
		for (String key : new String[] { "origins", "restreamerCount", "publisherCount", "clientCount", "host" }) {
			assertTrue(key, state.has(key));
		}
		// The plugin outlives this test, so the test removes its entry here.
		plugin.streamCounts.clear();
	}

	@Test
	public void typeIsDerivedFromTheLinks() {
		// A type that is already set (auto after clean()) is reported as it is.
		assertEquals(ClusterConfiguration.TYPE_AUTO, plugin.makeJsonReport().get("type").getAsString());
		// Clearing the type makes the next report derive it from the links: a child only gives
		// origin, a parent plus a child gives relay, a parent only gives edge.
		cc().setNodeType(null);
		ClusterNode.getChildren().add(new ClusterConnection("127.0.0.5", null));
		assertEquals(ClusterConfiguration.TYPE_ORIGIN, plugin.makeJsonReport().get("type").getAsString());
		cc().setNodeType(null);
		ClusterNode.createParent("127.0.0.1", 1935, "");
		assertEquals(ClusterConfiguration.TYPE_RELAY, plugin.makeJsonReport().get("type").getAsString());
		cc().setNodeType(null);
		ClusterNode.getChildren().clear();
		assertEquals(ClusterConfiguration.TYPE_EDGE, plugin.makeJsonReport().get("type").getAsString());
		// a set type stays
		assertEquals(ClusterConfiguration.TYPE_EDGE, plugin.makeJsonReport().get("type").getAsString());
	}

	@Test
	public void subscribersAreCountedUpAndDown() throws Exception {
		String guid = Provision.makeGuid("/live", "count");
		Conn subscriber = new Conn();
		// Only this call is counted; the next two come from connections marked as a restreamer and
		// as a checker, so the count stays at 1.
		assertTrue(plugin.isPlaybackAllowed(live, "count", 0, -1, false));
		new Conn().setAttribute("cluster-restreamer-name", "count");
		plugin.isPlaybackAllowed(live, "count", 0, -1, false);
		new Conn().setAttribute("streammanager-checker", true);
		plugin.isPlaybackAllowed(live, "count", 0, -1, false);
		assertEquals(1, plugin.makeReport().get(guid).intValue());
		// The disconnect reaches the plugin off this thread, so the count is polled until it drops
		// to 0.
		server.notifyDisconnected(subscriber);
		await(() -> plugin.makeReport().get(guid).intValue() == 0);
	}

	@Test
	public void subscriberCountNeverBelowZero() throws Exception {
		String guid = Provision.makeGuid("/live", "zero");
		Conn subscriber = new Conn();
		plugin.isPlaybackAllowed(live, "zero", 0, -1, false);
		// The count is forced to 0 first. ConnectionTracker is then called directly, so the
		// decrement happens before the assert and must stop at 0, not reach -1.
		plugin.streamCounts.put(guid, 0);
		new ConnectionTracker(plugin).notifyDisconnected(subscriber);
		assertEquals(0, plugin.makeReport().get(guid).intValue());
	}

	@Test
	public void publishIsCountedAndPosted() throws Exception {
		Conn publisher = new Conn();
		// Besides allowing the publish, the call tags the current connection with its scope path
		// under autoscale-publish.
		assertTrue(plugin.isPublishAllowed(live, "mp4:pub", "live"));
		assertEquals("/live", publisher.getAttribute("autoscale-publish"));
		int publishers = plugin.makeJsonReport().get("publisherCount").getAsInt();
		// start() hands the stream to the side-stream factories, through which the plugin posts
		// the publish. The posted context has no slash and the name has no mp4: prefix.
		new ProStream(live, publisher, "mp4:pub").start();
		JsonObject publish = post("publish");
		assertEquals("live", publish.get("context").getAsString());
		assertEquals("pub", publish.get("name").getAsString());
		// A newly published stream has a count of 0.
		assertEquals(0, plugin.makeReport().get(Provision.makeGuid("/live", "mp4:pub")).intValue());
		new ProStream(live, new Shell(), "restream").start();
		// After both streams start, publisherCount has risen by exactly one from the value read
		// above.
		assertEquals(publishers + 1, plugin.makeJsonReport().get("publisherCount").getAsInt());
		AutoScale.notifyCloudWatchPublishUpdate("live", "pub", "hd");
		assertEquals("hd", post("publishupdate").get("description").getAsString());
	}

	@Test
	public void onlyAnOriginPostsPublish() throws Exception {
		// A parent link means this node is not an origin, so none of the three notifications may
		// post.
		ClusterNode.createParent("127.0.0.1", 1935, "");
		AutoScale.notifyCloudWatchPublish("live", "edge");
		AutoScale.notifyCloudWatchPublishUpdate("live", "edge", "hd");
		AutoScale.notifyCloudWatchUnpublish("live", "edge");
		assertTrue(manager.received.isEmpty());
	}

	@Test
	public void unpublishRemovesCountsAndPosts() throws Exception {
		// Resolves every stream to the guid "provisioned", so the unpublish must also drop the
		// count stored under that guid.
		ProvisionIndex index = new ProvisionIndex() {
			public Provision resolveProvision(String context, String name) {
				return new Provision("provisioned");
			}
		};
		ProvisionIndex.providers.add(index);
		ProStream stream = new ProStream(live, new Conn(), "mp4:gone");
		stream.start();
		plugin.streamCounts.put("provisioned", 3);
		stream.stop();
		// Removed before the checks so that later tests resolve no provision.
		ProvisionIndex.providers.remove(index);
		JsonObject unpublish = post("unpublish");
		assertEquals("live", unpublish.get("context").getAsString());
		assertEquals("gone", unpublish.get("name").getAsString());
		assertFalse(plugin.makeReport().containsKey(Provision.makeGuid("/live", "mp4:gone")));
		assertFalse(plugin.makeReport().containsKey("provisioned"));
	}

	@Test
	public void edgeThatLeavesIsDropped() throws Exception {
		Map<String, Object> params = new HashMap<>();
		params.put("clusterPass", "changeme");
		params.put("publicIp", "127.0.0.7");
		// A disconnect whose params carry a cluster password and a public IP counts as an edge
		// leaving, and is posted as dropped with that IP.
		server.notifyDisconnected(new Conn("127.0.0.7", params));
		assertEquals("127.0.0.7", post("dropped").get("edge").getAsString());
		// The explicit removal must return a JSON object and post remove.
		assertTrue(plugin.notifycloudWatchRemoveEdge("127.0.0.7").isJsonObject());
		assertEquals("127.0.0.7", post("remove").get("edge").getAsString());
	}

	@Test
	public void linkEventsArePosted() throws Exception {
		// Every registered listener gets the events, the plugin among them. ack maps to
		// origin.ack, and the two closes map to origin.lost and edge.lost.
		for (LinkStateListener listener : LinkStateListener.linkListeners) {
			listener.originAck("127.0.0.1");
			listener.originClose("127.0.0.1");
			listener.edgeClose("127.0.0.8");
		}
		assertEquals("127.0.0.1", post("origin.ack").get("origin").getAsString());
		assertEquals("127.0.0.1", post("origin.lost").get("origin").getAsString());
		assertEquals("127.0.0.8", post("edge.lost").get("edge").getAsString());
	}

	@Test
	public void webRequestsSetAndGetTheRole() {
		JsonObject role = JsonParser.parseString("{\"action\":\"setRole\",\"host\":\"127.0.0.9\",\"type\":\"edge\",\"origins\":[{\"host\":\"127.0.0.1\"}]}").getAsJsonObject();
		// setRole sets the public IP and links to each listed origin; the expected answer is an
		// empty JSON object.
		assertEquals(new JsonObject(), plugin.handleWebRequest(StreamManager.PATH, role));
		assertEquals("127.0.0.9", cc().getPublicIp());
		assertEquals("127.0.0.1", ClusterNode.getParents().get(0).getProxy().getHost());
		// getRole reports status 200 and the type that setRole just applied.
		JsonObject state = plugin.handleWebRequest(StreamManager.PATH, JsonParser.parseString("{\"action\":\"getRole\"}").getAsJsonObject()).getAsJsonObject();
		assertEquals(200, state.get("status").getAsInt());
		assertEquals("edge", state.get("type").getAsString());
	}

	@Test
	public void webRequestsOnlyForTheStreamManagersPath() {
		JsonObject getRole = JsonParser.parseString("{\"action\":\"getRole\"}").getAsJsonObject();
		// null means not handled: the request is on another path or has an unknown action.
		assertNull(plugin.handleWebRequest("/other", getRole));
		assertNull(plugin.handleWebRequest(StreamManager.PATH, JsonParser.parseString("{\"action\":\"other\"}").getAsJsonObject()));
	}

	@Test(timeout = 30000)
	public void resetReloadsTheClusterConfigAndActivatesAgain() throws Exception {
		plugin.activateCluster();
		manager.received.clear();
		cc().setPublicIp("127.0.0.9");
		// After reset the role goes back to null. The plugin then posts a new role request with
		// the public IP from conf/cluster.xml and gets a role again.
		plugin.reset();
		await(() -> plugin.role == null);
		JsonObject role;
		// The loop body is empty because each post() already waits up to 3 s; the test timeout
		// bounds the total.
		while ((role = post("role")) == null) {
		}
		// the public IP of conf/cluster.xml again
		assertEquals("127.0.0.1", role.get("host").getAsString());
		while (plugin.role == null) {
			Thread.sleep(100);
		}
	}

	@Test
	public void activateNodeOnChangeOnly() {
		cc().getOrigins().add("127.0.0.3");
		// Activating while already active changes nothing, so the added origin gets no link; only
		// a change from inactive to active links to the configured origins.
		plugin.activateNode(true);
		assertTrue(ClusterNode.getParents().isEmpty());
		plugin.activateNode(false);
		assertFalse(plugin.active.get());
		plugin.activateNode(true);
		assertTrue(plugin.active.get());
		assertEquals("127.0.0.3", ClusterNode.getParents().get(0).getProxy().getHost());
	}

	@Test
	public void newApplicationGetsThePluginAsSecurity() throws Exception {
		Scope vod = new Scope.Builder(live.getParent(), ScopeType.APPLICATION, "vod", false).build();
		MultiThreadedApplicationAdapter app = new MultiThreadedApplicationAdapter();
		vod.setHandler(app);
		// An application scope created after start must get the plugin as both publish and
		// playback security.
		server.notifyScopeCreated(vod);
		await(() -> app.getStreamPublishSecurity().contains(plugin));
		assertTrue(app.getStreamPlaybackSecurity().contains(plugin));
	}

	@Test
	public void getHostAnswersNone() {
		// The answer is NONE:1935 with or without a stream name.
		assertEquals("NONE:1935", plugin.getHost());
		assertEquals("NONE:1935", plugin.getHost("stream"));
	}

	@Test
	public void stopRuns() throws Exception {
		// Passes if doStop() throws nothing; nothing is asserted.
		plugin.doStop();
	}

	@Test
	public void clientCountLeavesOutShellsRestreamersAndCheckers() throws Exception {
		// Read first, so only the change caused here is checked.
		int clients = plugin.getClientCount();
		Conn[] conns = { new Conn(), new Conn(), new Conn(), new Shell() };
		conns[1].setAttribute("cluster-restreamer-name", "cam");
		conns[2].setAttribute("streammanager-checker", true);
		for (Conn conn : conns) {
			conn.initialize(new Client(conn.getSessionId(), null));
			assertTrue(conn.connect(live));
		}
		// Of the four connections only the plain one counts as a client; the one with the
		// restreamer attribute makes restreamerCount 1.
		assertEquals(clients + 1, plugin.getClientCount());
		assertEquals(1, plugin.makeJsonReport().get("restreamerCount").getAsInt());
		// Closed so they stay out of later tests' counts.
		for (Conn conn : conns) {
			conn.close();
		}
	}

	@Test
	public void edgeStatsAreLogged() {
		Logger logger = (Logger) LoggerFactory.getLogger(AutoScale.class);
		ListAppender<ILoggingEvent> appender = new ListAppender<>();
		appender.start();
		logger.addAppender(appender);
		logger.setLevel(Level.DEBUG);
		new Conn("127.0.0.4", new HashMap<>());
		plugin.edgeStats(100, Collections.singletonMap("/live/cam", 3), 3, "omni");
		// setLevel(null) makes the logger inherit its level again.
		logger.setLevel(null);
		logger.detachAppender(appender);
		assertTrue(appender.list.stream().anyMatch(event -> event.getFormattedMessage().equals("edge stats received 127.0.0.4")));
	}

	@Test
	public void streamNamesLoseTheirPrefixes() {
		// The mp4:, MP3: and F4v: prefixes are all dropped whatever their case, so
		// "mp4:a/MP3:b/F4v:c" becomes "a/b/c".
		assertEquals("a/b/c", StreamUtils.getSanitizedStreamName("mp4:a/MP3:b/F4v:c"));
	}

	@Test(timeout = 10000)
	public void broadcastListenerTellsTheMonitorOfTheProvidersEnd() throws Exception {
		BroadcastScope broadcast = new BroadcastScope(live, "watched");
		ClientBroadcastStream stream = new ClientBroadcastStream();
		stream.setConnection(new RTMPMinaConnection());
		broadcast.setClientBroadcastStream(stream);
		live.addChildScope(broadcast);
		List<BroadcastListener> removed = new ArrayList<>();
		// The monitor only records removals; update does nothing.
		BroadcastListener listener = new BroadcastListener(live, "watched", new BroadcastListener.Monitor() {
			public void update(BroadcastListener broadcastListener, String host) {
			}
			public void remove(BroadcastListener bl) {
				removed.add(bl);
			}
		});
		// run() is called on the test thread rather than scheduled, so the listener is in place
		// before the provider subscribes.
		listener.run();
		broadcast.subscribe((IProvider) stream, null);
		// Subscribing a provider must not remove the listener; unsubscribing it must report this
		// listener exactly once.
		assertTrue(removed.isEmpty());
		broadcast.unsubscribe((IProvider) stream);
		assertEquals(Collections.singletonList(listener), removed);
	}
}
