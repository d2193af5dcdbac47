/*
 * Hooks this media server into a cluster that a remote HTTP endpoint directs, whose host comes
 * from autoscale.xml. On start, if the config is active, the plugin registers as side stream
 * factory, link listener and publish/playback security hook on each application. It then asks the
 * endpoint for a role (type, region, host, origins, optional maxConnections and active) and opens
 * parent links to each origin; with no answer it submits a retry task. Stream start, stop and
 * playback keep a per-stream count map that makeJsonReport turns into a state report with edges,
 * parents and JVM figures. Every endpoint call goes through postToCloudWatch, which needs the
 * static config loaded first.
 */
package com.veldano.clustering.autoscale;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.veldano.cluster.ClusterAgent;
import com.veldano.cluster.ClusterConfiguration;
import com.veldano.cluster.LinkStateListener;
import com.veldano.cluster.plugin.ClusterLoadBalancer;
import com.veldano.cluster.plugin.ClusterNode;
import com.veldano.cluster.plugin.ClusterPlugin;
import com.veldano.cluster.plugin.agent.ClusterConnection;
import com.veldano.cluster.plugin.agent.RemoteClusterProxy;
import com.veldano.cluster.streams.ProfileLevelResolver;
import com.veldano.cluster.streams.Provision;
import com.veldano.cluster.streams.ProvisionIndex;
import com.veldano.override.IProStream;
import com.veldano.override.ISideStream;
import com.veldano.override.ProStream;
import com.veldano.override.api.ProStreamTerminationEventListener;
import com.veldano.override.internal.SideStreamFactory;
import com.veldano.plugin.VeldaNoPlugin;
import com.veldano.server.stream.VeldaNoConnManager;
import com.veldano.server.stream.restreamer.IConnectorShell;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.red5.server.adapter.MultiThreadedApplicationAdapter;
import org.red5.server.api.IConnection;
import org.red5.server.api.Red5;
import org.red5.server.api.listeners.IScopeListener;
import org.red5.server.api.scope.IGlobalScope;
import org.red5.server.api.scope.IScope;
import org.red5.server.api.scope.ScopeType;
import org.red5.server.api.stream.IStreamPlaybackSecurity;
import org.red5.server.api.stream.IStreamPublishSecurity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.support.FileSystemXmlApplicationContext;

/**
 * One instance serves as load balancer, link state listener, side stream factory, termination
 * listener and publish/playback security hook, so all of these callbacks share the fields below.
 */
public class AutoScale extends VeldaNoPlugin implements LinkStateListener, ClusterLoadBalancer, ProStreamTerminationEventListener, SideStreamFactory, IStreamPlaybackSecurity, IStreamPublishSecurity {
	
	protected static Logger log = LoggerFactory.getLogger(AutoScale.class);
	
	public static final String NAME = "VeldaNo-AutoScale";
	
	/**
	 * Shared builder; postToCloudWatch builds a new client from it for each request and closes
	 * that client afterwards.
	 */
	protected static HttpClientBuilder httpClientBuilder = HttpClientBuilder.create();
	
	private FileSystemXmlApplicationContext applicationContext;

	/**
	 * Static so the static notify methods can reach it; it stays null until doStartProPlugin loads
	 * autoscale.xml, and postToCloudWatch reads it with no null check, so no post may run before
	 * start.
	 */
	static Configuration config;

	/**
	 * Default cap, replaced only when a role answer carries maxConnections.
	 */
	private int maxConnections = 10000;
    
	/**
	 * Subscriber count per stream guid: create sets an entry to 0, isPlaybackAllowed adds one per
	 * play, streamStopped removes it, and makeJsonReport sums the values.
	 */
	ConcurrentHashMap<String, Number> streamCounts = new ConcurrentHashMap<>();
	
	/**
	 * Guids of streams announced through create while active; streamStopped removes them again.
	 */
	private Set<String> guids = ConcurrentHashMap.newKeySet();
	
	/**
	 * Last role object taken from the endpoint or from setRole; resetNode clears it.
	 */
	JsonObject role;
	
	private IScopeListener scopeListener;

	private String region;

	/**
	 * At most one report task is kept: activateCluster stops any earlier one before submitting a
	 * new one, and resetNode stops it.
	 */
	private ReportTask reportTask;
	
	public void setValidatedLicense(String key) {
	}

	
    /**
     * Starts false; gates create and streamStopped, and in activateCluster decides whether origin
     * links are built.
     */
    AtomicBoolean active = new AtomicBoolean();
    
    private ProfileLevelResolver resolver;

	/**
	 * Recomputed from zero on each getClientCount call and read by makeJsonReport.
	 */
	private AtomicInteger restreamerCount = new AtomicInteger();
	
	/**
	 * Raised in create and lowered in streamStopped, only for streams whose connection is not a
	 * connector shell and only while active.
	 */
	private AtomicInteger publisherCount = new AtomicInteger();

	public AutoScale() {
	}
    


