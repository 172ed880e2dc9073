/*
 * Stand-in for the chat server's part (the host of the push providers): reads a properties config,
 * creates the three provider beans through the kernel stand-in (only the active ones start), prints
 * each device-unregistered event and pushes one plain high-priority message notification.
 * Usage: PushExample <config> <provider name> <account> <device id> [second device id or ""] [body]
 * Exits 0 when the push went out, non-zero when it failed.
 */
package telnolor.server;

import java.io.FileReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import telnolor.db.UserRepository;
import telnolor.eventbus.EventBusFactory;
import telnolor.eventbus.HandleEvent;
import telnolor.kernel.Kernel;
import telnolor.push.AbstractProvider;
import telnolor.push.api.IPlainNotification;
import telnolor.push.api.IPushProvider;
import telnolor.push.api.IPushSettings;
import telnolor.push.apns.APNsBinaryApiProvider;
import telnolor.push.fcm.FcmHttpV1Provider;
import telnolor.push.fcm.FcmXmppApiProvider;
import telnolor.xmpp.jid.BareJID;
import telnolor.xmpp.jid.JID;

public class PushExample {

	public record Device(String deviceId, String secondId)
			implements IPushSettings.IDevice {

		public String getDeviceId() {
			return deviceId;
		}

		public String getDeviceSecondId() {
			return secondId;
		}
	}

	/** A plain notification; a null value is one that the notification does not hold. */
	public record Message(BareJID account, Type type, Priority priority, Long count, JID sender, String nickname,
						  String body, Jingle jingle, Meet meet, String eventName)
			implements IPlainNotification {

		public static Message of(String account, Priority priority, String body) {
			return new Message(new BareJID(account), Type.message, priority, null, null, null, body, null, null, null);
		}

		public BareJID getAccount() {
			return account;
		}

		public Type getType() {
			return type;
		}

		public Priority getPriority() {
			return priority;
		}

		public void ifMessageCount(Consumer<Long> consumer) {
			ifHeld(count, consumer);
		}

		public void ifLastMessageSender(Consumer<JID> consumer) {
			ifHeld(sender, consumer);
		}

		public void ifGroupchatSenderNickname(Consumer<String> consumer) {
			ifHeld(nickname, consumer);
		}

		public void ifLastMessageBody(Consumer<String> consumer) {
			ifHeld(body, consumer);
		}

		public void ifJingle(Consumer<Jingle> consumer) {
			ifHeld(jingle, consumer);
		}

		public void ifMeet(Consumer<Meet> consumer) {
			ifHeld(meet, consumer);
		}

		public void ifEventName(Consumer<String> consumer) {
			ifHeld(eventName, consumer);
		}

		private static <T> void ifHeld(T value, Consumer<T> consumer) {
			if (value != null) {
				consumer.accept(value);
			}
		}
	}

	public static void main(String[] args) throws Exception {
		Properties config = new Properties();
		try (Reader reader = new FileReader(args[0])) {
			config.load(reader);
		}
		EventBusFactory.getInstance().registerAll(new PushExample());
		Kernel kernel = new Kernel(config, new UserRepository());
		Map<String, IPushProvider> providers = new HashMap<>();
		for (Class<?> beanClass : List.of(APNsBinaryApiProvider.class, FcmHttpV1Provider.class, FcmXmppApiProvider.class)) {
			IPushProvider provider = (IPushProvider) kernel.registerBean(beanClass);
			if (provider != null) {
				providers.put(provider.getName(), provider);
			}
		}
		IPushProvider provider = providers.get(args[1]);
		if (provider == null) {
			System.out.println("No active provider " + args[1] + "; active: " + providers.keySet());
			System.exit(2);
		}
		Device device = new Device(args[3], args.length > 4 && !args[4].isEmpty() ? args[4] : null);
		Message message = Message.of(args[2], Message.Priority.high, args.length > 5 ? args[5] : "Hello!");
		int status = 0;
		try {
			System.out.println("Pushed, id: " + provider.pushNotification(device, message).get(60, TimeUnit.SECONDS));
		} catch (ExecutionException e) {
			System.out.println("Push failed: " + e.getCause());
			status = 1;
		}
		providers.values().forEach(kernel::unregisterBean);
		System.exit(status);
	}

	@HandleEvent
	public void deviceUnregistered(AbstractProvider.DeviceUnregisteredEvent event) {
		System.out.println("Device unregistered: " + event.deviceId() + " at " + event.provider());
	}
}
