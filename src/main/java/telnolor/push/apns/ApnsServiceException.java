package telnolor.push.apns;

/** APNs refused a push; the error type comes from Apple's reason. */
public class ApnsServiceException extends Exception {

	private final ApnsService.ErrorType errorType;

	public ApnsServiceException(int status, String reason) {
		super("APNs answered " + status + ": " + reason);
		errorType = ApnsService.ErrorType.of(reason);
	}

	public ApnsService.ErrorType getErrorType() {
		return errorType;
	}

	public boolean isErrorType(ApnsService.ErrorType type) {
		return errorType == type;
	}
}
