/* Stand-in for the server framework (the host of the push providers): plain, only what the providers and the example call. */
package telnolor.xmpp.jid;

/** A full JID: a bare JID with an optional /resource. */
public class JID {

	private final String jid;

	public JID(String jid) {
		this.jid = jid;
	}

	public BareJID getBareJID() {
		int slash = jid.indexOf('/');
		return new BareJID(slash < 0 ? jid : jid.substring(0, slash));
	}

	@Override
	public String toString() {
		return jid;
	}
}
