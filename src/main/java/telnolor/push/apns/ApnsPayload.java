/*
 * Collects alert texts, aps keys and custom fields into three insertion-ordered maps and
 * serializes them with Groovy's JsonOutput in build(). Setters only record values, so they may be
 * called in any order, and a repeated call overwrites the earlier value. Only build() decides the
 * layout of the JSON.
 */
package telnolor.push.apns;

import java.util.LinkedHashMap;
import java.util.Map;

import groovy.json.JsonOutput;

/** The JSON payload of a push: Apple's "aps" dictionary and custom fields. */
public class ApnsPayload {

	/** A null value sets nothing. */
	public static class Builder {

		private final Map<String, Object> alert = new LinkedHashMap<>();
		private final Map<String, Object> aps = new LinkedHashMap<>();
		private final Map<String, Object> custom = new LinkedHashMap<>();

		public Builder title(String title) {
			return put(alert, "title", title);
		}

		public Builder subtitle(String subtitle) {
			return put(alert, "subtitle", subtitle);
		}

		public Builder body(String body) {
			return put(alert, "body", body);
		}

		public Builder badge(Integer badge) {
			return put(aps, "badge", badge);
		}

		public Builder sound(String sound) {
			return put(aps, "sound", sound);
		}

		public Builder category(String category) {
			return put(aps, "category", category);
		}

		public Builder threadId(String threadId) {
			return put(aps, "thread-id", threadId);
		}

		public Builder mutableContent(int mutableContent) {
			return put(aps, "mutable-content", mutableContent);
		}

		/**
		 * Sets content-available to 1, the aps flag for a push that wakes the app without showing
		 * anything.
		 */
		public Builder instantDeliveryOrSilentNotification() {
			return put(aps, "content-available", 1);
		}

		public Builder customField(String name, Object value) {
			return put(custom, name, value);
		}

		public boolean hasBody() {
			return alert.containsKey("body");
		}

		public String build() {
			Map<String, Object> apsOut = new LinkedHashMap<>();
			// The alert dictionary appears only when a title, subtitle or body was set. With only
			// badge(1), the result is {"aps":{"badge":1}}.
			if (!alert.isEmpty()) {
				apsOut.put("alert", alert);
			}
			// Copies aps keys in this fixed order whatever order the setters ran in. Keys never
			// set come back null from get() and are skipped by put().
			for (String key : new String[]{"badge", "sound", "category", "thread-id", "mutable-content", "content-available"}) {
				put(apsOut, key, aps.get(key));
			}
			Map<String, Object> root = new LinkedHashMap<>();
			root.put("aps", apsOut);
			// Custom fields sit at the top level after aps. Because putAll overwrites, a custom
			// field named "aps" would replace the dictionary built above.
			root.putAll(custom);
			return JsonOutput.toJson(root);
		}

		private Builder put(Map<String, Object> map, String key, Object value) {
			if (value != null) {
				map.put(key, value);
			}
			return this;
		}
	}
}
