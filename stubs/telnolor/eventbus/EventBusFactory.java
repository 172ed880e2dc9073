/* Stand-in for the server framework (the host of the push providers): plain, only what the providers and the example call. */
package telnolor.eventbus;

public class EventBusFactory {

	private static final EventBus INSTANCE = new EventBus();

	public static EventBus getInstance() {
		return INSTANCE;
	}
}
