/*
 * Turns FCM HTTP answers into maps and turns error answers into FcmException with the most
 * specific status found.
 */
package telnolor.push.fcm;

import groovy.json.JsonSlurper;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

public class FcmBodyHandler {

	/** The JSON body as a Map; an error answer fails with FcmException. */
	public static HttpResponse.BodyHandler<Map<String, Object>> ofMap() {
		return info -> HttpResponse.BodySubscribers.mapping(HttpResponse.BodySubscribers.ofString(StandardCharsets.UTF_8),
															body -> toMap(info.statusCode(), body));
	}

	static Map<String, Object> toMap(int statusCode, String body) {
		Map<String, Object> map = parse(body);
		// Any 2xx status counts as success.
		if (statusCode / 100 == 2) {
			return map;
		}
		Map<?, ?> error = map.get("error") instanceof Map<?, ?> value ? value : Map.of();
		// The error's status name wins over the HTTP code, and an unknown name becomes
		// UNSPECIFIED_ERROR.
		FcmException.Status status = error.containsKey("status") ? FcmException.Status.of(error.get("status")) : FcmException.Status.of(statusCode);
		if (error.get("details") instanceof List<?> details) {
			for (Object detail : details) {
				if (detail instanceof Map<?, ?> value && value.containsKey("errorCode")) {
					// A details errorCode overrides that, and the last one wins. For example,
					// status "NOT_FOUND" with errorCode "UNREGISTERED" gives UNREGISTERED.
					status = FcmException.Status.of(value.get("errorCode"));
				}
			}
		}
		// Falls back to the raw body when the error has no string message.
		throw new FcmException(status, error.get("message") instanceof String message ? message : body);
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> parse(String json) {
		try {
			// Unparsable text or JSON that is not an object yields an empty map instead of an
			// exception.
			return new JsonSlurper().parseText(json) instanceof Map<?, ?> map ? (Map<String, Object>) map : Map.of();
		} catch (RuntimeException e) {
			return Map.of();
		}
	}
}
