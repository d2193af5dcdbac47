package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stand-in for the stream manager, the cluster's controller: takes the plugin's posts, prints one
 * line for each, and answers a role (origin to the first host that asks, edge of that origin to
 * every other) or {}.
 */
public class StreamManager implements HttpHandler {

	public static final String PATH = "/streammanager/cloudwatch";

	public final BlockingQueue<JsonObject> received = new LinkedBlockingQueue<>();

	private String origin;

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]));
		System.out.println("Stream manager on http://127.0.0.1:" + args[0] + PATH);
	}

	public static StreamManager start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		StreamManager manager = new StreamManager();
		server.createContext(PATH, manager);
		server.start();
		return manager;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		JsonObject body = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
		String action = body.get("action").getAsString();
		System.out.println(action + " " + body);
		JsonObject answer = new JsonObject();
		if ("role".equals(action)) {
			String host = body.get("host").getAsString();
			synchronized (this) {
				if (origin == null) {
					origin = host;
				}
			}
			JsonArray origins = new JsonArray();
			answer.addProperty("host", host);
			if (origin.equals(host)) {
				answer.addProperty("type", "origin");
			} else {
				answer.addProperty("type", "edge");
				JsonObject link = new JsonObject();
				link.addProperty("host", origin);
				origins.add(link);
			}
			answer.add("origins", origins);
		}
		received.add(body);
		byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
