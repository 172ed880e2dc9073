/* Stand-in for the server framework (the host of the push providers): plain, only what the providers and the example call. */
package telnolor.component.exceptions;

import telnolor.xmpp.Authorization;

public class ComponentException extends Exception {

	public ComponentException(Authorization errorCondition, String text) {
		super(errorCondition + ": " + text);
	}
}
