/*
 * Holds an OAuth bearer token for FCM and the local time after which it must be refreshed.
 */
package telnolor.push.fcm;

import java.time.LocalDateTime;

public class AccessToken {

	private final String token;
	private final LocalDateTime expiresAt;

	AccessToken(String token, LocalDateTime expiresAt) {
		this.token = token;
		this.expiresAt = expiresAt;
	}

	public String getToken() {
		return token;
	}

	public LocalDateTime getExpiresAt() {
		return expiresAt;
	}
}
