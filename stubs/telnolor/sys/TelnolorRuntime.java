/* Stand-in for the server framework (the host of the push providers): plain, only what the providers and the example call. */
package telnolor.sys;

public class TelnolorRuntime {

	private static final TelnolorRuntime INSTANCE = new TelnolorRuntime();

	public static TelnolorRuntime getTelnolorRuntime() {
		return INSTANCE;
	}

	/** Prints the lines and stops the process with a non-zero status. */
	public void shutdownTelnolor(String[] lines) {
		for (String line : lines) {
			System.err.println(line);
		}
		System.exit(1);
	}
}
