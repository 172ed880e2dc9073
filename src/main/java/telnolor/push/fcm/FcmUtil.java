/*
 * Reads required string values from parsed JSON, failing with FcmException when absent or not a
 * string.
 */
package telnolor.push.fcm;

import java.util.Map;

public class FcmUtil {

	public static String validateString(Map<String, Object> map, String key) {
		if (map.get(key) instanceof String value) {
			return value;
		}
		throw new FcmException(FcmException.Status.UNSPECIFIED_ERROR, "No '" + key + "' in " + map);
	}
}
