/*
 * Sends pushes to APNs. The constructor loads the optional ES256 key and the optional .p12 client
 * certificate and fixes one TLS context, which trusts servers by a fingerprint whitelist instead
 * of the JDK default when one is given. push() turns an ApnsNotification into a POST to
 * /3/device/<token>, adds a bearer JWT from token() when a key is loaded, and sends it through
 * client(), which replaces the HttpClient after a long idle spell. The JWT, the client, its last
 * use and the stopped flag are shared state, touched only inside synchronized methods. After
 * stop(), every push fails.
 */
package telnolor.push.apns;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import groovy.json.JsonOutput;
import groovy.json.JsonSlurper;

/** Sends pushes to Apple's APNs with token auth (ES256 JWT) and/or a TLS client certificate. */
public class ApnsService {

	/**
	 * The Builder's default whitelist. Being empty, it keeps the JDK's default trust.
	 */
	public static final String[] WHITELISTED_HASHES = new String[0];
	/**
	 * Seconds a signed JWT is reused before token() signs a new one: 3000, that is 50 minutes.
	 */
	private static final long TOKEN_LIFETIME = 50 * 60;

	/**
	 * Maps Apple's reason strings to types, each flagged with whether a refused push is worth
	 * resending. Only the rate-limit and server-side reasons are flagged true.
	 */
	public enum ErrorType {
		badDeviceToken("BadDeviceToken", false),
		deviceTokenNotForTopic("DeviceTokenNotForTopic", false),
		unregistred("Unregistered", false),
		tooManyRequests("TooManyRequests", true),
		internalServerError("InternalServerError", true),
		serviceUnavailable("ServiceUnavailable", true),
		shutdown("Shutdown", true),
		other(null, false);

		private final String reason;
		private final boolean retry;

		ErrorType(String reason, boolean retry) {
			this.reason = reason;
			this.retry = retry;
		}

		public boolean shouldRetry() {
			return retry;
		}

		/** The type of Apple's reason string; other for an unknown one. */
		public static ErrorType of(String reason) {
			// other is skipped by the null check and used only as the fallback. For example,
			// of("Unregistered") gives unregistred, while of("BadTopic") or of(null) gives other.
			return Arrays.stream(values()).filter(type -> type.reason != null && type.reason.equals(reason)).findFirst().orElse(other);
		}
	}

	private final String host;
	private final SSLContext sslContext;
	private final long keepAliveMillis;
	private final String keyId;
	private final String teamId;
	private final PrivateKey key;
	/**
	 * Recreated by client() after idling and dropped by stop(). It shares the instance lock with
	 * lastUse and stopped.
	 */
	private HttpClient client;
	private long lastUse;
	private boolean stopped;
	/**
	 * The cached bearer token and its issue time in epoch seconds; only token() sets them.
	 */
	private String jwt;
	private long jwtIssuedAt;

