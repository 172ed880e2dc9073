/*
 * Holds one immutable APNs push, assembled through Builder and read by ApnsService.push() to form
 * its request. deviceId goes into the URL path, topic and pushType into headers, and payload
 * becomes the body. Each instance draws a fresh random UUID as its id when it is constructed, so
 * building twice from one Builder gives two different ids. Builder fields left unset stay null,
 * and push() then leaves out the matching header.
 */
package telnolor.push.apns;

import java.util.UUID;

/** One push: the device token, its headers and the JSON payload; getId() is its apns-id. */
public class ApnsNotification {

	public enum PushType {
		alert,
		background,
		voip
	}

	/**
	 * Sent as the apns-id header, and returned as the push id when Apple echoes none back.
	 */
	private final String id = UUID.randomUUID().toString();
	private final String deviceId;
	private final String topic;
	private final PushType pushType;
	private final String payload;

	private ApnsNotification(Builder builder) {
		deviceId = builder.deviceId;
		topic = builder.topic;
		pushType = builder.pushType;
		payload = builder.payload;
	}

	public String getId() {
		return id;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public String getTopic() {
		return topic;
	}

	public PushType getPushType() {
		return pushType;
	}

	public String getPayload() {
		return payload;
	}

	@Override
	public String toString() {
		// The payload is left out, so logging a notification does not print message content.
		return "ApnsNotification{id=" + id + ", deviceId=" + deviceId + ", topic=" + topic + ", pushType=" + pushType + "}";
	}

	public static class Builder {

		private String deviceId;
		private String topic;
		private PushType pushType;
		private String payload;

		public Builder deviceId(String deviceId) {
			this.deviceId = deviceId;
			return this;
		}

		public Builder topic(String topic) {
			this.topic = topic;
			return this;
		}

		public Builder pushType(PushType pushType) {
			this.pushType = pushType;
			return this;
		}

		public Builder payload(String payload) {
			this.payload = payload;
			return this;
		}

		public ApnsNotification build() {
			return new ApnsNotification(this);
		}
	}
}
