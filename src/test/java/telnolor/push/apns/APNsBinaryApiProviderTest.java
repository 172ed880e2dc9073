/*
 * Tests APNsBinaryApiProvider end to end against apns, which start() runs once with devices
 * registered per environment and one unregistered token. Each test builds providers through a
 * Kernel from property strings, pushes through pushNotification(), and checks the requests that
 * apns recorded, the error types of refusals, and the DeviceUnregisteredEvents this class
 * collects. clean() resets that recorded state and unregisters the providers after each test, so
 * each test relies only on the setup in start().
 */
package telnolor.push.apns;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;

import javax.net.ssl.SSLHandshakeException;

import org.junit.jupiter.api.*;

import standin.ApnsStandIn;
import telnolor.component.exceptions.ComponentException;
import telnolor.db.UserRepository;
import telnolor.eventbus.*;
import telnolor.kernel.Kernel;
import telnolor.push.AbstractProvider.DeviceUnregisteredEvent;
import telnolor.push.api.*;
import telnolor.push.api.INotification.*;
import telnolor.push.api.IPlainNotification.*;
import telnolor.push.apns.ApnsService.ErrorType;
import telnolor.server.PushExample.*;
import telnolor.xmpp.jid.*;

class APNsBinaryApiProviderTest {

	/**
	 * Record component names equal the interface's getters, so the record implements
	 * IEncryptedNotification with no method bodies.
	 */
	record Encrypted(BareJID getAccount, Type getType, Priority getPriority, String getEncrypted, String getIV)
			implements IEncryptedNotification {
	}

	static final ApnsStandIn apns = new ApnsStandIn();
	/**
	 * Filled by the event handler below with the ids of unregistered devices, in order of arrival.
	 */
	static final List<String> unregistered = new CopyOnWriteArrayList<>();
	static final List<APNsBinaryApiProvider> made = new ArrayList<>();
	/**
	 * Whitelisting HASH lets a push through, while the same string without its first byte makes
	 * the handshake fail, so HASH matches a certificate in apns's chain.
	 */
	static final String P12 = "stubs/standin.p12", HASH = "5B:18:E6:80:B7:6E:28:71:A6:69:2E:12:6A:37:12:E1:54:B7:50:4A:78:01:0B:77:6E:F3:7E:13:60:B3:C3:BE";
	static final BareJID A = new BareJID("a@x");
	static final Message HIGH = Message.of("a@x", Priority.high, "Hi");
	/**
	 * The start of every expected background push to token dev: production, topic app, priority 5,
	 * with aps still open for the keys that follow.
	 */
	static final String BG = "production dev background app 5 {'aps':{";
	static String cert, key;

	@BeforeAll
	static void start() throws Exception {
		cert = Base64.getEncoder().encodeToString(Files.readAllBytes(Path.of(P12)));
		key = Files.readString(Path.of("stubs/apns-key.p8"));
		// dev and voip are known only in production and sb only in sandbox. Pushing to gone is
		// refused as unregistred.
		List.of("dev", "voip").forEach(token -> apns.addDevice("production", token));
		apns.addDevice("sandbox", "sb");
		apns.addUnregistered("gone");
		apns.start();
		// The handler method writes to a static list, so registering a fresh instance is enough.
		EventBusFactory.getInstance().registerAll(new APNsBinaryApiProviderTest());
	}

	@AfterEach
	void clean() {
		// After beforeUnregister() a provider ignores change events, as the beforeUnregister test
		// shows, so one test's providers do not react to the next test's events.
		made.forEach(APNsBinaryApiProvider::beforeUnregister);
		made.clear();
		apns.pushes.clear();
		unregistered.clear();
	}

	@HandleEvent
	public void unregistered(DeviceUnregisteredEvent e) {
		unregistered.add(e.deviceId());
	}

	/** "key=" removes a default. */
	static APNsBinaryApiProvider provider(UserRepository repository, String... config) throws Exception {
		Properties properties = new Properties();
		// Later entries overwrite the defaults, because they are put under the same key after
		// them.
		for (String entry : ("active=true key-file=stubs/apns-key.p8 key-id=K1 team-id=T1 apns-topic=app " + String.join(" ", config)).split(" ")) {
			// substring after the first '=' keeps any '=' inside a value, such as base64 padding
			// in cert-base64.
			properties.put("apns-binary-api." + entry.split("=")[0], entry.substring(entry.indexOf('=') + 1));
			// Drops an empty value right after it is put. For example, "key-file=" removes the
			// default key file, leaving the provider without token auth.
			properties.values().remove("");
		}
		var provider = new Kernel(properties, repository).registerBean(APNsBinaryApiProvider.class);
		made.add(provider);
		return provider;
	}