    /**
     * Copies the edge's totals, limit, region and per-stream counts into a RemoteReport tagged
     * with the caller's address, then logs the receipt.
     */
    public synchronized void edgeStats(final int maxCount, Map<String, Number> counts, final int total, final String region) {
    	log.debug("Edge report received {}\nstats {}", new Date().toString(), counts);
		// The host is the remote address of the connection behind the current call, so this must
		// run on a thread where Red5 holds a local connection.
		final String host = Red5.getConnectionLocal().getRemoteAddress();
		final RemoteReport report = new RemoteReport();
		report.region = region;
		report.host = host;
		report.total = total;
		report.maxCount = maxCount;
		report.metrics = new HashMap<>();
		report.metrics.putAll(counts);
    	if (log.isDebugEnabled()) {
	    	log.debug("edge stats received {}", host);
	    }

    }

   
	/**
	 * Returns null when the cluster has no configuration; otherwise builds one JSON object with
	 * per-stream counts under stats, parent hosts under origins, child public IPs under edges, the
	 * node type, three counters, the client total and a perf block.
	 */
	public JsonObject makeJsonReport() {
    	ClusterConfiguration cc = getCluster().getConfiguration();
        if (cc == null) {
            // plugin not active
            log.info("No cluster plugin available");
            return null;
        }
        
		JsonObject statReport = new JsonObject();
		JsonObject report = new JsonObject();
		// Total connections from the connection manager, reported as clientCount, as opposed to
		// localCount, which sums only the per-stream play counts.
		int total = VeldaNoConnManager.getConnectionCount();
		int localCount = 0;
		// Locking the map keeps the sum consistent with the increments in isPlaybackAllowed, which
		// hold the same lock.
		synchronized (streamCounts) {
			for (Map.Entry<String, Number> entry : streamCounts.entrySet()) {
				// Keys are sanitized before they become JSON property names; the summed value uses
				// the raw entry.
				report.addProperty(StreamUtils.getSanitizedStreamName(entry.getKey()), entry.getValue());
				localCount += entry.getValue().intValue();
			}
		}
		log.debug("Local count {}", localCount);
		//get edge nodes
		List<ClusterConnection> children = ClusterNode.getChildren();
    	JsonArray edgeArr = new JsonArray();
		//add the edges to the report
		for (ClusterConnection conn : children) { 
			JsonObject o = new JsonObject();
			o.addProperty("host", conn.getPublicIp());
			edgeArr.add(o);
		}
    	log.debug("evaluate edge conditions-------");
		// parents
		List<ClusterConnection> parents = ClusterNode.getParents();
    	JsonArray parentArr = new JsonArray();
		for (ClusterConnection conn : parents) {
			JsonObject o = new JsonObject();
			o.addProperty("host", conn.getProxy().getHost());
			parentArr.add(o);
		}
    	statReport.add("origins", parentArr);
    	statReport.add("edges", edgeArr);
		statReport.add("stats", report);
    	// The type is inferred only while unset and is written back to the configuration, so later
    	// calls reuse it. Example: one parent and no edges gives edge; no parents and two edges
    	// gives origin; both gives relay; neither gives auto.
    	if (cc.getNodeType() == null) {
	    	if (parentArr.size() > 0 && edgeArr.size() == 0) {
	    		//this means we are an edge only
	    		statReport.addProperty("type", ClusterConfiguration.TYPE_EDGE);
	    		cc.setNodeType(ClusterConfiguration.TYPE_EDGE);
	    	} else if (parentArr.size() == 0 && edgeArr.size() > 0) {
	    		//origin only
	    		statReport.addProperty("type", ClusterConfiguration.TYPE_ORIGIN);
	    		cc.setNodeType(ClusterConfiguration.TYPE_ORIGIN);
	    	} else if (parentArr.size() > 0 && edgeArr.size() > 0) {
	    		//parents and edges
	    		statReport.addProperty("type", ClusterConfiguration.TYPE_RELAY);
	    		cc.setNodeType(ClusterConfiguration.TYPE_RELAY);
	    	} else {
				//unknown
	    		statReport.addProperty("type", ClusterConfiguration.TYPE_AUTO);
	    		cc.setNodeType(ClusterConfiguration.TYPE_AUTO);
	    	}
    	} else {
    		//use what was set in the config since we may not always have clients actively connected   		
    		statReport.addProperty("type", cc.getNodeType());
    	}
    	statReport.addProperty("currentConnections", localCount);
    	
    	statReport.addProperty("restreamerCount", restreamerCount.get());
    	
    	statReport.addProperty("publisherCount", publisherCount.get());

		//set the client count
    	statReport.addProperty("clientCount", total);
    	// Any failure while gathering perf figures is swallowed, so the report is still returned,
    	// just without the perf block.
    	try {
        	statReport.add("perf", makePerfReport());
    	} catch (Exception e) {
    		//eat and ignore
    	}
		return statReport;
	}

	/**
	 * Returns this machine's processors and system load and the JVM's memory.
	 */
	private JsonObject makePerfReport() {
		// getSystemLoadAverage yields a negative value where the platform cannot supply a load
		// average, and that value is reported as is.
		OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
		Runtime runtime = Runtime.getRuntime();
		JsonObject perf = new JsonObject();
		perf.addProperty("processors", os.getAvailableProcessors());
		perf.addProperty("load", os.getSystemLoadAverage());
		perf.addProperty("freeMemory", runtime.freeMemory());
		perf.addProperty("totalMemory", runtime.totalMemory());
		perf.addProperty("maxMemory", runtime.maxMemory());
		return perf;
	}

