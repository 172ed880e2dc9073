package telnolor.push.api;

import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

public interface IPushProvider {

	enum Feature {
		plain,
		encrypted
	}

	String getName();

	String getDescription();

	/** Completes with the id of the sent push. */
	CompletableFuture<String> pushNotification(IPushSettings.IDevice device, INotification notification);

	/** Empty when the provider sets no limit. */
	default Optional<Integer> maxPayloadSize() {
		return Optional.empty();
	}

	/** The kinds of notification the provider takes. */
	default Set<Feature> supportedFeatures() {
		return Set.of(Feature.plain, Feature.encrypted);
	}
}