	static APNsBinaryApiProvider provider(String... config) throws Exception {
		return provider(new UserRepository(), config);
	}

	static String push(APNsBinaryApiProvider p, String id, INotification n) throws Exception {
		// The second id "voip" is the token that VoIP pushes reach, as voipNotification's expected
		// lines show.
		return p.pushNotification(new Device(id, "voip"), n).get(20, TimeUnit.SECONDS);
	}

	static Throwable failure(APNsBinaryApiProvider p, String id) {
		// Unwraps the ExecutionException from get() to the provider's own failure.
		return assertThrows(ExecutionException.class, () -> push(p, id, HIGH)).getCause();
	}

	static ErrorType reason(APNsBinaryApiProvider p, String id) {
		return ((ApnsServiceException) failure(p, id)).getErrorType();
	}

	static Message call(Priority priority) {
		return new Message(A, Type.voip, priority, null, null, null, null, null, null, null);
	}

	static void fromRemoteNode() {
		EventBusFactory.getInstance().fireFromRemoteNode(new APNsBinaryApiProvider.APNSCertificateChangedEvent());
	}

	/** Environment, token, type, topic, priority and payload (' for ") of an accepted push. */
	static void received(String expected) throws InterruptedException {
		List<String> got;
		// Pushes arrive asynchronously, so this polls apns up to 50 times, 100 ms apart, about
		// five seconds, before asserting.
		for (int i = 0; !(got = apns.pushes.stream().map(p -> String.join(" ", p.environment(), p.token(), p.pushType(), p.topic(),
				p.priority(), p.payload().replace('"', '\''))).toList()).contains(expected) && i < 50; i++) {
			Thread.sleep(100);
		}
		assertTrue(got.contains(expected), got::toString);
	}

	@Test
	void messageNotification() throws Exception {
		assertNotNull(push(provider(), "dev", HIGH));
		// A high-priority message becomes an alert with priority 10, the account as thread-id, and
		// the body as a custom field.
		received("production dev alert app 10 {'aps':{'alert':{'body':'New message!'},'sound':'default','category':'MESSAGE','thread-id':'a@x','mutable-content':1},'account':'a@x','body':'Hi'}");
		push(provider(), "dev", Message.of("a@x", Priority.low, "Hi"));
		// A low-priority message is sent as a silent background push with priority 5.
		received(BG + "'content-available':1},'account':'a@x','body':'Hi'}");
	}

	@Test
	void encryptedNotification() throws Exception {
		push(provider(), "dev", new Encrypted(A, Type.message, Priority.low, "E", "I"));
		received(BG + "'content-available':1},'account':'a@x','encrypted':'E','iv':'I'}");
	}

	@Test
	void voipNotification() throws Exception {
		push(provider(), "dev", call(Priority.high));
		// With token auth, a call goes to the second token with topic app.voip.
		received("production voip voip app.voip 10 {'aps':{},'account':'a@x'}");
		var pushkit = provider("pushkit-cert-file=" + P12, "cert-password=standin");
		push(pushkit, "dev", call(Priority.high));
		// With a PushKit certificate, the topic header is left out.
		received("production voip voip null 10 {'aps':{},'account':'a@x'}");
		// Without a second token, no VoIP push is sent and the future completes with null.
		assertNull(pushkit.pushNotification(new Device("dev", null), call(Priority.high)).get());
		push(pushkit, "dev", call(Priority.low));
		// A low-priority call is sent to the main token as a background push.
		received(BG + "'mutable-content':1,'content-available':1},'account':'a@x'}");
	}

	@Test
	void rejections() throws Exception {
		var provider = provider("fallbackToSandbox=true");
		// fallbackToSandbox lets sb, which is known only to the sandbox, still be delivered.
		push(provider, "sb", HIGH);
		assertEquals(ErrorType.badDeviceToken, reason(provider, "nope"));
		assertEquals(ErrorType.unregistred, reason(provider, "gone"));
		// Both refusals fire DeviceUnregisteredEvent, in the order the pushes were made.
		assertEquals(List.of("nope", "gone"), unregistered);
		// A null device id fails with ComponentException, not with an APNs error.
		assertInstanceOf(ComponentException.class, failure(provider, null));
	}

