/*
 * Sends push notifications through the FCM HTTP v1 API as a push provider bean. Credentials come
 * from service account JSON, either stored in the repository under "service-account" or read from
 * a configured file path. configure derives the send URI from the project id and drops any cached
 * token. Each push builds an android message for one device token, gets a bearer token (one
 * refresh at a time, shared by concurrent sends), posts it asynchronously and retries transient
 * failures. setServiceAccountContent persists new credentials and announces them on the event bus
 * so other instances reload them.
 */
package telnolor.push.fcm;

import groovy.json.JsonOutput;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.time.LocalDateTime;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import telnolor.db.TelnolorDBException;
import telnolor.eventbus.EventBus;
import telnolor.eventbus.EventBusEvent;
import telnolor.eventbus.HandleEvent;
import telnolor.kernel.beans.Bean;
import telnolor.kernel.beans.Initializable;
import telnolor.kernel.beans.Inject;
import telnolor.kernel.beans.UnregisterAware;
import telnolor.kernel.beans.config.ConfigField;
import telnolor.kernel.beans.config.ConfigurationChangedAware;
import telnolor.push.AbstractProvider;
import telnolor.push.PushNotificationsComponent;
import telnolor.push.api.IEncryptedNotification;
import telnolor.push.api.INotification;
import telnolor.push.api.IPlainNotification;
import telnolor.push.api.IPushProvider;
import telnolor.push.api.IPushSettings;
import telnolor.push.utils.ExceptionHelper;

