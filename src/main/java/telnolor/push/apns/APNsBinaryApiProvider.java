/*
 * Sends push notifications to Apple devices through APNs. pushNotification picks the device token,
 * pushNotificationWithType and the prepare*Payload methods build the payload and headers, and the
 * message goes to the PushKit or main service; pushWithFallback, pushAndLog and pushWithAttempt
 * add a sandbox fallback, logging and retries. Up to four ApnsService instances are rebuilt in
 * beanConfigurationChanged whenever a credential-related field changes. Credentials can also be
 * set at runtime: the setters persist them through setData, keeping either a certificate or an
 * encryption key, and fire an event so other nodes reload them from the repository.
 */
package telnolor.push.apns;

import java.io.IOException;
import java.io.Serializable;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import telnolor.component.exceptions.ComponentException;
import telnolor.db.TelnolorDBException;
import telnolor.db.UserRepository;
import telnolor.eventbus.EventBus;
import telnolor.eventbus.EventBusEvent;
import telnolor.eventbus.EventBusFactory;
import telnolor.eventbus.HandleEvent;
import telnolor.kernel.beans.Bean;
import telnolor.kernel.beans.Initializable;
import telnolor.kernel.beans.UnregisterAware;
import telnolor.kernel.beans.config.ConfigField;
import telnolor.kernel.beans.config.ConfigFieldType;
import telnolor.kernel.beans.config.ConfigurationChangedAware;
import telnolor.push.AbstractProvider;
import telnolor.push.PushNotificationsComponent;
import telnolor.push.api.IEncryptedNotification;
import telnolor.push.api.INotification;
import telnolor.push.api.IPlainNotification;
import telnolor.push.api.IPushProvider;
import telnolor.push.api.IPushSettings;
import telnolor.push.monitor.SSLCertificateExpirationAware;
import telnolor.push.utils.ExceptionHelper;
import telnolor.xmpp.Authorization;

/**
 * Registered under the push notifications component but inactive unless configuration enables it.
 * Its four ApnsService fields are created only in beanConfigurationChanged and stopped through the
 * set*Service methods.
 */
