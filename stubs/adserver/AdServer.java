/*
 * Stand-in for the SDK's ad server, for the tests and the example; the real server is not part of this
 * project. Run it from the project's root: java stubs/adserver/AdServer.java [port]   (8089 by default)
 *
 * GET /sdk/fetchAd (or /sdk_sandbox/fetchAd) answers the ads of inventory.tsv for the request's tag, each
 * with a fresh impr_id; GET /sdk/eventTracking prints a line per event; GET /<name>.png serves a creative
 * of this folder. A request to either call without app_key is refused with 400.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class AdServer {

	/** The folder of the inventory and the creatives. */
	private static final Path DIR = Paths.get("stubs", "adserver");

	/** The inventory lines: the tag, a tab, the ad. */
	private static List<String> inventory;

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		inventory = new ArrayList<String>();
		for (String line : Files.readAllLines(DIR.resolve("inventory.tsv"), StandardCharsets.UTF_8)) {
			if (!line.startsWith("#") && line.contains("\t")) {
				inventory.add(line);
			}
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", AdServer::handle);
		server.start();
		print("ad server listening on 127.0.0.1:" + port);
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
		String call = path.replaceFirst("^/(sdk|sdk_sandbox)/", "");
		if (path.matches("/[a-z_]+\\.png") && Files.exists(DIR.resolve(path.substring(1)))) {
			answer(exchange, 200, "image/png", Files.readAllBytes(DIR.resolve(path.substring(1))));
		} else if (call.equals(path) || !(call.equals("fetchAd") || call.equals("eventTracking"))) {
			answer(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		} else if (query.get("app_key") == null) {
			print(call + " refused: no app_key");
			answer(exchange, 400, "text/plain", "app_key missing".getBytes(StandardCharsets.UTF_8));
		} else if (call.equals("fetchAd")) {
			String tag = query.getOrDefault("tag", "-");
			String host = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
			List<String> ads = new ArrayList<String>();
			for (String line : inventory) {
				if (line.substring(0, line.indexOf('\t')).equals(tag)) {
					String ad = line.substring(line.indexOf('\t') + 1).replace("\"url\":\"/", "\"url\":\"" + host);
					ads.add("{\"impr_id\":\"" + UUID.randomUUID() + "\"," + ad.substring(1));
				}
			}
			print("fetchAd tag=" + tag + " ads=" + ads.size());
			answer(exchange, 200, "application/json", ("[" + String.join(",", ads) + "]").getBytes(StandardCharsets.UTF_8));
		} else {
			String line = "event=" + query.get("event") + " tag=" + query.getOrDefault("tag", "-");
			for (String key : new String[] {"impr_id", "pkg", "referrer"}) {
				if (query.containsKey(key)) {
					line += " " + key + "=" + query.get(key);
				}
			}
			print(line);
			answer(exchange, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
		}
	}

	private static Map<String, String> parseQuery(String rawQuery) {
		Map<String, String> query = new HashMap<String, String>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				String[] parts = pair.split("=", 2);
				query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
						parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
			}
		}
		return query;
	}

	private static void answer(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static synchronized void print(String line) {
		System.out.println(line);
		System.out.flush();
	}
}
