/* Stand-in for the server framework (the host of the push providers): plain, only what the providers and the example call. */
package telnolor.eventbus;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface HandleEvent {

	Type filter() default Type.all;

	enum Type {
		all,
		local,
		remote
	}
}
