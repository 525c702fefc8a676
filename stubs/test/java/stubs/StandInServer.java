/*
 * Stand-in for two servers that can't be had here, on this machine only: the install-statistics
 * server (POST /stats takes a report, prints it and keeps it) and WeChat's OAuth server
 * (GET /sns/oauth2/access_token issues a token for a login code).
 * Start: java -cp target/test-classes stubs.StandInServer [port], 8765 by default as in the manifest.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class StandInServer {
	public static final int PORT = 8765;
	public static final List<String> reports = new CopyOnWriteArrayList<>();

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/stats", exchange -> {
			String report = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			System.out.println("stats server <- " + report);
			reports.add(report);
			answer(exchange, "ok");
		});
		server.createContext("/sns/oauth2/access_token", exchange -> {
			Map<String, String> query = new HashMap<>();
			for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
				String[] kv = pair.split("=", 2);
				query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
			System.out.println("oauth server <- " + query);
			String code = query.get("code");
			// Any non-empty code passes and may be reused, while WeChat's server accepts each
			// login code only once.
			if (!"authorization_code".equals(query.get("grant_type")) || code == null || code.isEmpty()
					|| query.get("appid") == null || query.get("secret") == null) {
				answer(exchange, "{\"errcode\":40029,\"errmsg\":\"invalid code\"}");
				return;
			}
			String user = UUID.nameUUIDFromBytes((query.get("appid") + code).getBytes(StandardCharsets.UTF_8)).toString();
			answer(exchange, "{\"access_token\":\"" + UUID.randomUUID() + "\",\"expires_in\":7200,"
					+ "\"refresh_token\":\"" + UUID.randomUUID() + "\",\"openid\":\"o" + user
					+ "\",\"scope\":\"snsapi_userinfo\",\"unionid\":\"u" + user + "\"}");
		});
		server.start();
		return server;
	}

	private static void answer(HttpExchange exchange, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException {
		start(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
		System.out.println("stand-in servers on localhost:" + (args.length > 0 ? args[0] : PORT));
	}
}
