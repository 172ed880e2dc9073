/* Stand-in for the server framework (the host of the push providers): plain, only what the providers and the example call. */
package telnolor.kernel.beans.config;

import java.util.Collection;

public interface ConfigurationChangedAware {

	void beanConfigurationChanged(Collection<String> changedFields);
}