	/**
	 * Returns true when this node has a parent link, so it is no origin.
	 */
	static boolean isClusterChild() {
		return !ClusterNode.getParents().isEmpty();
	}
    
    
	/**
	 * Returns the current subscription counts by name.
	 * 
	 * @return
	 */
	public Map<String, Number> makeReport() {
		// Returns the map itself rather than a copy, so later updates show through to the caller.
		synchronized (streamCounts) {
			return streamCounts;
		}
	}	
	
	/**
	 * Sends this edge node / cluster to cloudwatch.
	 * 
	 */
	public void activateCluster() {
		log.info("Activate");
		// Nothing below runs unless autoscale.xml marked the plugin active.
		if (config.isActive()) {
	    	// The balancer is set before the configuration check, so it stays set even when the
	    	// method returns early.
	    	ClusterNode.setBalancer(this);
	        
	        ClusterConfiguration cc = getCluster().getConfiguration();
	        
	        if (cc == null) {
	            // plugin not active
	            log.info("No cluster plugin available");
	            return;
	        }
	        //register this as the plugin handler for autoscale
	        getCluster().setHandler("autoscale", this);
			//run a direct sync check instead
			JsonElement root = notifyCloudWatchForRole();
			//check for respond and if not, schedule checks
			if (root != null) {
				// A role answer is read as an object; host and origins are read without has
				// checks, so both must be present or the lookup throws.
				role = root.getAsJsonObject();
				log.info(role.toString());
				if (role.has("type")) {
					// The type is lowercased before it is stored, so the endpoint may send any
					// case.
					cc.setNodeType(role.get("type").getAsString().toLowerCase());
				}
				if (role.has("region")) {
					// The region is lowercased too; without one the node falls back to the default
					// region.
					region = role.get("region").getAsString().toLowerCase();
				} else {
					//default region
					region = "omni";
				}
				//set the region
				cc.setRegion(region);
				String ip = role.get("host").getAsString();
				JsonArray origins = role.get("origins").getAsJsonArray();
				if (role.has("maxConnections")) {
					maxConnections = role.get("maxConnections").getAsInt();
				}
				cc.setPublicIp(ip);
				//check for active state, autostart on absence of it
				if (role.has("active")) {
					// A missing active field counts as true, so a node starts working unless the
					// endpoint says otherwise.
					active.set(role.get("active").getAsBoolean());
				} else {
					active.set(true);
				}
				RemoteClusterProxy proxy;
				ClusterConnection conn;
				log.info("examine origin list ");
				for (int i = 0; i < origins.size(); i++) {
					log.info("Connect to {}", origins.get(i).getAsJsonObject().get("host").getAsString());
					//if active trigger proxy creation
					if (active.get()) {
						String rip = origins.get(i).getAsJsonObject().get("host").getAsString();
						// The origin list is kept free of duplicates, so a repeated role answer
						// does not add the same host twice.
						if (!getCluster().getConfiguration().getOrigins().contains(rip)) {
							//add to the origin list
							getCluster().getConfiguration().getOrigins().add(rip);
						}
				        // create parent connection
				        conn = ClusterNode.createParent(rip, 1935, "");
				        // createParent may return null and a connection may lack a proxy; either
				        // case skips that origin with no log.
				        if (conn != null) {
				            proxy = conn.getProxy();
				            if (proxy != null) {
				                // The configured retry duration becomes the period of the proxy's
				                // repeating re-setup task.
				                int retry = cc.getRetryDuration();
				                log.trace("Proxy retry delay: {}", retry);
				        		// Settings are pushed before init, then the proxy itself is
				        		// scheduled with an initial delay of 1 and a period of retry, and
				        		// its ping every 10; both futures are stored on the proxy.
				        		try {
					                proxy.setPassword(cc.getDigestPassword());
					                proxy.setPublicIp(cc.getPublicIp());
					                proxy.setPublicPort(cc.getPublicPort());
					                proxy.setPrivateInsance(cc.isPrivateInstance());
					                conn.setAgent(getCluster());
					                proxy.init(getCluster().getLocalId());  
									log.info("List {}", getCluster().getConfiguration().getOrigins().size());	
									//set the proxy future for re-setup on failures etc
									proxy.setBaseFuture(ClusterPlugin.schedule(proxy, 1L, retry));	
									//set the ping to the remote
									proxy.setPingFuture(ClusterPlugin.schedule(proxy.doPing(), 1L, 10L));
				                } catch (Throwable t) {
				                	// Throwable is caught per origin, so one failing link does not
				                	// stop the loop from setting up the rest.
				                	log.warn("Exception scheduling proxy", t);
				                }
				            }
				        }									
					}
				}
				log.info("setting report thread ");
				// Stopping the earlier task first keeps two report loops from running after a
				// repeated activation.
				if (reportTask != null) {
					reportTask.stop();
					reportTask = null;
				}
				reportTask = new ReportTask(this);
		        ClusterPlugin.submit(reportTask);
			} else {
				//if no response come back and reschedule the notification. data might be old on re-submission
				ClusterPlugin.submit(new CloudWatchRetry(this));
			}
		} else {
			log.info("Plugin is disabled");
		}
	}

