// Stand-in for Apple's APNs server on this machine: HTTPS on 127.0.0.2:443 for api.push.apple.com and api.sandbox.push.apple.com.
package standin;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.*;

import com.sun.net.httpserver.*;

import groovy.json.JsonSlurper;

public class ApnsStandIn {

	public record Push(String environment, String token, String pushType, String topic, String priority, String payload) {
	}

	/** The pushes accepted, in order. */
	public final List<Push> pushes = new CopyOnWriteArrayList<>();
	private final Map<String, Set<String>> devices = new ConcurrentHashMap<>();
	private final Set<String> unregistered = ConcurrentHashMap.newKeySet();
	private final AtomicInteger unavailable = new AtomicInteger();
	private HttpsServer server;

	public void addDevice(String environment, String token) {
		devices.computeIfAbsent(environment, e -> ConcurrentHashMap.newKeySet()).add(token);
	}

	public void addUnregistered(String token) {
		unregistered.add(token);
	}

	/** Test control: the next n requests get 503 ServiceUnavailable. */
	public void unavailable(int n) {
		unavailable.set(n);
	}

	public void start() throws Exception {
		TrustManager anyClient = new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		};
		server = HttpsServer.create(new InetSocketAddress("127.0.0.2", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(StandIns.sslContext(new TrustManager[]{anyClient})) {
			public void configure(HttpsParameters params) {
				SSLParameters parameters = getSSLContext().getDefaultSSLParameters();
				parameters.setWantClientAuth(true);
				params.setSSLParameters(parameters);
			}
		});
		server.createContext("/3/device/", this::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		var headers = exchange.getRequestHeaders();
		String environment = String.valueOf(headers.getFirst("Host")).startsWith("api.sandbox.") ? "sandbox" : "production";
		String token = exchange.getRequestURI().getPath().substring("/3/device/".length());
		String payload = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String auth = headers.getFirst("authorization");
		String reason = null;
		int status = 200;
		if (unavailable.getAndUpdate(n -> Math.max(n - 1, 0)) > 0) {
			status = 503; reason = "ServiceUnavailable";
		} else if (auth == null && !hasClientCertificate((HttpsExchange) exchange)) {
			status = 403; reason = "MissingProviderToken";
		} else if (auth != null && !wellFormedJwt(auth)) {
			status = 403; reason = "InvalidProviderToken";
		} else if (unregistered.contains(token)) {
			status = 410; reason = "Unregistered";
		} else if (!devices.getOrDefault(environment, Set.of()).contains(token)) {
			status = 400; reason = "BadDeviceToken";
		}
		if (reason != null) {
			byte[] body = ("{\"reason\":\"" + reason + "\"}").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(status, body.length);
			exchange.getResponseBody().write(body);
		} else {
			Push push = new Push(environment, token, headers.getFirst("apns-push-type"), headers.getFirst("apns-topic"),
								 headers.getFirst("apns-priority"), payload);
			pushes.add(push);
			System.out.println("APNs stand-in accepted " + push);
			String id = headers.getFirst("apns-id");
			exchange.getResponseHeaders().set("apns-id", id != null ? id : UUID.randomUUID().toString());
			exchange.sendResponseHeaders(200, -1);
		}
		exchange.close();
	}

	private static boolean hasClientCertificate(HttpsExchange exchange) {
		try {
			return exchange.getSSLSession().getPeerCertificates().length > 0;
		} catch (SSLPeerUnverifiedException e) {
			return false;
		}
	}

	/** "bearer" and an ES256 JWT whose header has kid and whose claims have iss and iat. */
	private static boolean wellFormedJwt(String auth) {
		String[] parts = auth.replaceFirst("(?i)^bearer ", "").split("\\.");
		try {
			Base64.Decoder decoder = Base64.getUrlDecoder();
			Map<?, ?> header = (Map<?, ?>) new JsonSlurper().parse(decoder.decode(parts[0]));
			Map<?, ?> claims = (Map<?, ?>) new JsonSlurper().parse(decoder.decode(parts[1]));
			return parts.length == 3 && "ES256".equals(header.get("alg")) && header.get("kid") instanceof String &&
					claims.get("iss") instanceof String && claims.get("iat") instanceof Number && decoder.decode(parts[2]).length == 64;
		} catch (RuntimeException e) {
			return false;
		}
	}
}
