/* Stand-in for the server framework (the host of the push providers): plain, only what the providers and the example call. */
package telnolor.xmpp.jid;

public class BareJID {

	private final String jid;

	public BareJID(String jid) {
		this.jid = jid;
	}

	@Override
	public String toString() {
		return jid;
	}
}
