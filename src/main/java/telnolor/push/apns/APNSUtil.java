/*
 * Reads the certificates of a PKCS#12 store, given either as base64 text or as a file, and reports
 * each certificate's subject name and validity dates. Both public methods open the store with
 * keyStore() and then list it with validPeriods(). ApnsService also calls keyStore() and
 * password() to load its TLS client certificate.
 */
package telnolor.push.apns;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collections;
import java.util.stream.Stream;

import telnolor.push.monitor.SSLCertificateExpirationAware.Result;

public class APNSUtil {

	public static Stream<Result> getCertificateValidPeriodFromBase64(String base64, String password)
			throws IOException, GeneralSecurityException {
		return validPeriods(keyStore(null, base64, password));
	}

	public static Stream<Result> getCertificateValidPeriodFromFile(String path, String password)
			throws IOException, GeneralSecurityException {
		return validPeriods(keyStore(path, null, password));
	}

	/** A .p12 from its base64 text, else from its file. */
	static KeyStore keyStore(String path, String base64, String password) throws IOException, GeneralSecurityException {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		// Base64 text wins over the path when both are given. The MIME decoder skips line breaks
		// in pasted text. The try-with-resources closes the stream once load() has read it.
		try (InputStream in = base64 != null ? new ByteArrayInputStream(Base64.getMimeDecoder().decode(base64))
				: new FileInputStream(path)) {
			keyStore.load(in, password(password));
		}
		return keyStore;
	}

	static char[] password(String password) {
		// A null password becomes an empty array, so the same call opens stores with or without
		// one.
		return password == null ? new char[0] : password.toCharArray();
	}

	private static Stream<Result> validPeriods(KeyStore keyStore) throws GeneralSecurityException {
		Stream.Builder<Result> results = Stream.builder();
		// Only aliases that hold an X.509 certificate give a Result; other entries are skipped.
		// The stream is filled before it is returned, so the key store is not read lazily.
		for (String alias : Collections.list(keyStore.aliases())) {
			if (keyStore.getCertificate(alias) instanceof X509Certificate cert) {
				results.add(new Result(cert.getSubjectX500Principal().getName(), cert.getNotBefore(), cert.getNotAfter()));
			}
		}
		return results.build();
	}
}