	/**
	 * compareAndSet makes each call act only on a real change: two activations in a row connect
	 * origins once, and deactivating an inactive node does nothing.
	 */
	public void activateNode(boolean active) {
		log.info("activateNode: {}", active);
		//the node is active, accepting connections
		if (active) {
			//if transitioning
			if (this.active.compareAndSet(false, active)) {
				// The node is activated before origin links are built, so it is ready when parents
				// answer.
				ClusterNode.activateThis();
				//activate the ability to accept connections
				connectOrigins();
			}
		} else {
			//de-active
			if (this.active.compareAndSet(true, active)) {
				//reset the node to start from scratch
				ClusterNode.deactivateThis();
			}			
		}
	}

	/**
	 * Create the origin connections.
	 * 
	 */
	private void connectOrigins() {
		ClusterConfiguration cc = getCluster().getConfiguration();
		List<String> origins = cc.getOrigins();
		ClusterConnection conn;
		RemoteClusterProxy proxy;
		// Same per-origin setup as in activateCluster, but the hosts come from the configuration's
		// origin list and the active flag is not checked here.
		for (int i = 0; i < origins.size(); i++) {
			log.info("Connect to {}", origins.get(i));
			//origin to connect with
			String rip = origins.get(i);
			if (!cc.getOrigins().contains(rip)) {
				//add to the origin list
				cc.getOrigins().add(rip);
			}
	        // create parent connection
	        conn = ClusterNode.createParent(rip, 1935, "");
	        if (conn != null) {
	            proxy = conn.getProxy();
	            if (proxy != null) {
	                // The retry duration is read per origin, so each proxy uses the value current
	                // at its setup.
	                int retry = cc.getRetryDuration();
	                log.trace("Proxy retry delay: {}", retry);
	        		try {
		                proxy.setPassword(cc.getDigestPassword());
		                proxy.setPublicIp(cc.getPublicIp());
		                proxy.setPublicPort(cc.getPublicPort());
		                proxy.setPrivateInsance(cc.isPrivateInstance());
		                conn.setAgent(getCluster());
		                proxy.init(getCluster().getLocalId());
						log.info("List {}", cc.getOrigins().size());
						//set the proxy future for re-setup on failures etc
						proxy.setBaseFuture(ClusterPlugin.schedule(proxy, 1L, retry));	
						//set the ping to the remote
						proxy.setPingFuture(ClusterPlugin.schedule(proxy.doPing(), 1L, 10L));
	                } catch (Throwable t) {
	                	// Throwable is caught per origin, so the remaining origins are still
	                	// tried.
	                	log.warn("Exception scheduling proxy", t);
	                }
	            }
	        }   
		}
	}
    
    /** {@inheritDoc} */
    public String getName() {
        return NAME;
    }
	
	/**
	 * Posts a remove action naming the edge and returns the parsed reply, or null when the post or
	 * parse fails; an inactive config yields an empty object.
	 */
	public JsonElement notifycloudWatchRemoveEdge(String edge) {
		JsonObject params = new JsonObject();
		//hostname is the localhost
		params.addProperty("host", getCluster().getConfiguration().getPublicIp());
		params.addProperty("action", "remove");
		params.addProperty("edge", edge);
		try {
			String json = postToCloudWatch(params.toString()); 
			return new JsonParser().parse(json);
		} catch (ParseException | IOException e) {
			log.warn("notifycloudWatchRemoveEdge", e);
		}
		return null;		
	}
	
	/**
	 * Sends this origin / cluster to cloudwatch.
	 * 
	 */
	public JsonElement notifyCloudWatchForState(String state) {
		// Reuses the full state report and adds this node's host and the state action before
		// posting it.
		JsonObject report = makeJsonReport();
		report.addProperty("host", getCluster().getConfiguration().getPublicIp());
		report.addProperty("action", "state");
		try {
			String json = postToCloudWatch(report.toString());
			return new JsonParser().parse(json);
		} catch (ParseException | IOException e) {
			log.warn("notifyCloudWatchForState", e);
		}
		return null;
	}	
	
	/**
	 * Sends this node to cloudwatch to be classified.
	 * 
	 */
	public static JsonElement notifyCloudWatchForRole() {
		log.info("Retrieve role");
		// The role request carries only this node's public IP and the role action; the endpoint
		// decides the rest.
		JsonObject report = new JsonObject();
		report.addProperty("host", getCluster().getConfiguration().getPublicIp());
		report.addProperty("action", "role");
		try {
			String json = postToCloudWatch(report.toString());
			JsonObject retVal = new JsonParser().parse(json).getAsJsonObject();
			// an unauthorized status yields no role
			if (retVal.has("status") && retVal.get("status").getAsInt() == HttpStatus.SC_UNAUTHORIZED) {
				return null;
			} else {
				return retVal;
			}
		} catch (ParseException | IOException e) {
			// Failures are logged only at debug level; the null return makes activateCluster
			// submit a CloudWatchRetry.
			if (log.isDebugEnabled()) {
				log.warn("notifyCloudWatchForRole", e);
			}
		}
		return null;
	}
	
	/**
	 * Sends this origin / cluster to cloudwatch.
	 * 
	 */
	public static void notifyCloudWatchUnpublish(String context, String streamName) {
		try {
			log.info("notify CloudWatch Unpublish {}  {}", context, streamName);
			// Only origins report unpublish; any node with a parent link returns before anything
			// is posted.
			if (isClusterChild()) {
				log.info("Node is not an origin, do not call cloudwatch");
				return;
			}
			JsonObject report = new JsonObject();
			report.addProperty("host", getCluster().getConfiguration().getPublicIp());
			report.addProperty("action", "unpublish");
			report.addProperty("context", context);
			report.addProperty("name", streamName);
			if (isClusterChild()) {
				log.info("Node is not an origin, do not call cloudwatch {}", report.toString());
				return;
			}
			postToCloudWatch(report.toString());
		} catch (ParseException | IOException e) {
			log.warn("notifyCloudWatchUnpublish {}", streamName, e);
		}
	}

