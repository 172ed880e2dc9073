/*
 * Unchecked FCM failure carrying a Status. Status comes from an FCM error name or an HTTP code.
 */
package telnolor.push.fcm;

public class FcmException
		extends RuntimeException {

	public enum Status {
		UNSPECIFIED_ERROR,
		INVALID_ARGUMENT,
		UNREGISTERED,
		SENDER_ID_MISMATCH,
		QUOTA_EXCEEDED,
		UNAVAILABLE,
		INTERNAL,
		THIRD_PARTY_AUTH_ERROR,
		UNAUTHENTICATED;

		static Status of(Object name) {
			for (Status status : values()) {
				// Matches names exactly, so a non-string or unknown value gives UNSPECIFIED_ERROR.
				if (status.name().equals(name)) {
					return status;
				}
			}
			return UNSPECIFIED_ERROR;
		}

		static Status of(int httpCode) {
			return switch (httpCode) {
				case 400 -> INVALID_ARGUMENT;
				case 401 -> UNAUTHENTICATED;
				case 429 -> QUOTA_EXCEEDED;
				case 500 -> INTERNAL;
				case 503 -> UNAVAILABLE;
				// For example, 404 gives UNSPECIFIED_ERROR.
				default -> UNSPECIFIED_ERROR;
			};
		}
	}

	private final Status status;

	public FcmException(Status status, String message) {
		super(message);
		this.status = status;
	}

	public Status getStatus() {
		return status;
	}
}
