// Stand-in for FCM and Google's OAuth token endpoint on this machine: one HTTPS server on 127.0.0.3:443 for both host names.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import groovy.json.JsonOutput;
import groovy.json.JsonSlurper;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class FcmStandIn {

	public record Accepted(String name, String bearer, Map<?, ?> message) {
	}

	private final Set<String> devices = ConcurrentHashMap.newKeySet();
	private final Set<String> deletedAccounts = ConcurrentHashMap.newKeySet();
	private final Map<String, Long> tokens = new ConcurrentHashMap<>();
	private final List<Accepted> accepted = new CopyOnWriteArrayList<>();
	private final AtomicInteger sendAttempts = new AtomicInteger();
	private final AtomicInteger unavailable = new AtomicInteger();
	private volatile int expiresIn = 3600;
	private HttpsServer server;

	public void addDevice(String token) {
		devices.add(token);
	}

	public void deleteAccount(String clientEmail) {
		deletedAccounts.add(clientEmail);
	}

	public void expiresIn(int seconds) {
		expiresIn = seconds;
	}

	public void unavailable(int sends) {
		unavailable.set(sends);
	}

	public int tokensIssued() {
		return tokens.size();
	}

	public int sendAttempts() {
		return sendAttempts.get();
	}

	public List<Accepted> accepted() {
		return accepted;
	}

	public void start() throws Exception {
		server = HttpsServer.create(new InetSocketAddress("127.0.0.3", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(StandIns.sslContext(null)));
		server.createContext("/token", this::token);
		server.createContext("/v1/projects/", this::send);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void token(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<>();
		for (String pair : read(exchange).split("&")) {
			form.put(pair.replaceFirst("=.*", ""), URLDecoder.decode(pair.replaceFirst("^[^=]*=", ""), StandardCharsets.UTF_8));
		}
		String[] jwt = form.getOrDefault("assertion", "").split("\\.", -1);
		Map<?, ?> header = json(jwt[0], true), claims = json(jwt.length > 1 ? jwt[1] : "", true);
		String problem = !"urn:ietf:params:oauth:grant-type:jwt-bearer".equals(form.get("grant_type")) ? "Invalid grant type"
				: !"RS256".equals(header.get("alg")) || jwt.length != 3 || jwt[2].isEmpty() ? "Invalid JWT Signature."
				: !claims.keySet().containsAll(List.of("iss", "aud", "iat", "exp")) ? "Invalid JWT: missing claims"
				: deletedAccounts.contains(claims.get("iss")) ? "Invalid grant: account not found" : null;
		if (problem != null) {
			answer(exchange, 400, Map.of("error", "invalid_grant", "error_description", problem));
			return;
		}
		String token = "ya29." + UUID.randomUUID();
		tokens.put(token, System.currentTimeMillis() + expiresIn * 1000L);
		answer(exchange, 200, Map.of("access_token", token, "expires_in", expiresIn, "token_type", "Bearer"));
	}

	private void send(HttpExchange exchange) throws IOException {
		int attempt = sendAttempts.incrementAndGet();
		String bearer = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).replaceFirst("^Bearer ", "");
		Long expiry = tokens.get(bearer);
		Map<?, ?> message = json(read(exchange), false).get("message") instanceof Map<?, ?> fields ? fields : Map.of();
		if (expiry == null || expiry <= System.currentTimeMillis()) {
			error(exchange, 401, "UNAUTHENTICATED", null, "Request had invalid authentication credentials.");
		} else if (unavailable.getAndUpdate(n -> Math.max(n - 1, 0)) > 0) {
			error(exchange, 503, "UNAVAILABLE", "UNAVAILABLE", "The service is currently unavailable.");
		} else if (!devices.contains(message.get("token"))) {
			error(exchange, 404, "NOT_FOUND", "UNREGISTERED", "Requested entity was not found.");
		} else {
			String name = "projects/" + exchange.getRequestURI().getPath().split("/")[3] + "/messages/" + attempt;
			System.out.println("FCM stand-in accepted " + name + ": " + JsonOutput.toJson(message));
			accepted.add(new Accepted(name, bearer, message));
			answer(exchange, 200, Map.of("name", name));
		}
	}

	private static void error(HttpExchange exchange, int code, String status, String errorCode, String message) throws IOException {
		Map<String, Object> error = new HashMap<>(Map.of("code", code, "status", status, "message", message));
		if (errorCode != null) {
			error.put("details", List.of(Map.of("@type", "type.googleapis.com/google.firebase.fcm.v1.FcmError", "errorCode", errorCode)));
		}
		answer(exchange, code, Map.of("error", error));
	}

	private static Map<?, ?> json(String text, boolean base64) {
		try {
			String json = base64 ? new String(Base64.getUrlDecoder().decode(text), StandardCharsets.UTF_8) : text;
			return new JsonSlurper().parseText(json) instanceof Map<?, ?> map ? map : Map.of();
		} catch (RuntimeException e) {
			return Map.of();
		}
	}

	private static String read(HttpExchange exchange) throws IOException {
		return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
	}

	private static void answer(HttpExchange exchange, int code, Map<String, ?> body) throws IOException {
		byte[] bytes = JsonOutput.toJson(body).getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(code, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}