	/**
	 * Sends this origin / cluster to cloudwatch.
	 * 
	 */
	public static void notifyCloudWatchOriginAck(String host) {
		try {
			JsonObject report = new JsonObject();
			//hostname is the localhost
			report.addProperty("host", getCluster().getConfiguration().getPublicIp());
			// The ack, lost and edge-lost notifiers all send host, an action name and one field
			// naming the peer; failures are only logged.
			report.addProperty("action", "origin.ack");
			//ip addr for the origin
			report.addProperty("origin", host);
			postToCloudWatch(report.toString()); 
		} catch (ParseException | IOException e) {
			log.warn("notifyCloudWatchOriginAck", e);
		}
	}	
    
	/**
	 * Sends this origin / cluster to cloudwatch.
	 * 
	 */
	public static void notifyCloudWatchOriginLost(String host) {
		try {
			JsonObject report = new JsonObject();
			//hostname is the localhost
			report.addProperty("host", getCluster().getConfiguration().getPublicIp());
			report.addProperty("action", "origin.lost");
			report.addProperty("origin", host);
			postToCloudWatch(report.toString()); 
		} catch (ParseException | IOException e) {
			log.warn("notifyCloudWatchOriginLost", e);
		}
	}	
    
	/**
	 * Sends this origin / cluster to cloudwatch.
	 * 
	 */
	public static void notifyCloudWatchEdgeLost(String host) {
		try {
			JsonObject report = new JsonObject();
			//hostname is the localhost
			report.addProperty("host", getCluster().getConfiguration().getPublicIp());
			report.addProperty("action", "edge.lost");
			report.addProperty("edge", host);
			postToCloudWatch(report.toString()); 
		} catch (ParseException | IOException e) {
			log.warn("notifyCloudWatchEdgeLost", e);
		}
	}		
     
	/**
	 * Sends this origin / cluster to cloudwatch.
	 * 
	 */
	public static void notifyCloudWatchPublish(String context, String name) {
		//build report
		log.info("notify CloudWatch Publish {}  {}", context, name);
		// Only origins announce publishes; a node with any parent link returns early.
		if (isClusterChild()) {
			log.info("Node is not an origin, do not call cloudwatch");
			return;
		}
		try {
			JsonObject report = new JsonObject();
			//hostname is the localhost
			report.addProperty("host", getCluster().getConfiguration().getPublicIp());
			// Publish sends a fixed description, while publishupdate below carries the caller's.
			report.addProperty("action", "publish");
			report.addProperty("context", context);
			report.addProperty("name", name);
			report.addProperty("description", "TODO");			
			postToCloudWatch(report.toString()); 
		} catch (ParseException | IOException e) {
			log.warn("notifyCloudWatchPublish", e);
		}
	}
	
	/**
	 * Sends this origin / cluster to cloudwatch.
	 * 
	 */
	public static void notifyCloudWatchPublishUpdate(String context, String name, String description) {
		//build report
		log.info("notify CloudWatch Publish update {}  {}  {}", context, name, description);
		// Same origin-only rule as publish, checked before the report is built.
		if (isClusterChild()) {
			log.info("Node is not an origin, do not call cloudwatch");
			return;
		}
		try {
			JsonObject report = new JsonObject();
			//hostname is the localhost
			report.addProperty("host", getCluster().getConfiguration().getPublicIp());
			report.addProperty("action", "publishupdate");
			report.addProperty("context", context);
			report.addProperty("name", name);
			report.addProperty("description", description);
			if (isClusterChild()) {
				log.info("Node is not an origin, do not call cloudwatch. {}", report.toString());
				return;
			}
			postToCloudWatch(report.toString()); 
		} catch (ParseException | IOException e) {
			log.warn("notifyCloudWatchPublishUpdate", e);
		}
	}	
	
	/**
	 * Posts body json to the cloud watch endpoint.
	 * 
	 * @param json
	 * @return
	 * @throws ParseException
	 * @throws IOException
	 */
	static String postToCloudWatch(String json) throws ParseException, IOException {
		// While inactive no request is made and an empty JSON object comes back, so callers can
		// still parse the reply.
		if (!config.isActive()) {
			return "{}";
		}
		// The configured endpoint string is used as the full request URI.
		HttpPost post = new HttpPost(config.getCloudWatchHost());
		post.addHeader("accept", "application/json");
		post.addHeader("content-type", "application/json");
		
		StringEntity params = null;
		try {
			params = new StringEntity(json);
		} catch (UnsupportedEncodingException e) {
			log.warn("{}", json, e);
			// A body that cannot be encoded yields null instead of a reply.
			return null;
		}
		//add the params to the post
		post.setEntity(params);
		//call
		log.debug("Call {}", json);
		// Client and response are closed per call; the status line is only logged, so the body is
		// returned whatever the status.
		try (CloseableHttpClient client = httpClientBuilder.build(); CloseableHttpResponse response = client.execute(post)) {
			log.debug("response received {}", response.getStatusLine());
			//get the result
			String result = EntityUtils.toString(response.getEntity());
			if (log.isDebugEnabled()) {
				log.debug("{}", result);
			}
			return result;
		}
	}
		
