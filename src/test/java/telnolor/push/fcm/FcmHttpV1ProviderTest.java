package telnolor.push.fcm;

import static org.junit.jupiter.api.Assertions.*;
import static telnolor.push.fcm.FcmException.Status.*;

import groovy.json.JsonOutput;

import java.io.*;
import java.security.KeyPairGenerator;
import java.util.*;
import java.util.concurrent.*;

import org.junit.jupiter.api.*;

import standin.FcmStandIn;
import telnolor.db.UserRepository;
import telnolor.eventbus.EventBusEvent;
import telnolor.eventbus.EventBusFactory;
import telnolor.eventbus.HandleEvent;
import telnolor.kernel.Kernel;
import telnolor.push.AbstractProvider.DeviceUnregisteredEvent;
import telnolor.push.api.IEncryptedNotification;
import telnolor.push.api.INotification;
import telnolor.server.PushExample.Device;
import telnolor.server.PushExample.Message;
import telnolor.xmpp.jid.BareJID;
import telnolor.xmpp.jid.JID;

@Timeout(30)
class FcmHttpV1ProviderTest {

	record Encrypted(BareJID getAccount, Type getType, Priority getPriority, String getEncrypted, String getIV)
			implements IEncryptedNotification {
	}

	static final FcmStandIn fcm = new FcmStandIn();
	static final Message HI = Message.of("a@b", Message.Priority.high, "Hi");
	final List<EventBusEvent> events = new CopyOnWriteArrayList<>();

	@BeforeAll
	static void start() throws Exception {
		fcm.addDevice("android-1");
		fcm.start();
	}

	@HandleEvent
	public void event(EventBusEvent event) {
		events.add(event);
	}

	@Test
	void pushesWithOneTokenRefreshedNearExpiry() throws Exception {
		FcmHttpV1Provider provider = provider(new UserRepository());
		int issued = fcm.tokensIssued();
		fcm.expiresIn(300);
		String name = push(provider, new Message(HI.account(), HI.type(), HI.priority(), 3L,
												 new JID("c@d/e"), "Bob", "Hi", null, null, "new-message"));
		fcm.expiresIn(3600);
		push(provider, new Encrypted(HI.account(), HI.type(), HI.priority(), "e30", "iv"));
		int n = fcm.accepted().size();
		List<FcmStandIn.Accepted> accepted = fcm.accepted().subList(n - 2, n);
		assertEquals(name, accepted.get(0).name());
		assertEquals(Map.of("priority", "high", "data", Map.of("account", "a@b", "unread-messages", "3",
				"sender", "c@d/e", "nickname", "Bob", "body", "Hi", "event-name", "new-message")), accepted.get(0).message().get("android"));
		assertEquals(Map.of("priority", "high", "data", Map.of("account", "a@b", "encrypted", "e30")), accepted.get(1).message().get("android"));
		assertEquals(accepted.get(0).bearer(), accepted.get(1).bearer());
		while (fcm.tokensIssued() < issued + 2) {
			Thread.sleep(10);
		}
		assertEquals(issued + 2, fcm.tokensIssued());
	}

	@Test
	void retriesUnregistersAndFailsOnRefusedToken() throws Exception {
		EventBusFactory.getInstance().registerAll(this);
		FcmHttpV1Provider provider = provider(new UserRepository());
		int attempts = fcm.sendAttempts();
		fcm.expiresIn(0);
		assertEquals(UNAUTHENTICATED, failure(provider, "android-1").getStatus());
		assertEquals(attempts + 4, fcm.sendAttempts());
		fcm.expiresIn(3600);
		fcm.unavailable(2);
		push(provider, HI);
		assertEquals(attempts + 7, fcm.sendAttempts());
		assertEquals(UNREGISTERED, failure(provider, "gone").getStatus());
		assertEquals(List.of(new DeviceUnregisteredEvent("fcm-http-v1", "gone")), events);
		UserRepository repository = new UserRepository();
		repository.setData("push/fcm-http-v1", "service-account", account("deleted-project"));
		fcm.deleteAccount("push@deleted-project");
		HttpException refused = (HttpException) failure(provider(repository), "android-1");
		assertEquals(List.of(400, "HTTP 400: invalid_grant: Invalid grant: account not found"), List.of(refused.getStatusCode(), refused.getMessage()));
		assertEquals(attempts + 8, fcm.sendAttempts());
	}