	@Test
	void credentialsFromConfig() throws Exception {
		push(provider("key-file=", "cert-file=" + P12, "cert-password=standin"), "dev", HIGH);
		// Authenticates with only a client certificate, first from a file and then from base64
		// sent to the sandbox.
		push(provider("key-file=", "cert-base64=" + cert, "cert-password=standin", "sandbox=true"), "sb", HIGH);
		push(provider("whitelisted-certificate-hashes=" + HASH), "dev", HIGH);
		assertInstanceOf(SSLHandshakeException.class, failure(provider("whitelisted-certificate-hashes=" + HASH.substring(3)), "dev"));
	}

	@Test
	void credentialsAtRunTime() throws Exception {
		var repository = new UserRepository();
		var local = provider(repository);
		// remote shares the repository but has no key file, so its first push fails.
		var remote = provider(repository, "key-file=");
		failure(remote, "dev");
		local.setAPNSEncryptionKey("K2", key, "T2");
		// Simulates another node announcing the change, so remote reloads its credentials from the
		// shared repository.
		fromRemoteNode();
		push(remote, "dev", HIGH);
		local.setAPNSCertificate(cert, cert, "standin");
		// Storing a certificate clears the stored encryption key.
		assertNull(repository.getData("push/apns-binary-api", "encryptionKey"));
		fromRemoteNode();
		push(remote, "dev", HIGH);
		// A new provider without its own key file picks up the certificate stored in the
		// repository.
		push(provider(repository, "key-file="), "dev", HIGH);
	}

	@Test
	void certificateValidity() throws Exception {
		var periods = provider("cert-file=" + P12, "pushkit-cert-base64=" + cert, "cert-password=standin").getSSLCertificatesValidPeriod().toList();
		assertEquals(2, periods.size());
		// Both certificates load the same file, named the same and valid for 3650 days. 86400000
		// ms make one day.
		periods.forEach(p -> assertEquals("CN=push stand-in 3650", p.certificateName() + " " + (p.validTo().getTime() - p.validFrom().getTime()) / 86400000));
	}

	@Test
	void beforeUnregister() throws Exception {
		var repository = new UserRepository();
		var provider = provider(repository);
		provider.beforeUnregister();
		repository.setData("push/apns-binary-api", "encryptionKey", key);
		fromRemoteNode();
		// After beforeUnregister(), the stored key and the change event are ignored, so the push
		// fails and nothing reaches apns.
		failure(provider, "dev");
		assertTrue(apns.pushes.isEmpty());
	}

	@Test
	void customFields() throws Exception {
		push(provider(), "dev", new Message(A, Type.message, Priority.low, 3L, new JID("b@x/r"), "Bob", "x".repeat(513),
				new Jingle("s", List.of("audio", "video"), List.of("f", "g")), new Meet("m@x", "m", List.of("audio")), "ev"));
		// A 513-character body is cut to 500 characters plus "...". Jingle and Meet fields land in
		// the payload, with features joined by '|'.
		received(BG + "'content-available':1},'account':'a@x','unread-messages':3,'sender':'b@x'," +
				"'nickname':'Bob','body':'" + "x".repeat(500) + "...','type':'meet','sid':'s','media':'audio','features':'f|g'," +
				"'meet-jid':'m@x','meet-id':'m','event-name':'ev'}");
		push(provider("with-account=false"), "dev", Message.of("a@x", Priority.low, "y".repeat(512)));
		// A 512-character body passes whole, and with-account=false leaves out the account.
		received(BG + "'content-available':1},'body':'" + "y".repeat(512) + "'}");
	}

	@Test
	void staticNotificationAndBoth() throws Exception {
		push(provider("static-notification=true", "static-notification-title=T", "static-notification-body=B",
				"static-notification-badge=2", "notification-type=both"), "dev", HIGH);
		// Static texts replace the message body, and the badge comes from config.
		received("production dev alert app 10 {'aps':{'alert':{'title':'T','body':'B'},'badge':2,'sound':'default'," +
				"'category':'MESSAGE','thread-id':'a@x','mutable-content':1},'account':'a@x'}");
		// notification-type=both also sends a background push for the same message.
		received(BG + "'mutable-content':1,'content-available':1},'account':'a@x'}");
	}

	@Test
	void retryLimit() throws Exception {
		var provider = provider();
		apns.unavailable(3);
		// After three ServiceUnavailable answers the push still succeeds. After four it fails with
		// that reason, and the device is not unregistered.
		push(provider, "dev", HIGH);
		apns.unavailable(4);
		assertEquals(ErrorType.serviceUnavailable, reason(provider, "dev"));
		assertTrue(unregistered.isEmpty());
	}
}