	/**
	 * Unregisters an edge.
	 * @param edge
	 */
	public void unregisterEdge(String edge) {
		// The notification runs on the plugin's executor, so the caller does not wait on the HTTP
		// post.
		log.info("unregister edge {}", edge);
		//edge no longer available
		ClusterPlugin.submit(new EdgeDroppedNotifier(this, edge));
	}
	
	/**
	 * Start the plugin.
	 */
    public void doStartProPlugin(FileSystemXmlApplicationContext context) throws IOException {
		log.info("AutoScalePlugin start");
		try {
			//load the autoscale config
			applicationContext = new FileSystemXmlApplicationContext(new String[] { "/${red5.root}/conf/autoscale.xml" }, true);
			//pull the config container
			config = (Configuration) applicationContext.getBean("config");
			// With an inactive config the plugin only logs and registers nothing.
			if (config.isActive()) {
				//set the defaults post load based on env
				ClusterPlugin.submit(new StartupDelay(this)).get();
				// Registration happens only after the startup task finished, since get() on its
				// future blocks until then.
				ProStream.addSideStreamFactory(this);
				LinkStateListener.linkListeners.add(this);
				//setting cloud watch location
				log.info("Setting config {}", config.getCloudWatchHost());
				// Spring's getBean throws when the bean is missing, which jumps to the catch and
				// skips registerHandlers and activateCluster.
				Object o = context.getBean("veldaNo.multibitrateResolver");
		        if (o != null && o instanceof ProfileLevelResolver) {
		        	resolver = (ProfileLevelResolver) o;
		        }
				//finally set the handlers
				registerHandlers();
				activateCluster();
			} else {
				log.info("Not active");
			}
		} catch (Exception e) {
			// Any exception during start is logged only, leaving whatever was already registered
			// in place.
			log.error("Exception setting defaults", e);
		}
		log.debug("done");
	}
    
	/**
	 * Registers handlers for events.
	 */
	private void registerHandlers() {
		//get a ref to the app scope
		Iterator<IGlobalScope> globalScopes = server.getGlobalScopes();
		//registering the global app listener
		server.addListener(new ConnectionTracker(this));
		//register scope listener
		scopeListener = new ScopeListener(this);
		// The connection tracker and this scope listener are attached server-wide before the
		// existing applications are walked.
		server.addListener(scopeListener);
		log.info("Setting handlers for apps");
		// Only application scopes present now get the security hooks here.
		while (globalScopes.hasNext()) {
			IGlobalScope global = globalScopes.next();
			Set<String> appScopeNames = global.getBasicScopeNames(ScopeType.APPLICATION);
			for (String name : appScopeNames) {
				IScope scope = (IScope) global.getBasicScope(ScopeType.APPLICATION, name);
				if (scope != null) {
					// The cast requires each application's handler to be a
					// MultiThreadedApplicationAdapter, or it throws.
					MultiThreadedApplicationAdapter mta = (MultiThreadedApplicationAdapter) scope.getHandler();
					if (mta != null) {
						//set publish handler
						mta.registerStreamPublishSecurity(this);
						//set playback handler
						mta.registerStreamPlaybackSecurity(this);
					}
				}
			}
		}
		
	}
    

	@Override
	public boolean isPublishAllowed(IScope scope, String name, String mode) {
		// Records the publish context and name on the connection and never refuses a publish.
		IConnection conn = Red5.getConnectionLocal();
		conn.setAttribute("autoscale-publish", scope.getContextPath());
		conn.setAttribute("autoscale-publish-name", name);
		return true;
	}

	@Override
	public boolean isPlaybackAllowed(IScope scope, String name, int start, int length, boolean flushPlaylist) {
		log.debug("Adding stats for {}", name);
		IConnection conn = Red5.getConnectionLocal();
		// Cluster restreamers and stream-manager checkers are let through without being counted as
		// viewers.
		if (conn.hasAttribute("cluster-restreamer-name")) {
			return true;
		} else if (conn.hasAttribute("streammanager-checker")) {
			return true;
		}
		// The guid is built from context path and stream name, the same way create and
		// streamStopped build theirs.
		String guid = Provision.makeGuid(scope.getContextPath(), name);
		// Holding the map's lock keeps two plays of one stream from reading the same old count.
		synchronized (streamCounts) {
			conn.setAttribute("autoscale-subscribe", scope.getContextPath());
			conn.setAttribute("autoscale-subscribe-name", name);

			// Example: with no entry the count starts at 0 and becomes 1; a second play makes it
			// 2.
			Number count = streamCounts.get(guid);
			if (count == null) {
				count = 0;
			}
			// increment regardless
			count = count.intValue() + 1;
			streamCounts.put(guid, count);
		}
		return true;
	}


