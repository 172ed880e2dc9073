package telnolor.push;

import java.util.concurrent.atomic.AtomicLong;

import telnolor.db.TelnolorDBException;
import telnolor.db.UserRepository;
import telnolor.eventbus.EventBusEvent;
import telnolor.eventbus.EventBusFactory;
import telnolor.kernel.beans.Inject;

/**
 * Base of the push providers: the provider's own entries in the user repository, shared by every
 * node that uses the same repository, counters of sent and failed pushes, and the hand-over of
 * devices that must not be pushed to again.
 */
public abstract class AbstractProvider {

	private final String name;
	private final AtomicLong sentPushes = new AtomicLong();
	private final AtomicLong failedPushes = new AtomicLong();
	@Inject
	private UserRepository userRepository;

	protected AbstractProvider(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setUserRepository(UserRepository userRepository) {
		this.userRepository = userRepository;
	}

	public long getSentPushes() {
		return sentPushes.get();
	}

	public long getFailedPushes() {
		return failedPushes.get();
	}

	protected String getData(String key) throws TelnolorDBException {
		return userRepository.getData(getRepositoryNode(), key);
	}

	protected void setData(String key, String value) throws TelnolorDBException {
		userRepository.setData(getRepositoryNode(), key, value);
	}

	protected void removeData(String... keys) throws TelnolorDBException {
		for (String key : keys) {
			userRepository.removeData(getRepositoryNode(), key);
		}
	}

	protected void sendingPush() {
		sentPushes.incrementAndGet();
	}

	protected void pushFailed() {
		failedPushes.incrementAndGet();
	}

	/** Hands the device on to whatever keeps the registrations, so that it is not pushed to again. */
	protected void unregisterDevice(String deviceId) {
		EventBusFactory.getInstance().fire(new DeviceUnregisteredEvent(name, deviceId));
	}

	private String getRepositoryNode() {
		return "push/" + name;
	}

	public record DeviceUnregisteredEvent(String provider, String deviceId)
			implements EventBusEvent {
	}
}
