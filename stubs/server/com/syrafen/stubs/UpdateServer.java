/*
 * Stand-in for the update and error-report server (updates.example and
 * update-server.example), used by tests and the start on this machine.
 * It answers the update check (/software_updates/check), serves the builds it
 * holds and keeps the error reports posted to /error_reports/add.
 * The app uses plain http URLs with no port, so in use it binds 127.0.0.1:80;
 * tests point the host names at 127.0.0.1 with the JVM setting
 * -Djdk.net.hosts.file=<file with "127.0.0.1 updates.example update-server.example">.
 * Run alone: java com.syrafen.stubs.UpdateServer [port] [appName=apkFile ...]
 */
package com.syrafen.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UpdateServer {

	private final HttpServer server;
	private final Map<String, byte[]> builds = new HashMap<>();	// path -> apk bytes
	private final List<String> reports = new ArrayList<>();
	private final List<String> asked = new ArrayList<>();	// app names the checks asked about

	/** Binds 127.0.0.1:port (0 = any free port) and starts serving. */
	public UpdateServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static String buildPath(String appName) {
		return "/builds/" + URLEncoder.encode(appName, StandardCharsets.UTF_8) + ".apk";
	}

	/** Holds a build for the app (replacing an older one); returns the path it is served under. */
	public synchronized String addBuild(String appName, byte[] apk) {
		builds.put(buildPath(appName), apk.clone());
		return buildPath(appName);
	}

	/** Bodies of the error reports received so far, as they were sent. */
	public synchronized List<String> reports() {
		return new ArrayList<>(reports);
	}

	/** The app names that the update checks asked about so far, in order. */
	public synchronized List<String> asked() {
		return new ArrayList<>(asked);
	}

	private synchronized byte[] build(String path) {
		return builds.get(path);
	}

	private synchronized void addReport(String body) {
		reports.add(body);
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getRawPath();
		if (path.equals("/software_updates/check")) {
			send(ex, 200, check(ex.getRequestURI().getRawQuery()).getBytes(StandardCharsets.UTF_8));
		} else if (path.equals("/error_reports/add")) {
			if (!ex.getRequestMethod().equals("POST")) {
				send(ex, 405, "ERR:Raport wysy\u0142a si\u0119 metod\u0105 POST".getBytes(StandardCharsets.UTF_8));
				return;
			}
			addReport(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			send(ex, 200, "OK".getBytes(StandardCharsets.UTF_8));
		} else {
			// a build, whatever the method (the app asks with a GET)
			byte[] apk = build(path);
			if (apk != null)
				ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
			send(ex, apk == null ? 404 : 200, apk == null ? "Not found".getBytes(StandardCharsets.UTF_8) : apk);
		}
	}

	private synchronized String check(String query) {
		// (a malformed %-escape never gets here: HttpServer itself answers 400)
		Map<String, String> params = new HashMap<>();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			int eq = pair.indexOf('=');
			String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			params.putIfAbsent(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		String app = params.get("app_name");
		asked.add(app);
		if (app == null || app.isEmpty())
			return "ERR:Brak nazwy aplikacji (app_name)";
		if (params.get("app_imei") == null || params.get("app_imei").isEmpty())
			return "ERR:Brak numeru urz\u0105dzenia (app_imei)";
		return build(buildPath(app)) == null ? "no data" : "URL:" + buildPath(app);
	}

	private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
		if (!ex.getResponseHeaders().containsKey("Content-Type"))
			ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
		ex.close();
	}

	public static void main(String[] args) throws IOException {
		UpdateServer s = new UpdateServer(args.length > 0 ? Integer.parseInt(args[0]) : 80);
		for (int i = 1; i < args.length; i++) {
			int eq = args[i].indexOf('=');
			s.addBuild(args[i].substring(0, eq), Files.readAllBytes(Paths.get(args[i].substring(eq + 1))));
		}
		System.out.println("UpdateServer on 127.0.0.1:" + s.port());
	}
}