    /** {@inheritDoc} */
	@Override
    public JsonElement handleWebRequest(String path, JsonObject obj) {
		// With a loaded config the request is handled only when the configured endpoint string
		// contains the given path; any other path, or a missing endpoint, returns null.
		if (config != null && (config.getCloudWatchHost() == null || !config.getCloudWatchHost().contains(path))) {
			return null;
		}
		JsonObject ret = null;
		// A missing body, missing action or unknown action returns null.
		if (obj != null) {
			if (obj.has("action")) {
				String action = obj.get("action").getAsString();
				// setRole stores the role and answers with an empty object.
				if ("setRole".equals(action)) {
					//set our config from the supplied data
					setRole(obj);
					//format the response
					ret = new JsonObject();
				} else if ("getRole".equals(action)) {
					ret = getRole(obj);
				}
			}
		}
		return ret;
	}

	private JsonObject getRole(JsonObject obj) {
		// Answers with the current state report plus status 200.
		JsonObject ret = makeJsonReport();
		ret.addProperty("status", HttpStatus.SC_OK);
		return ret;
	}



	private void setRole(JsonObject obj) {
		role = obj;
		log.info("Set role: {}", role.toString());
		// Host, origins and type are read without has checks, so a setRole body must carry all
		// three.
		String ip = role.get("host").getAsString();
		JsonArray origins = role.get("origins").getAsJsonArray();
		if (role.has("maxConnections")) {
			maxConnections = role.get("maxConnections").getAsInt();
		}
		ClusterAgent ca = getCluster();
		ClusterConfiguration cc = ca.getConfiguration();
		// Unlike activateCluster, the type is stored as sent, not lowercased, and region and
		// active are not read here.
		cc.setNodeType(role.get("type").getAsString());
		cc.setPublicIp(ip);
		//let the active state be determined by current conditions at runtime
		RemoteClusterProxy proxy;
		ClusterConnection conn;
		// Each origin is added to the configuration once and given a parent link; only the
		// re-setup task is scheduled here, not the ping.
		for (int i = 0; i < origins.size(); i++) {
			log.info("Connect to {}", origins.get(i).getAsJsonObject().get("host").getAsString());
				String rip = origins.get(i).getAsJsonObject().get("host").getAsString();
				if (!cc.getOrigins().contains(rip)) { 
					//add to the origin list
					cc.getOrigins().add(rip);
				}
			        // create parent connection
			        conn = ClusterNode.createParent(rip, 1935, "");
			        if (conn != null) {
			            proxy = conn.getProxy();
			            if (proxy != null) {
			                int retry = cc.getRetryDuration();
			                log.trace("Proxy retry delay: {}", retry);
			        		try {
				                proxy.setPassword(cc.getDigestPassword());
				                proxy.setPublicIp(cc.getPublicIp());
				                proxy.setPublicPort(cc.getPublicPort());
				                proxy.setPrivateInsance(cc.isPrivateInstance());
				                // Only this path passes the node type to the proxy before init.
				                proxy.setNodeType(cc.getNodeType());
				                conn.setAgent(ca);
				                proxy.init(ca.getLocalId());  
								log.info("List {}", ca.getConfiguration().getOrigins().size());	
								//schedule the proxy for re-setup on failures etc
								ClusterPlugin.schedule(proxy, 1L, retry);	
			                } catch (Throwable t) {
			                	log.warn("Exception scheduling proxy", t);
			                }
			            }
			        }		
		}
		// The status is added to the stored role object itself.
		role.addProperty("status", HttpStatus.SC_OK);	
	}


	@Override
	public void doStopProPlugin() throws Exception {
		super.doStopProPlugin();
	}

	final void resetNode() {
		//cancel the thread
		if (reportTask != null) {
	    	reportTask.stop();
	    	reportTask = null;
	    }
		role = null;
		ClusterAgent ca = getCluster();
		ClusterConfiguration cc = ca.getConfiguration();
		// recreate the app context
		FileSystemXmlApplicationContext ctx = new FileSystemXmlApplicationContext(new String[] { "/${red5.root}/conf/cluster.xml" }, true);
    	//pull the config container
    	ClusterConfiguration newCc = (ClusterConfiguration) ctx.getBean("clusterConfig");
		// Selected fields are copied onto the live configuration object instead of replacing it,
		// so holders of that object see the new values.
		cc.setPublicIp(newCc.getPublicIp());
		cc.setPublicPort(newCc.getPublicPort());
		cc.setPassword(newCc.getPassword());
		cc.setPrivateInstance(newCc.isPrivateInstance());
		cc.setRegion(newCc.getRegion());
		cc.setRetryDuration(newCc.getRetryDuration());		
		cc.setNodeType(newCc.getNodeType());
		//set origin list
		List<String> origins = newCc.getOrigins();			
		List<String> otherOrigins = newCc.getOrigins();
		List<String> newList = new ArrayList<>();
		for (String s: origins) {
			if (otherOrigins.contains(s)) {
				newList.add(s);
			}
		}
		// The configuration gets a new list holding the file's origins, so origins added from role
		// answers are dropped.
		cc.setOrigins(newList);
		//set the config to the agent
		ca.setConfiguration(cc);
		// close the context
		try {
			// Closing the temporary context releases its beans; any failure there is ignored.
			ctx.close();
		} catch (Exception e) {}
		log.info("Autoscale node reset complete!");
	}

	@Override
	public synchronized String getHost(String name) {
		// Every name gets the same placeholder host and port; no choice among nodes is made here.
		return "NONE:1935";
	}

	@Override
	public synchronized String getHost() {
		return getHost(null);
	}
	
	@Override
	public void reset() {
		log.info("reset");
		//remove role info
		ClusterPlugin.submit(new ResetTask(this));
	}	

