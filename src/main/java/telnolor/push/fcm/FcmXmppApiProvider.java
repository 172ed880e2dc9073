/*
 * Keeps the FCM XMPP provider bean as a stub that cannot send. Initializing it shuts the runtime
 * down with messages pointing to FcmHttpV1Provider, and any push call logs a severe message and
 * returns an already failed future.
 */
package telnolor.push.fcm;

import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.logging.Logger;

import telnolor.annotations.TelnolorDeprecated;
import telnolor.kernel.beans.Bean;
import telnolor.kernel.beans.Initializable;
import telnolor.kernel.beans.config.ConfigField;
import telnolor.push.PushNotificationsComponent;
import telnolor.push.api.INotification;
import telnolor.push.api.IPushProvider;
import telnolor.push.api.IPushSettings;
import telnolor.sys.TelnolorRuntime;

@Bean(name = "fcm-xmpp-api", parent = PushNotificationsComponent.class, active = false)
@Deprecated
@TelnolorDeprecated(removeIn = "9.0.0", since = "8.4.0", note = "XMPP FCM was deprecated by Google")
public class FcmXmppApiProvider
		implements Initializable, IPushProvider {

	private static final Logger LOGGER = Logger.getLogger(FcmXmppApiProvider.class.getCanonicalName());

	@ConfigField(desc = "Provider name")
	private String name = "fcm-xmpp-api";

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getDescription() {
		return "Push provider for FCM - XMPP (deprecated and removed)";
	}

	@Override
	public CompletableFuture<String> pushNotification(IPushSettings.IDevice device, INotification notification) {
		logDeprecation();
		// Fails immediately without any network call, so callers see an
		// UnsupportedOperationException through the future.
		return CompletableFuture.failedFuture(new UnsupportedOperationException("FcmXmppApiProvider was removed! Please migrate to our new 'FcmHttpV1Provider'."));
	}
	
	@Override
	public void initialize() {
		// Stops the whole runtime rather than only this provider, so a configuration that enables
		// this bean cannot start.
		TelnolorRuntime.getTelnolorRuntime().shutdownTelnolor(new String[]{
				"XMPP FCM provider was deprecated by Google and will be removed on June 21, 2024.",
				"Please migrate to our new 'FcmHttpV1Provider' as FcmXmppApiProvider no longer works!"
		});
	}

	private void logDeprecation() {
		LOGGER.log(Level.SEVERE, "XMPP FCM provider was deprecated by Google and will be removed on June 21, 2024. Please migrate to our new 'FcmHttpV1Provider' as FcmXmppApiProvider no longer works!");
	}
}
