package telnolor.push.apns;

/** Entry points to the APNs client: the service, the payload and the notification builders. */
public class APNS {

	public static ApnsService.Builder newService() {
		return new ApnsService.Builder();
	}

	public static ApnsPayload.Builder newPayload() {
		return new ApnsPayload.Builder();
	}

	public static ApnsNotification.Builder newNotification() {
		return new ApnsNotification.Builder();
	}
}
