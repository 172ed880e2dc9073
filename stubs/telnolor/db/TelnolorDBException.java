/* Stand-in for the server framework (the host of the push providers): plain, only what the providers and the example call. */
package telnolor.db;

public class TelnolorDBException extends Exception {

	public TelnolorDBException(String message) {
		super(message);
	}
}
