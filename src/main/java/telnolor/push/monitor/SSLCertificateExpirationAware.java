/*
 * Interface for components that report the subject and validity dates of their TLS certificates.
 */
package telnolor.push.monitor;

import java.util.Date;
import java.util.stream.Stream;

public interface SSLCertificateExpirationAware {

	record Result(String certificateName, Date validFrom, Date validTo) {
	}

	Stream<Result> getSSLCertificatesValidPeriod();
}
