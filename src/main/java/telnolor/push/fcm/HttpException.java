package telnolor.push.fcm;

/** A refused token request; its status follows the HTTP code, so that only retryable refusals are retried. */
public class HttpException
		extends FcmException {

	private final int statusCode;

	public HttpException(int statusCode, String message) {
		super(Status.of(statusCode), "HTTP " + statusCode + ": " + message);
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}
}