	private ApnsService(Builder builder) throws InvalidKeySpecException, NoSuchAlgorithmException, IOException {
		// With the Builder's default, production is true, so pushes go to the production host
		// unless withAppleDestination(false) was called.
		host = builder.production ? "api.push.apple.com" : "api.sandbox.push.apple.com";
		// Converts seconds to milliseconds. A value of 0 makes client() keep its first HttpClient
		// for good.
		keepAliveMillis = builder.keepAliveTimeout * 1000L;
		keyId = builder.keyId;
		teamId = builder.teamId;
		// Inline PEM text wins over keyPath. With neither, key stays null and push() sends no
		// authorization header.
		String pem = builder.key != null ? builder.key : builder.keyPath != null ? Files.readString(Path.of(builder.keyPath)) : null;
		// The regex strips the BEGIN/END armor lines, and the MIME decoder skips the line breaks.
		// What remains must decode to a PKCS#8 EC private key, or generatePrivate throws
		// InvalidKeySpecException.
		key = pem == null ? null : KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(
				Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""))));
		// Normalizes each fingerprint so that "AB:CD" and "abcd" match the lowercase,
		// separator-free hex that Whitelist computes. Blank entries are dropped, so an array
		// holding only empty strings leaves the default trust in place.
		Set<String> whitelist = Arrays.stream(builder.whitelist)
				.map(hash -> hash.replace(":", "").toLowerCase())
				.filter(hash -> !hash.isBlank())
				.collect(Collectors.toSet());
		try {
			KeyManager[] keyManagers = null;
			// Key managers are built only when a certificate was given. Otherwise they stay null
			// and TLS presents no client certificate.
			if (builder.certBase64 != null || builder.certPath != null) {
				KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				// One password opens both the store and the key inside it. keyStore() prefers the
				// base64 text over the path.
				factory.init(APNSUtil.keyStore(builder.certPath, builder.certBase64, builder.certPassword),
							 APNSUtil.password(builder.certPassword));
				keyManagers = factory.getKeyManagers();
			}
			sslContext = SSLContext.getInstance("TLS");
			// Null trust managers mean the JDK's default trust. This one SSLContext is reused by
			// every HttpClient that client() creates.
			sslContext.init(keyManagers, whitelist.isEmpty() ? null : new TrustManager[]{new Whitelist(whitelist)}, null);
		} catch (NoSuchAlgorithmException e) {
			throw e;
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	/** Completes with the apns-id, or fails with ApnsServiceException carrying Apple's reason. */
	public CompletableFuture<String> push(ApnsNotification notification) {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("https://" + host + "/3/device/" + notification.getDeviceId()))
				.header("apns-id", notification.getId())
				.header("apns-priority", notification.getPushType() == ApnsNotification.PushType.background ? "5" : "10")
				.POST(HttpRequest.BodyPublishers.ofString(notification.getPayload()));
		if (notification.getPushType() != null) {
			request.header("apns-push-type", notification.getPushType().name());
		}
		if (notification.getTopic() != null) {
			request.header("apns-topic", notification.getTopic());
		}
		try {
			// Without a key, the push relies on the TLS client certificate alone to authenticate.
			if (key != null) {
				request.header("authorization", "bearer " + token());
			}
			return client().sendAsync(request.build(), HttpResponse.BodyHandlers.ofString()).thenApply(response -> {
				if (response.statusCode() == 200) {
					// Prefers the apns-id that Apple returns and falls back to the id the request
					// sent.
					return response.headers().firstValue("apns-id").orElse(notification.getId());
				}
				// A blank body gives a null reason, which ErrorType.of() turns into other.
				Object reason = response.body().isBlank() ? null
						: ((Map<?, ?>) new JsonSlurper().parseText(response.body())).get("reason");
				// Wrapping the exception keeps the ApnsServiceException as the direct cause. A
				// caller's get() then throws an ExecutionException whose getCause() is this
				// exception, which is how the provider tests read the error type.
				throw new CompletionException(new ApnsServiceException(response.statusCode(), (String) reason));
			});
		} catch (GeneralSecurityException | IllegalStateException e) {
			return CompletableFuture.failedFuture(e);
		}
	}

	public synchronized void stop() {
		// No method resets stopped, so a stopped service cannot be started again.
		stopped = true;
		client = null;
	}

	/** A new client when the last one has been idle longer than the keep-alive timeout. */
	private synchronized HttpClient client() {
		if (stopped) {
			throw new IllegalStateException("APNs service stopped");
		}
		long now = System.currentTimeMillis();
		// For example, with a 30 s timeout and a last use 40 s ago, a new client replaces the old
		// one, which is simply dropped. With a 0 timeout, only a missing client is created.
		if (client == null || keepAliveMillis > 0 && now - lastUse > keepAliveMillis) {
			client = HttpClient.newBuilder().sslContext(sslContext).build();
		}
		// Each call counts as a use, even when the request it serves then fails.
		lastUse = now;
		return client;
	}

	/**
	 * One JWT serves every push until it ages out. Callers must have checked that key is non-null.
	 */
	private synchronized String token() throws GeneralSecurityException {
		long now = System.currentTimeMillis() / 1000;
		// For example, a token issued at second 1000 is reused up to second 3999 and replaced at
		// 4000.
		if (jwt == null || now - jwtIssuedAt >= TOKEN_LIFETIME) {
			// toJson quotes keyId and teamId as JSON strings, escaping any quotes inside them.
			String content = base64Url("{\"alg\":\"ES256\",\"kid\":" + JsonOutput.toJson(keyId) + "}") + "." +
					base64Url("{\"iss\":" + JsonOutput.toJson(teamId) + ",\"iat\":" + now + "}");
			// The P1363 format yields the raw r||s signature that an ES256 JWT carries, rather
			// than the DER encoding that plain SHA256withECDSA produces.
			Signature signature = Signature.getInstance("SHA256withECDSAinP1363Format");
			signature.initSign(key);
			// The signing input is the ASCII text header.claims, since base64url output is pure
			// ASCII.
			signature.update(content.getBytes(StandardCharsets.US_ASCII));
			jwt = content + "." + Base64.getUrlEncoder().withoutPadding().encodeToString(signature.sign());
			jwtIssuedAt = now;
		}
		return jwt;
	}

	/**
	 * JWT segments use URL-safe base64 without '=' padding.
	 */
	private static String base64Url(String json) {
		return Base64.getUrlEncoder().withoutPadding().encodeToString(json.getBytes(StandardCharsets.UTF_8));
	}

	/** Trusts a server when one certificate of its chain has a whitelisted SHA-256 fingerprint. */
	private record Whitelist(Set<String> hashes) implements X509TrustManager {

		/**
		 * Trust depends only on a fingerprint match. For example, whitelisting an intermediate
		 * certificate accepts any server chain that contains it.
		 */
		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			try {
				for (X509Certificate certificate : chain) {
					// HexFormat.of() prints lowercase hex without separators, the same form the
					// constructor gave the whitelist.
					if (hashes.contains(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded())))) {
						return;
					}
				}
			} catch (NoSuchAlgorithmException e) {
				throw new CertificateException(e);
			}
			// An empty chain also ends here.
			throw new CertificateException("No certificate of the server's chain is whitelisted");
		}

		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			// The context is used only as a client, so no peer client is ever accepted.
			throw new CertificateException("Client certificates are not trusted");
		}

		public X509Certificate[] getAcceptedIssuers() {
			return new X509Certificate[0];
		}
	}

	public static class Builder {

		private String[] whitelist = WHITELISTED_HASHES;
		private String keyId;
		private String key;
		private String keyPath;
		private String teamId;
		private String certPath;
		private String certBase64;
		private String certPassword;
		/**
		 * Defaults to Apple's production host.
		 */
		private boolean production = true;
		/**
		 * 0 unless set, so the first HttpClient is kept.
		 */
		private int keepAliveTimeout;

		/** SHA-256 fingerprints in hex (case and colons ignored); none keeps the JDK's default trust. */
		public Builder withWhitelistedCertificates(String[] hashes) {
			// null restores the default whitelist instead of leaving a null array for the
			// constructor to stream.
			whitelist = hashes == null ? WHITELISTED_HASHES : hashes;
			return this;
		}

		/** Token auth with the .p8 key as PEM text, else from its file; none when both are null. */
		public Builder withEncryptionKey(String keyId, String key, String keyPath, String teamId) {
			this.keyId = keyId;
			this.key = key;
			this.keyPath = keyPath;
			this.teamId = teamId;
			return this;
		}

		/** The TLS client certificate from a .p12 as base64 text, else from its file; none when both are null. */
		public Builder withCert(String path, String base64, String password) {
			certPath = path;
			certBase64 = base64;
			certPassword = password;
			return this;
		}

		public Builder withAppleDestination(boolean production) {
			this.production = production;
			return this;
		}

		/** 0: the JDK's default; else a connection idle longer than that is not reused. */
		public Builder withKeepAliveTimeout(int seconds) {
			keepAliveTimeout = seconds;
			return this;
		}

		public ApnsService build() throws InvalidKeySpecException, NoSuchAlgorithmException, IOException {
			return new ApnsService(this);
		}
	}
}
