/* Stand-in for the server framework (the host of the push providers): plain, only what the providers and the example call. */
package telnolor.kernel.beans;

public interface Initializable {

	void initialize();
}
