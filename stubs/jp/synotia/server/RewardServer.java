/*
 * Stand-in for the Noah reward server, which can't be had here: a small HTTP server on the JDK's
 * com.sun.net.httpserver. It takes the finish and cancel reports that jp.synotia.sdk.NoahNetwork sends,
 * checks their HMAC signature with the shared secret (403 when it does not match), answers with a JSON
 * object made from what it received, and keeps every request so that a run can show them.
 */
package jp.synotia.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class RewardServer {
	private static final String SIGNATURE = "&signature=";

	public static class Request {
		public final String path;
		public final Map<String, String> params;

		Request(String path, Map<String, String> params) {
			this.path = path;
			this.params = params;
		}

		@Override
		public String toString() {
			return path + " " + params;
		}
	}

	private final HttpServer mServer;
	private final String mSecretKey;
	private final List<Request> mRequests = new CopyOnWriteArrayList<Request>();

	public RewardServer(int port, String secretKey) throws IOException {
		mSecretKey = secretKey;
		mServer = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		mServer.createContext("/video/finish", this::handle);
		mServer.createContext("/video/cancel", this::handle);
		mServer.start();
	}

	public List<Request> getRequests() {
		return mRequests;
	}

	public void stop() {
		mServer.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		int at = body.lastIndexOf(SIGNATURE);
		String signed = at < 0 ? body : body.substring(0, at);
		Map<String, String> params = new TreeMap<String, String>();
		for (String pair : signed.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		mRequests.add(new Request(exchange.getRequestURI().getPath(), params));

		int status = 200;
		String answer = new JSONObject(params).toString();
		if (at < 0 || !sign(signed).equals(body.substring(at + SIGNATURE.length()))) {
			status = 403;
			answer = "{\"error\":\"signature does not match\"}";
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private String sign(String text) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(mSecretKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			StringBuilder hex = new StringBuilder();
			for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
