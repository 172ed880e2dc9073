/*
 * Interface for a notification whose content travels encrypted, with its IV.
 */
package telnolor.push.api;

public interface IEncryptedNotification
		extends INotification {

	String getEncrypted();

	String getIV();
}
