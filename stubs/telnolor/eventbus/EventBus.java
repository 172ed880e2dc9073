/* Stand-in for the server framework (the host of the push providers): plain, only what the providers and the example call. */
package telnolor.eventbus;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventBus {

	private final List<Object> handlers = new CopyOnWriteArrayList<>();

	public void registerAll(Object handler) {
		handlers.add(handler);
	}

	public void unregisterAll(Object handler) {
		handlers.remove(handler);
	}

	/** An event fired on this node: reaches the handlers that are not remote-only. */
	public void fire(Object event) {
		deliver(event, HandleEvent.Type.remote);
	}

	/** The entry through which an event fired on another cluster node arrives: reaches the handlers that are not local-only. */
	public void fireFromRemoteNode(Object event) {
		deliver(event, HandleEvent.Type.local);
	}

	private void deliver(Object event, HandleEvent.Type skipped) {
		for (Object handler : handlers) {
			for (Method method : handler.getClass().getMethods()) {
				HandleEvent handleEvent = method.getAnnotation(HandleEvent.class);
				if (handleEvent != null && handleEvent.filter() != skipped && method.getParameterCount() == 1 &&
						method.getParameterTypes()[0].isInstance(event)) {
					try {
						method.setAccessible(true);
						method.invoke(handler, event);
					} catch (ReflectiveOperationException e) {
						throw new RuntimeException(e);
					}
				}
			}
		}
	}
}
