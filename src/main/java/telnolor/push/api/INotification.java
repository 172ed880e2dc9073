/*
 * Interface for the account, type and priority that every push notification carries.
 */
package telnolor.push.api;

import telnolor.xmpp.jid.BareJID;

public interface INotification {

	enum Type {
		message,
		voip
	}

	enum Priority {
		low,
		high
	}

	BareJID getAccount();

	Type getType();

	Priority getPriority();
}
