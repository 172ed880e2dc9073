/* Stand-in for the server framework (the host of the push providers): plain, only what the providers and the example call. */
package telnolor.db;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** In-memory data store: values under a node and a key. */
public class UserRepository {

	private final Map<String, String> data = new ConcurrentHashMap<>();

	public String getData(String node, String key) throws TelnolorDBException {
		return data.get(node + "/" + key);
	}

	public void setData(String node, String key, String value) throws TelnolorDBException {
		data.put(node + "/" + key, value);
	}

	public void removeData(String node, String key) throws TelnolorDBException {
		data.remove(node + "/" + key);
	}
}
