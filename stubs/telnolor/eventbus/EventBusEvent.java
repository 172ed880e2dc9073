/* Stand-in for the server framework (the host of the push providers): plain, only what the providers and the example call. */
package telnolor.eventbus;

public interface EventBusEvent {
}
