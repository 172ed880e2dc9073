package telnolor.server;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.junit.jupiter.api.Test;

import standin.ApnsStandIn;
import telnolor.push.api.INotification;
import telnolor.push.fcm.FcmXmppApiProvider;

class PushExampleTest {

	private record Run(int status, String output) {
	}

	/** Runs the example in its own JVM, as the README's start does; returns its exit status and output. */
	private static Run runExample(String config, String... args) throws Exception {
		File file = File.createTempFile("example", ".properties");
		Files.writeString(file.toPath(), config);
		ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-Djdk.net.hosts.file=stubs/hosts", "-Djavax.net.ssl.trustStore=stubs/standin.p12",
				"-Djavax.net.ssl.trustStorePassword=standin", "-cp", System.getProperty("java.class.path"),
				PushExample.class.getName(), file.getPath());
		builder.command().addAll(List.of(args));
		Process process = builder.redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		return new Run(process.waitFor(), output);
	}

	@Test
	void removedXmppProviderStopsTheStartAndFailsEveryPush() throws Exception {
		Run result = runExample("fcm-xmpp-api.active = true\n", "fcm-xmpp-api", "alice@example.com", "token");
		assertNotEquals(0, result.status());
		assertTrue(result.output().contains("XMPP FCM provider was deprecated by Google"), result.output());
		assertTrue(result.output().contains("Please migrate to our new 'FcmHttpV1Provider'"));

		ExecutionException error = assertThrows(ExecutionException.class, () -> new FcmXmppApiProvider()
				.pushNotification(new PushExample.Device("token", null),
								  PushExample.Message.of("alice@example.com", INotification.Priority.high, "Hi"))
				.get());
		assertInstanceOf(UnsupportedOperationException.class, error.getCause());
	}

	@Test
	void unknownDeviceTokenIsReportedAndUnregistered() throws Exception {
		ApnsStandIn apns = new ApnsStandIn();
		apns.start();
		try {
			Run result = runExample("""
					apns-binary-api.active = true
					apns-binary-api.key-file = stubs/apns-key.p8
					apns-binary-api.key-id = KEY
					apns-binary-api.team-id = TEAM
					""", "apns-binary-api", "alice@example.com", "0bad70ce", "", "Hello");
			assertNotEquals(0, result.status());
			assertTrue(result.output().contains("Push failed"), result.output());
			assertTrue(result.output().contains("Device unregistered: 0bad70ce at apns-binary-api"));
		} finally {
			apns.stop();
		}
	}
}