	/**
	 * Returns total number of connected clients for all contexts. This method will call
	 * getClientConnections, so this should be looked at for performance issues (i/o vs memory).
	 * See IScope.getClientConnections() for more info. The restreamer count is refreshed as well.
	 * 
	 * TODO: can we wrap/cache for a few seconds?
	 * 
	 * @return number connected clients
	 */
	public int getClientCount() {
		int count = 0;
        //get a ref to the app scope
        Iterator<IGlobalScope> globalScopes = server.getGlobalScopes();
        // The restreamer counter is zeroed first, so after the walk it holds this pass's count
        // only.
        restreamerCount.set(0);
        while (globalScopes.hasNext()) {
            IGlobalScope global = globalScopes.next();
            Set<String> appScopeNames = global.getBasicScopeNames(ScopeType.APPLICATION);
            for (String name : appScopeNames) {
				IScope scope = (IScope) global.getBasicScope(ScopeType.APPLICATION, name);
				Set<IConnection> conns = scope.getClientConnections();
				for (IConnection conn : conns) {
					// Connector shells count neither as clients nor as restreamers.
					if (conn instanceof IConnectorShell) {
						continue;
					}
					// Example: a shell, a restreamer and a viewer in one scope return 1 and leave
					// restreamerCount at 1.
					if (conn.hasAttribute("cluster-restreamer-name") || conn.hasAttribute("streammanager-checker")) {
						if (conn.hasAttribute("cluster-restreamer-name")) {
							restreamerCount.incrementAndGet();
						}
						continue;
					}
					log.debug("client {}   connected? :{}", conn.getClass().getSimpleName(), conn.isConnected());
					count++;
				}	    
            }
        }
		return count;
	}	

	@Override
	public ISideStream create(IScope scope, String streamName, ProStream stream) throws Exception {
		// Does nothing while inactive and always returns null, so no side stream is attached to
		// the published stream.
		if (active.get()) {
			if (stream.getConnection() instanceof IConnectorShell) {
				log.info("restreamer at side stream factory");
			} else {
				publisherCount.incrementAndGet();
			}
			// The termination listener makes streamStopped run for this stream later.
			stream.addTerminationEventListener(this);
			//get scope and stream names
			final String context = scope.getContextPath();
			final String name = stream.getPublishedName();
			// The guid uses the stream name passed in, while provision lookups below use the
			// published name.
			final String guid = Provision.makeGuid(context, streamName);
			// Matching provisions are only logged here; they do not change counts.
			ProvisionIndex.providers.forEach(index -> {
				//if this is a spec stream we visit the index
				if (index != null) {
					Provision provision = index.resolveProvision(context, name);
					if (provision != null) {
						String pguid = "provision: ".concat(provision.getGuid());
						log.info("Stream creation - index: {} name:{} {}", guid, streamName, pguid);
					}
				}
			});
			//set the count in the map
			streamCounts.put(guid, 0);
			//keep track of it in the stream guids set
			guids.add(guid);
			// After the count entry is reset to 0 and the guid recorded, the publish report is
			// posted on the plugin's executor.
			ClusterPlugin.submit(new CloudWatchPublishTask(this, context, streamName));
		}
		return null;
	}

	@Override
	public void streamStopped(IProStream stream) {
		// While inactive a stopped stream changes nothing, so a stream created while active but
		// stopped after deactivation keeps its entries.
		if (active.get()) {
			if (stream.getConnection() instanceof IConnectorShell) {
				//TODO if terminated abnormally (ie by server) we will need to re-activate
				log.info("Restreamer terminated");
			} else {
				// Mirrors the increment in create, so connector-shell streams never touch the
				// publisher count.
				publisherCount.decrementAndGet();
			}
			final String context = stream.getScope().getContextPath();
			final String name = stream.getPublishedName();
			// Entries kept under a provision's guid are removed as well as the stream's own guid.
			ProvisionIndex.providers.forEach(index -> {
				//if this is a spec stream we visit the index
				if (index != null) {
					Provision provision = index.resolveProvision(context, name);
					if (provision != null) {
						final String guid = provision.getGuid();						
						log.info("Provisioned stream terminated guid: {} name: {}", guid, stream.getPublishedName());
						streamCounts.remove(guid);
						//remove the guid from the stream guid set
						guids.remove(guid);
					}
				}
			});
			// This guid is rebuilt from the published name, so it matches the one create stored
			// only when that name equals the stream name create received.
			String guid = Provision.makeGuid(context, name);
			//report
			log.info("Stream terminated guid: {} name: {}", guid, stream.getPublishedName());
			//remove it from the stream count map
			streamCounts.remove(guid);
			guids.remove(guid);
			// Unpublish is reported only when the scope yields a context path.
			if (context != null) {
				ClusterPlugin.submit(new CloudWatchUnpublishTask(this, context, name));
			}
		}
	}

	@Override
	public void originAck(String host) {
		// Link events post to the endpoint on the calling thread, unlike publish and unpublish,
		// which go through submitted tasks.
		notifyCloudWatchOriginAck(host);
	}

	@Override
	public void originClose(String host) {
		notifyCloudWatchOriginLost(host);
	}

	@Override
	public void edgeClose(String host) {
		notifyCloudWatchEdgeLost(host);
	}

	

}
