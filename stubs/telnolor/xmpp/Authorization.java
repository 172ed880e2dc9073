/* Stand-in for the server framework (the host of the push providers): plain, only what the providers and the example call. */
package telnolor.xmpp;

public enum Authorization {
	ITEM_NOT_FOUND
}