@Bean(name = "fcm-http-v1", parent = PushNotificationsComponent.class, active = false)
public class FcmHttpV1Provider
		extends AbstractProvider
		implements Initializable, UnregisterAware, ConfigurationChangedAware, IPushProvider {

	private static final Logger LOGGER = Logger.getLogger(FcmHttpV1Provider.class.getCanonicalName());

	@ConfigField(desc = "Provider description")
	private String description = "Push provider for FCM - HTTP v1";
	@ConfigField(desc = "Service account file path")
	private String serviceAccountPath;
	
	@Inject
	private EventBus eventBus;
	
	/**
	 * Created once in the constructor and shared by token refreshes and message sends.
	 */
	private final HttpClient httpClient;

	private Credentials credentials;
	private URI sendUri;
	/**
	 * Refresh in progress, or null; lets concurrent callers share a single token request, and is
	 * reset to null when that request completes either way.
	 */
	private CompletableFuture<AccessToken> accessTokenFuture = null;
	private AccessToken accessToken = null;
	/**
	 * Service account JSON; when non-null it takes precedence over serviceAccountPath.
	 */
	private String serviceAccountContent = null;

	public FcmHttpV1Provider() {
		super("fcm-http-v1");
		this.httpClient = HttpClient.newHttpClient();
	}

	@Override
	public void beanConfigurationChanged(Collection<String> changedFields) {
		// Content is checked before the path, so stored JSON wins; if both are null the current
		// credentials stay in place.
		if (changedFields.contains("serviceAccountContent") || changedFields.contains("serviceAccountPath")) {
			try {
				if (this.serviceAccountContent != null) {
					configure(Credentials.fromString(this.serviceAccountContent));
				} else if (this.serviceAccountPath != null) {
					configure(Credentials.fromFile(new File(this.serviceAccountPath)));
				}
			} catch (NoSuchAlgorithmException | InvalidKeySpecException | IOException e) {
				// Parse and key errors are rethrown unchecked, so a bad service account reaches
				// the caller, for example setServiceAccountContent, rather than only being logged.
				throw new RuntimeException("Could not configure FCM provider!", e);
			}
		}
	}
	
	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public void initialize() {
		// Subscribes before loading credentials so FcmSecretsChangedEvent from other instances can
		// reach reloadSecrets.
		if (eventBus != null) {
			eventBus.registerAll(this);
		}
		reloadCredentials();
	}

	@Override
	public void beforeUnregister() {
		if (eventBus != null) {
			eventBus.unregisterAll(this);
		}
	}

	private void configure(Credentials creds) {
		LOGGER.log(Level.CONFIG, "Configuring FCM provider credentials for project: " + creds.getProjectId());

		// All fields change under the lock so a caller never pairs new credentials with an old
		// token. A pending refresh for the old credentials is failed with a plain
		// RuntimeException, which shouldRetry counts as retryable: waiting sends retry with the
		// new credentials and the failure is not logged.
		synchronized (this) {
			this.credentials = creds;
			this.sendUri = URI.create("https://fcm.googleapis.com/v1/projects/" + this.credentials.getProjectId() + "/messages:send");
			this.accessToken = null;
			if (accessTokenFuture != null) {
				this.accessTokenFuture.completeExceptionally(new RuntimeException());
			}	
		}
	}
	
	/**
	 * Reconfigures before persisting, so a service account that fails to parse throws before
	 * setData stores it; the event is fired last, once the value is saved, for other instances to
	 * reread.
	 */
	public void setServiceAccountContent(String serviceAccountContent) throws TelnolorDBException {
		this.serviceAccountContent = serviceAccountContent;
		beanConfigurationChanged(List.of("serviceAccountContent"));
		setData("service-account", serviceAccountContent);
		
		if (eventBus != null) {
			eventBus.fire(new FcmSecretsChangedEvent("push", getName()));
		}
	}

	protected CompletableFuture<AccessToken> getCurrentAccessToken() {
		// Without credentials there is no token to get, so the push fails without a retry.
		if (this.credentials == null) {
			LOGGER.log(Level.WARNING, "No FCM credentials configured!");
			return CompletableFuture.failedFuture(new FcmException(FcmException.Status.UNSPECIFIED_ERROR, "No FCM credentials configured!"));
		}

		synchronized (this) {
			// Missing or expired token: the caller waits on a refresh. Example: a token expiring
			// in 5 minutes is returned at once while a background refresh starts; one expiring in
			// 20 minutes is returned with no refresh.
			if (this.accessToken == null || this.accessToken.getExpiresAt().isBefore(LocalDateTime.now())) {
				return refreshAccessToken();
			} else {
				// token still valid but close to expiry, refresh it in the background
				if (this.accessToken.getExpiresAt().isBefore(LocalDateTime.now().plusMinutes(10))) {
					refreshAccessToken();
				}
				return CompletableFuture.completedFuture(this.accessToken);
			}
		}
	}

	private CompletableFuture<AccessToken> refreshAccessToken() {
		synchronized (this) {
			// Only the first caller starts a request; later callers get the same future until it
			// completes.
			if (this.accessTokenFuture == null) {
				this.accessTokenFuture = this.credentials.refreshToken(this.httpClient);
				this.accessTokenFuture.whenComplete((token,  error) -> {
					synchronized (this) {
						if (token != null) {
							// A failed refresh keeps the previous token, which
							// getCurrentAccessToken may still return if not yet expired.
							this.accessToken = token;
						}
						if (error != null && !shouldRetry(error)) {
							Throwable cause = error;
							// Walks to the root cause so an HttpException wrapped by the future
							// chain is recognised.
							while (cause.getCause() != null) {
								cause = cause.getCause();
							}
							if (cause instanceof HttpException httpException) {
								LOGGER.log(Level.WARNING, "Failed to retrive access token for " + this.credentials.getProjectId() + ", got error " + (httpException.getMessage() != null ? httpException.getMessage() : httpException.getStatusCode()));
							} else {
								LOGGER.log(Level.WARNING, "Failed to retrieve access token for " + this.credentials.getProjectId(), error);
							}
						}
						// Cleared on success and failure alike so the next need for a token starts
						// a new request.
						this.accessTokenFuture = null;
					}
				});
			}
			return this.accessTokenFuture;
		}
	}

	@Override
	public CompletableFuture<String> pushNotification(IPushSettings.IDevice device, INotification notification) {
		// The message holds the android config from preparePayload and the target device token;
		// send wraps it under "message".
		Map<String, Object> fcmNotification = Map.of("android", preparePayload(notification),
												"token", device.getDeviceId());

		sendingPush();

		return sendWithRetry(fcmNotification, 1)
			.whenComplete((result,error) -> {
				if (error == null) {
					if (LOGGER.isLoggable(Level.FINEST)) {
						LOGGER.log(Level.FINEST, "sent push notification = " + notification);
					}
				} else {
					pushFailed();
					if (LOGGER.isLoggable(Level.FINEST)) {
						Throwable loggable = ExceptionHelper.findLoggableException(error);
						if (loggable instanceof FcmException) {
							LOGGER.log(Level.FINEST, "failed to send push notification = " + notification + ", error: " + loggable.getMessage());
						} else {
							LOGGER.log(Level.FINEST, "failed to send push notification = " + notification, loggable);
						}
					}
					// Only an UNREGISTERED FCM status makes the provider call unregisterDevice for
					// this device; other errors leave it in place.
					Optional.ofNullable((FcmException) ExceptionHelper.findThrowable(error, FcmException.class))
						.filter(fcmError -> fcmError.getStatus() == FcmException.Status.UNREGISTERED)
						.ifPresent(e -> unregisterDevice(device.getDeviceId()));
				}
		});
	}
	
	/**
	 * Attempts are numbered from 1 and a retry happens only while tryNo is at most 3, so a send is
	 * tried at most 4 times: failures at tries 1, 2 and 3 retry, a failure at try 4 completes the
	 * future exceptionally.
	 */
	protected CompletableFuture<String> sendWithRetry(Map<String, Object> fcmNotification, int tryNo) {
		CompletableFuture<String> future = new CompletableFuture<>();
		send(fcmNotification)
				.thenAccept(future::complete)
				.exceptionally(e -> {
					if (tryNo > 3 || !shouldRetry(e)) {
						future.completeExceptionally(e);
					} else {
						sendWithRetry(fcmNotification, tryNo + 1)
								.thenAccept(future::complete)
								.exceptionally(ex -> {
									future.completeExceptionally(ex);
									return null;
								});
					}
					return null;
				});
		return future;
	}
	
	/**
	 * Unwraps CompletionException first. Only UNAUTHENTICATED and UNAVAILABLE FCM statuses are
	 * retried; other FCM statuses are not, and any non-FCM error, such as a cancelled token
	 * refresh, is retried.
	 */
	protected boolean shouldRetry(Throwable ex) {
		if (ex instanceof CompletionException) {
			return shouldRetry(ex.getCause());
		} else if (ex instanceof FcmException fcmEx) {
			switch (fcmEx.getStatus()) {
				case UNAUTHENTICATED:
				case UNAVAILABLE:
					return true;
				default:
					return false;
			}
		}
		return true;
	}
	
	protected CompletableFuture<String> send(Map<String, Object> fcmNotification) {		
		return getCurrentAccessToken()
				.thenCompose(token -> {
					String payload = JsonOutput.toJson(Map.of("message", fcmNotification));
					HttpRequest request = HttpRequest.newBuilder(sendUri)
							.setHeader("Authorization", "Bearer " + token.getToken())
							.POST(HttpRequest.BodyPublishers.ofString(payload, StandardCharsets.UTF_8))
							.build();
					if (LOGGER.isLoggable(Level.FINEST)) {
						LOGGER.log(Level.FINEST, "trying to send push notification " + fcmNotification + " at " + this + ", request: " + request.toString());
					}

					// FcmBodyHandler builds the body as a map; the next stage passes it with the
					// key "name" to FcmUtil.validateString, whose result completes the returned
					// future.
					return this.httpClient.sendAsync(request, FcmBodyHandler.ofMap());
				})
				.thenApply(response -> FcmUtil.validateString(response.body(), "name"));
	}
	
	protected Map<String, Object> preparePayload(INotification notification) {
		Map<String, Object> payload = new HashMap<>();
		
		// High priority is set for every notification type.
		payload.put("priority", "high");

		if (notification instanceof IPlainNotification notificationPlain) {
			Map<String, String> data = new HashMap<>();
			data.put("account", notification.getAccount().toString());
			notificationPlain.ifMessageCount(count -> data.put("unread-messages", String.valueOf(count)));
			notificationPlain.ifLastMessageSender(from -> data.put("sender", from.toString()));
			notificationPlain.ifGroupchatSenderNickname(nickname -> data.put("nickname", nickname));
			notificationPlain.ifLastMessageBody(body -> {
				// Example: a 600-character body becomes its first 500 characters plus "...", 503
				// in all; a body of exactly 512 characters is sent unchanged.
				if (body.length() > 512) {
					body = body.substring(0, 500) + "...";
				}
				data.put("body", body);
			});
			notificationPlain.ifEventName(eventName -> data.put("event-name", eventName));
			
			payload.put("data", data);
		} else if (notification instanceof IEncryptedNotification notificationEncrypted) {
			Map<String, String> data = new HashMap<>();
			data.put("account", notification.getAccount().toString());
			data.put("encrypted", notificationEncrypted.getEncrypted());

			payload.put("data", data);
		}
		
		// A notification that is neither plain nor encrypted gets only the priority entry and no
		// data map.
		return payload;
	}

	/**
	 * Rereads the stored service account rather than using the event's fields.
	 */
	@HandleEvent(filter = HandleEvent.Type.remote)
	public void reloadSecrets(FcmSecretsChangedEvent event) {
		reloadCredentials();
	}
	
	private void reloadCredentials() {
		LOGGER.log(Level.CONFIG, "Reloading FCM provider credentials From repository");
		try {
			this.serviceAccountContent = getData("service-account");
			// On a repository error the previous serviceAccountContent is kept and reapplied
			// below; a null value lets beanConfigurationChanged fall back to serviceAccountPath.
			if (serviceAccountContent == null) {
				LOGGER.log(Level.CONFIG, "No credentials found in repository!");
			}
		} catch (TelnolorDBException e) {
			LOGGER.log(Level.WARNING, "Reloading FCM service account failed", e);
		}
		beanConfigurationChanged(List.of("serviceAccountContent"));
	}
	
	/**
	 * Fired by setServiceAccountContent with component id "push" and this provider's name.
	 */
	public static class FcmSecretsChangedEvent implements Serializable, EventBusEvent {

		private String componentId;
		private String name;

		public FcmSecretsChangedEvent() {
		}

		public FcmSecretsChangedEvent(String componentId, String name) {
			this.componentId = componentId;
			this.name = name;
		}

	}	
}
