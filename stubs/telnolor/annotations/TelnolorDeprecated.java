/* Stand-in for the server framework (the host of the push providers): plain, only what the providers and the example call. */
package telnolor.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface TelnolorDeprecated {

	String removeIn();

	String since();

	String note();
}