	@Test
	void appliesStoredCredentialsOnAllNodes() throws Exception {
		UserRepository repository = new UserRepository();
		FcmHttpV1Provider first = provider(repository), second = provider(repository);
		String account = account("second-project");
		EventBusFactory.getInstance().registerAll(this);
		first.setServiceAccountContent(account);
		assertEquals(account, repository.getData("push/fcm-http-v1", "service-account"));
		assertEquals(1, events.size());
		assertTrue(push(first, HI).startsWith("projects/second-project/"));
		assertTrue(push(second, HI).startsWith("projects/standin-project/"));
		EventBusFactory.getInstance().fireFromRemoteNode(new FcmHttpV1Provider.FcmSecretsChangedEvent("push", "fcm-http-v1"));
		assertTrue(push(second, HI).startsWith("projects/second-project/"));
		assertTrue(push(provider(repository), HI).startsWith("projects/second-project/"));
	}

	@Test
	void retriesAuthAvailabilityAndNonFcmFailuresOnly() throws Exception {
		FcmHttpV1Provider provider = provider(new UserRepository());
		assertTrue(provider.shouldRetry(new CompletionException(new FcmException(UNAUTHENTICATED, ""))));
		assertTrue(provider.shouldRetry(new HttpException(503, "")));
		assertTrue(provider.shouldRetry(new IOException()));
		assertFalse(provider.shouldRetry(new CompletionException(new FcmException(QUOTA_EXCEEDED, ""))));
		assertFalse(provider.shouldRetry(new HttpException(400, "")));
	}

	@Test
	void mapsErrorsPreferringFcmErrorCode() {
		FcmException error = assertThrows(FcmException.class, () -> FcmBodyHandler.toMap(404,
				"{\"error\":{\"message\":\"gone\",\"status\":\"NOT_FOUND\",\"details\":[{},{\"errorCode\":\"UNREGISTERED\"}]}}"));
		assertEquals(List.of(UNREGISTERED, "gone"), List.of(error.getStatus(), error.getMessage()));
		assertEquals(UNAUTHENTICATED, status(401, "{\"error\":{\"status\":\"UNAUTHENTICATED\"}}"));
		assertEquals(UNSPECIFIED_ERROR, status(403, "{\"error\":{\"status\":\"PERMISSION_DENIED\"}}"));
		assertEquals(UNAVAILABLE, status(503, "<html>"));
	}

	@Test
	void cutsBodiesPast512To500AndEllipsis() throws Exception {
		FcmHttpV1Provider provider = provider(new UserRepository());
		for (int length : new int[]{512, 513}) {
			Map<?, ?> data = (Map<?, ?>) provider.preparePayload(Message.of("a@b", HI.priority(), "x".repeat(length))).get("data");
			assertEquals(length == 512 ? "x".repeat(512) : "x".repeat(500) + "...", data.get("body"));
		}
	}

	static FcmHttpV1Provider provider(UserRepository repository) throws Exception {
		Properties config = new Properties();
		config.load(new StringReader("fcm-http-v1.active=true\nfcm-http-v1.serviceAccountPath=stubs/service-account.json"));
		return new Kernel(config, repository).registerBean(FcmHttpV1Provider.class);
	}

	static String push(FcmHttpV1Provider provider, INotification notification) throws Exception {
		return provider.pushNotification(new Device("android-1", null), notification).get();
	}

	static FcmException failure(FcmHttpV1Provider provider, String device) {
		return (FcmException) assertThrows(ExecutionException.class, () -> provider.pushNotification(new Device(device, null), HI).get()).getCause();
	}

	static FcmException.Status status(int code, String body) {
		return assertThrows(FcmException.class, () -> FcmBodyHandler.toMap(code, body)).getStatus();
	}

	static String account(String project) throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		return JsonOutput.toJson(Map.of("project_id", project, "client_email", "push@" + project,
				"token_uri", "https://oauth2.googleapis.com/token", "private_key", "-----BEGIN PRIVATE KEY-----\n"
				+ Base64.getMimeEncoder().encodeToString(generator.generateKeyPair().getPrivate().getEncoded()) + "\n-----END PRIVATE KEY-----\n"));
	}
}
