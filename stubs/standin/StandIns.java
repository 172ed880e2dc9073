/*
 * Starts the stand-ins for the outside servers on this machine: APNs on 127.0.0.2:443 and FCM with
 * Google's token endpoint on 127.0.0.3:443, both with the self-signed certificate of stubs/standin.p12.
 * Usage: StandIns <stand-in properties>: apns.production, apns.sandbox, apns.unregistered and
 * fcm.devices list the device tokens they know, comma-separated.
 */
package standin;

import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.Reader;
import java.security.KeyStore;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public class StandIns {

	public static SSLContext sslContext(TrustManager[] clientTrust) throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream("stubs/standin.p12")) {
			keyStore.load(in, "standin".toCharArray());
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, "standin".toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyManagers.getKeyManagers(), clientTrust, null);
		return context;
	}

	public static void main(String[] args) throws Exception {
		Properties tokens = new Properties();
		try (Reader reader = new FileReader(args[0])) {
			tokens.load(reader);
		}
		ApnsStandIn apns = new ApnsStandIn();
		FcmStandIn fcm = new FcmStandIn();
		for (String environment : new String[]{"production", "sandbox"}) {
			for (String token : list(tokens, "apns." + environment)) {
				apns.addDevice(environment, token);
			}
		}
		for (String token : list(tokens, "apns.unregistered")) {
			apns.addUnregistered(token);
		}
		for (String token : list(tokens, "fcm.devices")) {
			fcm.addDevice(token);
		}
		apns.start();
		fcm.start();
		System.out.println("Stand-ins listening: APNs on 127.0.0.2:443, FCM on 127.0.0.3:443");
	}

	private static String[] list(Properties tokens, String key) {
		String value = tokens.getProperty(key, "").trim();
		return value.isEmpty() ? new String[0] : value.split("\\s*,\\s*");
	}
}
