/*
 * Loads a Google service-account JSON and uses its key to request OAuth access tokens for FCM. The
 * constructor pulls project_id, client_email, token_uri and the RSA private key. Any missing or
 * malformed value surfaces as an IOException. refreshToken() signs an RS256 JWT grant with that
 * key, posts it to token_uri, and turns the answer into an AccessToken or a failed future.
 */
package telnolor.push.fcm;

import groovy.json.JsonOutput;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.LocalDateTime;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/** A Google service account: signs RS256 JWT grants for FCM access tokens. */
public class Credentials {

	private static final Base64.Encoder BASE64 = Base64.getUrlEncoder().withoutPadding();

	private final String projectId;
	private final String clientEmail;
	private final String tokenUri;
	private final PrivateKey privateKey;

	private Credentials(String json) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
		try {
			// parse() returns an empty map for text that is not a JSON object, so bad input fails
			// below as a missing key.
			Map<String, Object> account = FcmBodyHandler.parse(json);
			projectId = FcmUtil.validateString(account, "project_id");
			clientEmail = FcmUtil.validateString(account, "client_email");
			// URI.create rejects a malformed address with an IllegalArgumentException, which the
			// catch turns into an IOException.
			tokenUri = URI.create(FcmUtil.validateString(account, "token_uri")).toString();
			// Strips the PEM armor lines; the MIME decoder then skips the line breaks left between
			// base64 lines.
			byte[] key = Base64.getMimeDecoder().decode(FcmUtil.validateString(account, "private_key").replaceAll("-----[^-]+-----", ""));
			privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(key));
		} catch (RuntimeException e) {
			throw new IOException("Not a service account: " + e.getMessage(), e);
		}
	}

	public static Credentials fromString(String json) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
		return new Credentials(json);
	}

	public static Credentials fromFile(File file) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
		return new Credentials(Files.readString(file.toPath()));
	}

	public String getProjectId() {
		return projectId;
	}

	public CompletableFuture<AccessToken> refreshToken(HttpClient httpClient) {
		long now = System.currentTimeMillis() / 1000;
		// The grant asks for the Firebase messaging scope and is valid for one hour from now, in
		// epoch seconds.
		String claims = JsonOutput.toJson(Map.of("iss", clientEmail, "scope", "https://www.googleapis.com/auth/firebase.messaging",
												 "aud", tokenUri, "iat", now, "exp", now + 3600));
		String jwt = encode("{\"alg\":\"RS256\",\"typ\":\"JWT\"}") + "." + encode(claims);
		try {
			Signature signature = Signature.getInstance("SHA256withRSA");
			signature.initSign(privateKey);
			signature.update(jwt.getBytes(StandardCharsets.UTF_8));
			// The signature is appended as the third base64url segment, completing
			// header.claims.signature.
			jwt += "." + BASE64.encodeToString(signature.sign());
		} catch (GeneralSecurityException e) {
			return CompletableFuture.failedFuture(e);
		}
		HttpRequest request = HttpRequest.newBuilder(URI.create(tokenUri))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString("grant_type=urn%3Aietf%3Aparams%3Aoauth%3Agrant-type%3Ajwt-bearer&assertion=" + jwt))
				.build();
		return httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString()).thenApply(response -> {
			Map<String, Object> body = FcmBodyHandler.parse(response.body());
			// Error bodies are parsed first so that OAuth's error and error_description fields can
			// enter the message.
			if (response.statusCode() != 200) {
				Object error = body.get("error");
				Object description = body.get("error_description");
				// For example, error "invalid_grant" with description "Invalid JWT" gives
				// "invalid_grant: Invalid JWT". When there is no error field, the raw body is
				// used. Thrown inside thenApply, the exception reaches callers wrapped in a
				// CompletionException.
				throw new HttpException(response.statusCode(), error == null ? response.body() : error + (description == null ? "" : ": " + description));
			}
			// A missing or non-numeric expires_in falls back to 3600 seconds.
			long expiresIn = body.get("expires_in") instanceof Number seconds ? seconds.longValue() : 3600;
			// The expiry is counted from when the answer is handled, in local time, not from the
			// token's issue time.
			return new AccessToken(FcmUtil.validateString(body, "access_token"), LocalDateTime.now().plusSeconds(expiresIn));
		});
	}

	private static String encode(String json) {
		return BASE64.encodeToString(json.getBytes(StandardCharsets.UTF_8));
	}
}