@Bean(name = "apns-binary-api", parent = PushNotificationsComponent.class, active = false)
public class APNsBinaryApiProvider
		extends AbstractProvider
		implements Initializable, UnregisterAware, ConfigurationChangedAware, IPushProvider,
		SSLCertificateExpirationAware {

	/**
	 * automatic makes a plain payload silent unless priority is high; background always sends a
	 * silent background push with mutable-content; alert and both never make the payload silent;
	 * both also sends an extra background push.
	 */
	public enum NotificationType {
		alert,
		background,
		both,
		automatic
	}

	private static final Logger logger = Logger.getLogger( APNsBinaryApiProvider.class.getCanonicalName() );
	/**
	 * Used to receive remote certificate-change events and to fire them after local credential
	 * changes; the null checks allow running without an event bus.
	 */
	protected final EventBus eventBus = EventBusFactory.getInstance();
	@ConfigField(desc = "Password for certificate file", alias = "cert-password", type = ConfigFieldType.Password)
	private String certificatePassword;
	@ConfigField(desc = "Path to certificate file (.p12)", alias = "cert-file")
	private String certificatePath;
	@ConfigField(desc = "Certificate in PEM format", alias = "cert-base64")
	private String base64certificate;
	@ConfigField(desc = "Path to PushKit certificate file (.p12)", alias = "pushkit-cert-file")
	private String pushkitCertificatePath;
	@ConfigField(desc = "Path to PushKit certificate file (.p12)", alias = "pushkit-cert-base64")
	private String base64pushkitCertificate;
	@ConfigField(desc = "Path to encryption file (.p12)", alias = "key-file")
	private String encryptionKeyPath;
	@ConfigField(desc = "ID of encryption key", alias = "key-id")
	private String encryptionKeyId;
	/**
	 * Not a config field: filled only from the repository or by setAPNSEncryptionKey, and counted
	 * by hasCertificate as enough to build the main service.
	 */
	private String encryptionKey;
	@ConfigField(desc = "Team ID", alias = "team-id")
	private String teamId;
	@ConfigField(desc = "Whitelisted SSL certificate hashes", alias = "whitelisted-certificate-hashes")
	private String[] whitelistedCertificateHashes = ApnsService.WHITELISTED_HASHES;
	@ConfigField(desc = "Provider description")
	private String description = "Push provider for APNs - Binary API";
	/**
	 * When true, a second service aimed at the sandbox is built and used only after the main
	 * service rejects a token as badDeviceToken.
	 */
	@ConfigField(desc = "Fallback to sandbox")
	private boolean fallbackToSandbox = false;
	@ConfigField(desc = "APNS-Topic", alias = "apns-topic")
	private String apnsTopic;
	/**
	 * Selects the destination of the main services: createService(!sandbox), so true points them
	 * at the sandbox instead of production.
	 */
	@ConfigField(desc = "Sandbox")
	private boolean sandbox = false;
	@ConfigField(desc = "APNS connection keepalive timeout in seconds", alias = "keepalive-timeout")
	private int keepaliveTimeout = 0;
	@ConfigField(desc = "Include account in payload", alias = "with-account")
	private boolean includeAccountInPayload = true;
	/**
	 * Replaces the message-derived custom fields with the configured title, subtitle, body and
	 * badge; background pushes get neither.
	 */
	@ConfigField(desc = "Replace with static notification", alias = "static-notification")
	private boolean staticNotification = false;
	@ConfigField(desc = "Static notification title", alias = "static-notification-title")
	private String notificationTitle = null;
	@ConfigField(desc = "Static notification body", alias = "static-notification-body")
	private String notificationBody = null;
	@ConfigField(desc = "Static notification subtitle", alias = "static-notification-subtitle")
	private String notificationSubtitle = null;
	@ConfigField(desc = "Static notification badge number", alias = "static-notification-badge")
	private Integer notificationBadge = null;
	@ConfigField(desc = "Push notification type", alias = "notification-type")
	private NotificationType notificationType = NotificationType.automatic;
	/**
	 * Main and PushKit services plus optional sandbox fallbacks; each is swapped only by its
	 * setter, which stops the replaced instance.
	 */
	private ApnsService service;
	private ApnsService sandboxService;
	private ApnsService pushkitService;
	private ApnsService sandboxPushkitService;

	public APNsBinaryApiProvider() {
		super("apns-binary-api");
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public void initialize() {
		// Registration lets certificateChange receive APNSCertificateChangedEvent from other
		// nodes.
		if (eventBus != null) {
			eventBus.registerAll(this);
		}
	}

	@Override
	public Optional<Integer> maxPayloadSize() {
		// Fixed limit reported to callers; this class does not check payloads against it.
		return Optional.of(3072);
	}

	@Override
	public Set<Feature> supportedFeatures() {
		return Set.of(Feature.plain, Feature.encrypted);
	}

	@Override
	public CompletableFuture<String> pushNotification(IPushSettings.IDevice device, INotification notification) {
		// Only high-priority VoIP notifications are routed as VoIP and use the second device id;
		// VoIP at lower priority is sent as an ordinary push to the primary id.
		boolean voip = notification.getType() == INotification.Type.voip &&
				       notification.getPriority() == INotification.Priority.high;
		String deviceId = !voip ? device.getDeviceId() : device.getDeviceSecondId();

		if (logger.isLoggable(Level.FINEST)) {
			logger.log(Level.FINEST, "Pushing notification " + notification + " to deviceId: " + deviceId + ", isVoIP: " + voip);
		}

		// A missing second id for VoIP counts as nothing to send and completes with null, while a
		// missing primary id fails with item-not-found.
		if (deviceId == null) {
			logger.log(Level.FINEST,
					   "there is no device (second) id for push notification for account " + notification.getAccount());
			if (voip) {
				return CompletableFuture.completedFuture(null);
			} else {
				return CompletableFuture.failedFuture(
						new ComponentException(Authorization.ITEM_NOT_FOUND, "Unknown device ID"));
			}
		}

		// Lower-priority VoIP is always a single background push, whatever notificationType says.
		if ((notification.getType() == INotification.Type.voip) &&
		    (notification.getPriority() != INotification.Priority.high)) {
			return pushNotificationWithType(device, notification, voip, deviceId, NotificationType.background);
		} else {
			// Only this first push's future reaches the caller, so its success alone decides the
			// result.
			CompletableFuture<String> future = pushNotificationWithType(device, notification, voip, deviceId, notificationType);
			// The extra background push is not awaited: the catch only sees exceptions thrown
			// while building it, and its asynchronous failure still goes through the failure
			// handling in the protected pushNotification.
			if (notificationType == NotificationType.both) {
				try {
					pushNotificationWithType(device, notification, voip, deviceId, NotificationType.background);
				} catch (Throwable e) {
					logger.log(Level.WARNING, "Exception while sending fetch-only notification, ignoring...", e);
				}
			}
			return future;
		}
	}

	private CompletableFuture<String> pushNotificationWithType(IPushSettings.IDevice device,
															   INotification notification, boolean voip, String deviceId,
															   NotificationType type) {
		// The payload builder is prepared first because the branches below may still add body,
		// sound, category or mutable-content.
		ApnsPayload.Builder payloadBuilder = preparePayload(APNS.newPayload(), notification, type);
		ApnsNotification.Builder notificationBuilder = APNS.newNotification();

		if (logger.isLoggable(Level.FINEST)) {
			logger.log(Level.FINEST, "Pushing notification " + notification + " to deviceId: " + deviceId + ", isVoIP: " + voip);
		}

		// a dedicated PushKit service is configured, so the VoIP push goes through it
		if (voip && pushkitService != null) {
			// On the PushKit path only the push type is set; no topic is added, because the
			// PushKit service has its own certificate.
			notificationBuilder.pushType(ApnsNotification.PushType.voip);
		} else {
			// Without a PushKit service, VoIP shares the main service and the configured topic
			// gets a suffix, e.g. "app.topic" becomes "app.topic.voip"; with no topic configured
			// none is set.
			if (apnsTopic != null) {
				String apnsTopic = this.apnsTopic;

				if (voip) {
					apnsTopic = apnsTopic + ".voip";
				}
				if (logger.isLoggable(Level.FINEST)) {
					logger.log(Level.FINEST, "setting topic for notifications " + apnsTopic);
				}

				notificationBuilder.topic(apnsTopic);
			}

			if (voip) {
				notificationBuilder.pushType(ApnsNotification.PushType.voip);
			} else if (type == NotificationType.background) {
				notificationBuilder.pushType(ApnsNotification.PushType.background);
				payloadBuilder.mutableContent(1);
			} else {
				// For alert, both and automatic the push type follows priority; a priority with no
				// case here leaves the push type unset and the payload unchanged.
				switch (notification.getPriority()) {
					case low:
						notificationBuilder.pushType(ApnsNotification.PushType.background);
						break;
					case high:
						// An alert needs visible text, so a placeholder body is added unless the
						// builder already has one, such as one set by the static notification
						// settings.
						if (payloadBuilder.hasBody() == false) {
							payloadBuilder = payloadBuilder.body("New message!");
						}
						payloadBuilder.sound("default")
								.mutableContent(1)
								.category("MESSAGE")
								.threadId(notification.getAccount().toString());
						notificationBuilder.pushType(ApnsNotification.PushType.alert);
						break;
				}
			}
		}

		ApnsNotification apnsNotification = notificationBuilder.deviceId(deviceId).payload(payloadBuilder.build()).build();

		if (logger.isLoggable(Level.FINEST)) {
			logger.log(Level.FINEST,
					   "Pushing notification " + notification + ", apnsNotification: " + apnsNotification);
		}

		// Called once per built notification, so both mode counts two sends for one request.
		sendingPush();
		// Must match the routing test above: the VoIP push type without a topic only goes out
		// through the PushKit service.
		if (voip && pushkitService != null) {
			return pushNotification(device, apnsNotification, pushkitService, sandboxPushkitService);
		} else {
			return pushNotification(device, apnsNotification, service, sandboxService);
		}
	}

	@Override
	public Stream<Result> getSSLCertificatesValidPeriod() {
		// Each certificate is read in its own try block, so a failure on one still returns the
		// period of the other.
		Stream<Result> stream = Stream.empty();

		try {
			// A base64 certificate takes precedence over a file path; the PushKit certificate
			// below is read with the same certificatePassword.
			if (base64certificate != null) {
				stream = Stream.concat(stream, APNSUtil.getCertificateValidPeriodFromBase64(base64certificate, certificatePassword));
			} else if (certificatePath != null) {
				stream = Stream.concat(stream, APNSUtil.getCertificateValidPeriodFromFile(certificatePath, certificatePassword));
			}
		} catch (Throwable e) {
			logger.log(Level.WARNING, e, () -> "Could not retrieve valid period for Push SSL certificate");
		}

		try {
			if (base64pushkitCertificate != null) {
				stream = Stream.concat(stream, APNSUtil.getCertificateValidPeriodFromBase64(base64pushkitCertificate, certificatePassword));
			} else if (pushkitCertificatePath != null) {
				stream = Stream.concat(stream, APNSUtil.getCertificateValidPeriodFromFile(pushkitCertificatePath, certificatePassword));
			}
		} catch (Throwable e) {
			logger.log(Level.WARNING, e, () -> "Could not retrieve valid period for PushKit SSL certificate");
		}

		return stream ;
	}

	protected CompletableFuture<String> pushNotification(IPushSettings.IDevice device, ApnsNotification apnsNotification,
														 ApnsService service, ApnsService fallbackService) {
		if (logger.isLoggable(Level.FINEST)) {
			logger.log(Level.FINEST,
					   "Pushing notification " + apnsNotification + " to device: " + device + " using service: " + service);
		}
		// Runs after any fallback, so badDeviceToken reaches this handler only when no fallback
		// exists or the fallback failed too; the three token errors then unregister the device's
		// primary id, even for VoIP pushes.
		return pushWithFallback(service, fallbackService, apnsNotification).whenComplete((result, error) -> {
			if (error != null) {
				pushFailed();
				Optional.ofNullable(
						(ApnsServiceException) ExceptionHelper.findThrowable(error, ApnsServiceException.class))
						.filter(exception -> {
							switch (exception.getErrorType()) {
								case badDeviceToken:
								case deviceTokenNotForTopic:
								case unregistred:
									return true;
								default:
									return false;
							}
						}).ifPresent(exception -> unregisterDevice(device.getDeviceId()));
			}
		});
	}

	private CompletableFuture<String> pushAndLog(ApnsService service, ApnsNotification notification) {
		if (logger.isLoggable(Level.FINEST)) {
			logger.log(Level.FINEST, "sending push notification " + notification.getId() + " at service " + service);
		}
		// Adds logging only: every send starts its retry count at attempt 1 and the result passes
		// through unchanged.
		return pushWithAttempt(service, notification, 1).whenComplete((result, error) -> {
			if (error == null) {
				if (logger.isLoggable(Level.FINEST)) {
					logger.log(Level.FINEST, "sent push notification = " + notification.getId() +
							   " at service = " + service);
				}
			} else if (logger.isLoggable(Level.FINEST)) {

				Throwable loggable = ExceptionHelper.findLoggableException(error);
				// improving readability of messages
				if (loggable instanceof ApnsServiceException) {
					logger.log(Level.FINEST, "failed to send push notification = " + notification.getId() +
							   " at service = " + service + ", error: " + loggable);
				} else {
					logger.log(Level.FINEST, "failed to send push notification = " + notification.getId() +
							   " at service = " + service, loggable);
				}
			}
		});
	}

	/**
	 * Returns its own future, completed by the first success or by the last error, so retries stay
	 * hidden from callers.
	 */
	private CompletableFuture<String> pushWithAttempt(ApnsService service, ApnsNotification notification, int attempt) {
		CompletableFuture<String> future = new CompletableFuture<>();
		if (logger.isLoggable(Level.FINEST)) {
			logger.log(Level.FINEST, "Sending push notification " + notification.getId() + " at service " + service + ", try " + attempt);
		}

		// Catches exceptions thrown synchronously by push so they fail the future instead of
		// reaching the caller.
		try {
			service.push(notification)
					.thenAccept((result) -> future.complete(result))
					.exceptionally((error) -> {
						// Attempts 1, 2 and 3 may retry, so one service sends at most four times:
						// a fourth failure with attempt 4 is final.
						if (attempt <= 3 && shouldRetry(error)) {
							pushWithAttempt(service, notification, attempt + 1)
									.thenAccept((result) -> future.complete(result))
									.exceptionally((retryError) -> {
										future.completeExceptionally(retryError);
										return null;
									});
						} else {
							future.completeExceptionally(error);
						}
						return null;
					});
		} catch (Throwable e) {
			future.completeExceptionally(e);
		}

		return future;
	}

	/**
	 * Each service gets its own retry cycle inside pushAndLog, so one notification may be sent up
	 * to eight times before failing.
	 */
	private CompletableFuture<String> pushWithFallback(ApnsService service, ApnsService fallbackService,
													   ApnsNotification notification) {
		CompletableFuture<String> future = new CompletableFuture<>();
		if (logger.isLoggable(Level.FINEST)) {
			logger.log(Level.FINEST, "Pushing notification " + notification + " using service: " + service);
		}
		pushAndLog(service, notification)
				.thenAccept((result) -> future.complete(result))
				.exceptionally((error) -> {
					// Only badDeviceToken, after retries, switches to the fallback; any other
					// error, or a missing fallback, fails at once.
					if (fallbackService != null && isErrorType(error, ApnsService.ErrorType.badDeviceToken)) {
						if (logger.isLoggable(Level.FINEST)) {
							logger.log(Level.FINEST,
									   "trying to use fallback service " + fallbackService + " for notification " +
											   notification.getId());
						}
						pushAndLog(fallbackService, notification)
								.thenAccept((result) -> future.complete(result))
								.exceptionally((fallbackError) -> {
									future.completeExceptionally(fallbackError);
									return null;
								});
					} else {
						future.completeExceptionally(error);
					}
					return null;
				});
		return future;
	}

	/**
	 * Peels CompletionException layers recursively; every IOException is retryable, and for APNs
	 * errors the error type decides.
	 */
	private static boolean shouldRetry(Throwable e) {
		if (e instanceof CompletionException) {
			return shouldRetry(e.getCause());
		} else if (e instanceof IOException) {
			return true;
		} else if (e instanceof ApnsServiceException) {
			return ((ApnsServiceException) e).getErrorType().shouldRetry();
		} else {
			return false;
		}
	}

	/**
	 * Unwraps only CompletionException, so an APNs error nested in any other wrapper is not
	 * matched.
	 */
	private static boolean isErrorType(Throwable e, ApnsService.ErrorType type) {
		if (e instanceof CompletionException) {
			return isErrorType(e.getCause(), type);
		} else if (e instanceof ApnsServiceException) {
			return ((ApnsServiceException) e).isErrorType(type);
		} else {
			return false;
		}
	}

	@Override
	public void beforeUnregister() {
		// Event handling is removed first, so a late certificate event cannot rebuild services
		// after the setters below stop and clear all four.
		if (eventBus != null) {
			eventBus.unregisterAll(this);
		}
		setService(null);
		setSandboxService(null);
		setPushkitService(null);
		setSandboxPushkitService(null);
	}

	/**
	 * Limited to remote events: the node that fired the event has already applied the values in
	 * its setter and does not reload again.
	 */
	@HandleEvent(filter = HandleEvent.Type.remote)
	public void certificateChange(APNSCertificateChangedEvent event) {
		try {
			reloadAPNSSecretsFromRepository();
		} catch (TelnolorDBException e) {
			logger.log(Level.WARNING, "Reloading APNS certificate failed", e);
		}
	}

	public void reloadAPNSCertificateFromRepository() throws TelnolorDBException {
		reloadAPNSSecretsFromRepository();
	}

	public void reloadAPNSSecretsFromRepository() throws TelnolorDBException {
		List<String> list = new ArrayList<>();
		// Fields are assigned even when the repository returns null, so stored values replace
		// configured base64 values; only non-null names enter the list.
		base64certificate = getData("base64certificate");
		if (base64certificate != null) {
			list.add("base64certificate");
		}
		base64pushkitCertificate = getData("base64pushkitCertificate");
		if (base64pushkitCertificate != null) {
			list.add("base64pushkitCertificate");
		}
		// The password is loaded only alongside a base64 certificate, and key id and team id only
		// alongside a stored key.
		if (base64certificate != null || base64pushkitCertificate != null) {
			certificatePassword = getData("certificatePassword");
			if (certificatePassword != null) {
				list.add("certificatePassword");
			}
		}
		encryptionKey = getData("encryptionKey");
		if (encryptionKey != null) {
			list.add("encryptionKey");
			encryptionKeyId = getData("encryptionKeyId");
			if (encryptionKeyId != null) {
				list.add("encryptionKeyId");
			}
			teamId = getData("teamId");
			if (teamId != null) {
				list.add("teamId");
			}
		}
		if (logger.isLoggable(Level.FINE)) {
			logger.log(Level.FINE, "Reloaded APNS provider from repository with fields: " + list);
		}
		// With an empty list, e.g. nothing stored, no service is rebuilt even though the fields
		// above were just reset.
		beanConfigurationChanged(list);
	}

	public void setAPNSCertificate(String base64certificate, String base64pushkitCertificate,
								   String certificatePassword) throws TelnolorDBException {
		Objects.requireNonNull(base64certificate);
		Objects.requireNonNull(base64pushkitCertificate);
		Objects.requireNonNull(certificatePassword);
		// Clearing the key first leaves certificates as the only stored credential when the
		// services are rebuilt.
		clearEncryptionKey();
		this.base64certificate = base64certificate;
		this.base64pushkitCertificate = base64pushkitCertificate;
		this.certificatePassword = certificatePassword;
		if (logger.isLoggable(Level.CONFIG)) {
			logger.log(Level.CONFIG, "Configuring APNS provider with: base64certificate, base64pushkitCertificate, " +
					"certificatePassword; state: " + this);
		}
		// Services are rebuilt before anything is stored, so a rebuild that throws leaves the
		// repository and other nodes untouched.
		beanConfigurationChanged(List.of("base64certificate", "base64pushkitCertificate", "certificatePassword"));
		// Storing also removes any stored key data, and only then is the event fired so other
		// nodes read the new values.
		storeCertificates(base64certificate, base64pushkitCertificate, certificatePassword);
		if (eventBus != null) {
			eventBus.fire(new APNSCertificateChangedEvent("push", getName()));
		}
	}

	/**
	 * Leaves certificatePassword set; it is not part of the key-based configuration.
	 */
	private void clearCertificates() {
		base64certificate = null;
		base64pushkitCertificate = null;
	}

	public void setAPNSEncryptionKey(String encryptionKeyId, String encryptionKey, String teamId)
			throws TelnolorDBException {
		Objects.requireNonNull(encryptionKeyId);
		Objects.requireNonNull(encryptionKey);
		Objects.requireNonNull(teamId);
		// Mirrors setAPNSCertificate: certificates cleared, services rebuilt, key stored with
		// certificate data removed, then other nodes notified.
		clearCertificates();
		this.encryptionKeyId = encryptionKeyId;
		this.encryptionKey = encryptionKey;
		this.teamId = teamId;
		beanConfigurationChanged(List.of("encryptionKeyId", "encryptionKey", "teamId"));
		storeEncryptionKey(encryptionKeyId, encryptionKey, teamId);
		if (eventBus != null) {
			eventBus.fire(new APNSCertificateChangedEvent("push", getName()));
		}
	}

	private void clearEncryptionKey() {
		this.encryptionKey = null;
	}

	@Override
	public void beanConfigurationChanged(Collection<String> changedFields) {
		if (logger.isLoggable(Level.CONFIG)) {
			logger.log(Level.CONFIG, "Configuring APNS provider with fields: {0}", changedFields + "; state: " + this);
		}
		// Only credential, pool, fallback and repository changes rebuild services; other fields
		// such as topic or notification type are read per push.
		if (changedFields.contains("certificatePath") || changedFields.contains("pushkitCertificatePath") ||
				changedFields.contains("base64certificate") || changedFields.contains("base64pushkitCertificate") ||
				changedFields.contains("certificatePassword") || changedFields.contains("poolSize") ||
				changedFields.contains("fallbackToSandbox") || changedFields.contains("userRepository") ||
				changedFields.contains("encryptionKey") || changedFields.contains("encryptionKeyId") ||
				changedFields.contains("encryptionKeyPath") || changedFields.contains("teamId")) {
			try {
				// The sandbox service is replaced before the main one and each setter stops its
				// old instance. E.g. sandbox=false with fallbackToSandbox=true gives a production
				// main service and a sandbox fallback.
				if (!hasCertificate()) {
					setSandboxService(null);
					setService(null);
				} else {
					setSandboxService(fallbackToSandbox ? createService(false) : null);
					setService(createService(!sandbox));
				}

				if (!hasPushkitCertificate()) {
					setSandboxPushkitService(null);
					setPushkitService(null);
				} else {
					setSandboxPushkitService(fallbackToSandbox ? createPushkitService(false) : null);
					setPushkitService(createPushkitService(!sandbox));
				}
			} catch (InvalidKeySpecException | NoSuchAlgorithmException | IOException e) {
				logger.log(Level.WARNING, "Could not configure APNs provider!", e);
				throw new RuntimeException("Could not configure APNs provider!", e);
			}
		}
	}

	private boolean hasCertificate() {
		// An encryption key or key path counts as a credential for the main service, but not for
		// PushKit.
		return certificatePath != null || base64certificate != null || encryptionKey != null || encryptionKeyPath != null;
	}

	private boolean hasPushkitCertificate() {
		return pushkitCertificatePath != null || base64pushkitCertificate != null;
	}

	private ApnsService createService(boolean production)
			throws InvalidKeySpecException, NoSuchAlgorithmException, IOException {
		return APNS.newService()
				.withWhitelistedCertificates(whitelistedCertificateHashes)
				.withEncryptionKey(encryptionKeyId, encryptionKey, encryptionKeyPath, teamId)
				.withCert(certificatePath, base64certificate, certificatePassword)
				.withAppleDestination(production)
				.withKeepAliveTimeout(keepaliveTimeout)
				.build();
	}

	private ApnsService createPushkitService(boolean production)
			throws InvalidKeySpecException, NoSuchAlgorithmException, IOException {
		return APNS.newService()
				.withWhitelistedCertificates(whitelistedCertificateHashes)
				.withCert(pushkitCertificatePath, base64pushkitCertificate, certificatePassword)
				.withAppleDestination(production)
				.withKeepAliveTimeout(keepaliveTimeout)
				.build();
	}

	void storeEncryptionKey(String keyId, String key, String teamId) throws TelnolorDBException {
		setData("encryptionKeyId", keyId);
		setData("encryptionKey", key);
		setData("teamId", teamId);
		// Removing certificate data keeps only one kind of credential in the repository, matching
		// the field clearing done in memory.
		removeCertificateData();
	}

	private void removeEncryptionKeyData() throws TelnolorDBException {
		removeData("encryptionKeyId", "encryptionKey", "teamId");
	}

	void storeCertificates(String certificate, String pushkitCertificate, String password) throws TelnolorDBException {
		setData("base64certificate", certificate);
		setData("base64pushkitCertificate", pushkitCertificate);
		setData("certificatePassword", password);
		// Mirror of storeEncryptionKey: certificates replace any stored key.
		removeEncryptionKeyData();
	}

	private void removeCertificateData() throws TelnolorDBException {
		removeData("base64certificate", "base64pushkitCertificate", "certificatePassword");
	}

	protected ApnsPayload.Builder preparePayload(ApnsPayload.Builder builder, INotification notification,
												 NotificationType notificationType) {
		if (notification instanceof IPlainNotification) {
			return preparePlainPayload(builder, (IPlainNotification) notification, notificationType);
		} else if (notification instanceof IEncryptedNotification) {
			return prepareEncryptedPayload(builder, (IEncryptedNotification) notification);
		} else {
			// Thrown synchronously, so pushNotification throws rather than returning a failed
			// future for other notification types.
			throw new IllegalArgumentException(
					"Not supported notification class:" + notification.getClass().getCanonicalName());
		}
	}

	protected ApnsPayload.Builder preparePlainPayload(ApnsPayload.Builder builder, IPlainNotification notification,
													   NotificationType notificationType) {
		// Silent when the mode is background, or automatic with priority other than high; alert
		// and both never set it here.
		if ((notificationType == NotificationType.background) ||
		    ((notificationType == NotificationType.automatic) &&
		     (notification.getPriority() != INotification.Priority.high))) {
			builder.instantDeliveryOrSilentNotification();
		}
		if (includeAccountInPayload) {
			builder.customField("account", notification.getAccount().toString());
		}
		if (staticNotification) {
			// Background pushes get no visible static fields, keeping them silent.
			if (notificationType != NotificationType.background) {
				builder.title(notificationTitle)
						.subtitle(notificationSubtitle)
						.body(notificationBody)
						.badge(notificationBadge);
			}
		} else {
			notification.ifMessageCount((count) -> {
				builder.customField("unread-messages", count);
			});
			notification.ifLastMessageSender((jid) -> {
				builder.customField("sender", jid.getBareJID().toString());
			});
			notification.ifGroupchatSenderNickname((nickname) -> {
				builder.customField("nickname", nickname);
			});
			notification.ifLastMessageBody((body) -> {
				// Bodies over 512 characters are cut to 500 plus "...", e.g. 600 characters become
				// 503; exactly 512 stays as is.
				if (body.length() > 512) {
					body = body.substring(0, 500) + "...";
				}
				builder.customField("body", body);
			});
			notification.ifJingle((jingle) -> {
				// Jingle and meet both write "type" and may both write "media"; when both are
				// present the meet values, written later, win.
				builder.customField("type", "call");
				builder.customField("sid", jingle.sid());
				if (jingle.media() != null) {
					// Media names are joined with commas, e.g. audio and video give "audio,video",
					// while features are joined with "|".
					builder.customField("media", String.join(",", jingle.media()));
				}
				if (jingle.features() != null) {
					builder.customField("features", String.join("|", jingle.features()));
				}
			});
			notification.ifMeet((meet) -> {
				builder.customField("type", "meet");
				builder.customField("meet-jid", meet.jid());
				builder.customField("meet-id", meet.id());
				if (meet.media() != null) {
					builder.customField("media", String.join(",", meet.media()));
				}
			});
			notification.ifEventName(eventName -> builder.customField("event-name", eventName));
		}
		return builder;
	}

	protected ApnsPayload.Builder prepareEncryptedPayload(ApnsPayload.Builder builder,
														  IEncryptedNotification notification) {
		// Encrypted payloads carry only the account, ciphertext and IV; static notification
		// settings never apply to them.
		if (notification.getPriority() != INotification.Priority.high) {
			builder.instantDeliveryOrSilentNotification();
		}
		if (includeAccountInPayload) {
			builder.customField("account", notification.getAccount().toString());
		}
		builder.customField("encrypted", notification.getEncrypted())
				.customField("iv", notification.getIV());
		return builder;
	}

	private void setService(ApnsService service) {
		// The new instance is stored before the old one is stopped, so new pushes never pick up a
		// stopped service; null stops the current one without a replacement.
		ApnsService oldService = this.service;
		this.service = service;
		if (logger.isLoggable(Level.FINE)) {
			logger.log(Level.FINE, "Set APNS service to: " + service + " from: " + oldService);
		}
		if (oldService != null) {
			oldService.stop();
		}
	}

	private void setSandboxService(ApnsService sandboxService) {
		ApnsService oldSandboxService = this.sandboxService;
		this.sandboxService = sandboxService;
		if (logger.isLoggable(Level.FINE)) {
			logger.log(Level.FINE, "Set APNS sandbox service to: " + sandboxService + " from: " + oldSandboxService);
		}
		if (oldSandboxService != null) {
			oldSandboxService.stop();
		}
	}

	private void setPushkitService(ApnsService pushkitService) {
		ApnsService oldPushkitService = this.pushkitService;
		this.pushkitService = pushkitService;
		if (logger.isLoggable(Level.FINE)) {
			logger.log(Level.FINE, "Set APNS pushkit service to: " + pushkitService + " from: " + oldPushkitService);
		}
		if (oldPushkitService != null) {
			oldPushkitService.stop();
		}
	}

	@Override
	public void setUserRepository(UserRepository userRepository) {
		// Credentials are loaded as soon as the repository arrives; a failure is logged and the
		// configured values stay in place.
		super.setUserRepository(userRepository);
		try {
			reloadAPNSCertificateFromRepository();
		} catch (TelnolorDBException e) {
			logger.log(Level.WARNING, "Reloading APNS certificate failed", e);
		}
	}

	private void setSandboxPushkitService(ApnsService sandboxPushkitService) {
		ApnsService oldSandboxPushkitService = this.sandboxPushkitService;
		this.sandboxPushkitService = sandboxPushkitService;
		if (logger.isLoggable(Level.FINE)) {
			logger.log(Level.FINE,
					   "Set APNS sandbox pushkit service to: " + sandboxPushkitService + " from: " + oldSandboxPushkitService);
		}
		if (oldSandboxPushkitService != null) {
			oldSandboxPushkitService.stop();
		}
	}

	/**
	 * Used only as a signal: certificateChange ignores its fields and reloads all stored secrets.
	 */
	public static class APNSCertificateChangedEvent
			implements Serializable, EventBusEvent {

		private String componentId;
		private String name;

		/**
		 * The empty constructor lets the event be rebuilt when it arrives from another node.
		 */
		public APNSCertificateChangedEvent() {
		}

		public APNSCertificateChangedEvent(String componentId, String name) {
			this.componentId = componentId;
			this.name = name;
		}
	}

	@Override
	public String toString() {
		// Only paths and the fallback flag are included, so CONFIG log lines that append this
		// state show no password, key or base64 material.
		final StringBuilder sb = new StringBuilder("APNsBinaryApiProvider{");
		sb.append("certificatePath='").append(certificatePath).append('\'');
		sb.append(", encryptionKeyPath='").append(encryptionKeyPath).append('\'');
		sb.append(", pushkitCertificatePath='").append(pushkitCertificatePath).append('\'');
		sb.append(", fallbackToSandbox=").append(fallbackToSandbox);
		sb.append('}');
		return sb.toString();
	}
}
