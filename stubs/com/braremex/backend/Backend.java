package com.braremex.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Stand-in for the app's backend: an HTTP server on this machine's loopback that serves the apps
 * of stubs/backend.json and the pictures in stubs/, and keeps in memory what the app sends.
 * Paths, as the app's strings name them: /app/ID (the app's JSON), /app/ID/device,
 * /app/ID/mailing_list, /app/ID/promo, /app/ID/login, /app/ID/logout, /app/ID/facebook, /img/FILE.
 */
public class Backend implements HttpHandler {

	private final JSONObject apps;

	private final HttpServer server;

	/** Registered devices and the ids given to them */
	public final Map<String, String> devices = new HashMap<String, String>();

	/** The emails posted to each app's mailing list */
	public final Map<String, List<String>> mailingLists = new HashMap<String, List<String>>();

	/** Each app's Facebook users, by access token */
	public final Map<String, Map<String, Integer>> facebookUsers = new HashMap<String, Map<String, Integer>>();

	public Backend(int port) throws Exception {
		apps = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs", "backend.json")), StandardCharsets.UTF_8));
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException {
		String[] path = exchange.getRequestURI().getPath().split("/");
		Map<String, String> form = new HashMap<String, String>();
		for(String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			String[] field = pair.split("=", 2);
			if(field.length == 2) {
				form.put(URLDecoder.decode(field[0], StandardCharsets.UTF_8), URLDecoder.decode(field[1], StandardCharsets.UTF_8));
			}
		}
		byte[] body;
		int status = 200;
		try {
			if(path[1].equals("img")) {
				body = Files.readAllBytes(Paths.get("stubs", path[2]));
			}
			else {
				body = answer(apps.getJSONObject(path[2]), path[2], path.length > 3 ? path[3] : "", form).toString().getBytes(StandardCharsets.UTF_8);
			}
		} catch(Exception e) {
			status = 404;
			body = "{}".getBytes(StandardCharsets.UTF_8);
		}
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private Object answer(JSONObject app, String appId, String action, Map<String, String> form) throws Exception {
		switch(action) {
		case "":
			return app.getJSONObject("app");
		case "device":
			// the same device keeps its id
			devices.putIfAbsent(form.get("device"), "ab-" + (devices.size() + 1));
			return new JSONObject().put("appsbuilderid", devices.get(form.get("device")));
		case "mailing_list":
			mailingLists.computeIfAbsent(appId, id -> new ArrayList<String>()).add(form.get("email"));
			return new JSONObject().put("success", true);
		case "promo":
			return new JSONObject().put("message", app.optString("promo"));
		case "login":
			String password = app.getJSONObject("accounts").optString(String.valueOf(form.get("username")), null);
			return new JSONObject().put("success", password != null && password.equals(form.get("password")));
		case "logout":
			return new JSONObject().put("success", true);
		case "facebook":
			// the same token is the same user
			Map<String, Integer> users = facebookUsers.computeIfAbsent(appId, id -> new HashMap<String, Integer>());
			users.putIfAbsent(form.get("token"), users.size() + 1);
			return new JSONObject().put("user_profile", new JSONObject().put("id", users.get(form.get("token"))));
		default:
			throw new IOException("no such path");
		}
	}
}
