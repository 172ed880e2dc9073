/*
 * Interface for a notification that travels readable, so a provider can copy each optional field
 * into its payload. Jingle and Meet bundle call details: a session id or a meeting address and id,
 * with their media and, for Jingle, feature names.
 */
package telnolor.push.api;

import java.util.List;
import java.util.function.Consumer;

import telnolor.xmpp.jid.JID;

/** Each if* method calls its consumer only when the notification holds that value. */
public interface IPlainNotification
		extends INotification {

	record Jingle(String sid, List<String> media, List<String> features) {
	}

	record Meet(String jid, String id, List<String> media) {
	}

	void ifMessageCount(Consumer<Long> consumer);

	void ifLastMessageSender(Consumer<JID> consumer);

	void ifGroupchatSenderNickname(Consumer<String> consumer);

	void ifLastMessageBody(Consumer<String> consumer);

	void ifJingle(Consumer<Jingle> consumer);

	void ifMeet(Consumer<Meet> consumer);

	void ifEventName(Consumer<String> consumer);
}
