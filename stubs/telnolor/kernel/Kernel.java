/* Stand-in for the server framework's kernel (the host of the push providers): creates a bean, hands in its dependencies, sets its configured fields and starts it. */
package telnolor.kernel;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import telnolor.db.UserRepository;
import telnolor.eventbus.EventBus;
import telnolor.eventbus.EventBusFactory;
import telnolor.kernel.beans.Bean;
import telnolor.kernel.beans.Initializable;
import telnolor.kernel.beans.Inject;
import telnolor.kernel.beans.UnregisterAware;
import telnolor.kernel.beans.config.ConfigField;
import telnolor.kernel.beans.config.ConfigurationChangedAware;

/** Configuration: keys "bean name.field name" or "bean name.alias"; "bean name.active" overrides @Bean.active. */
public class Kernel {

	private final Properties config;
	private final UserRepository userRepository;

	public Kernel(Properties config, UserRepository userRepository) {
		this.config = config;
		this.userRepository = userRepository;
	}

	/** Returns the started bean, or null when it is not active. */
	public <T> T registerBean(Class<T> beanClass) throws ReflectiveOperationException {
		Bean bean = beanClass.getAnnotation(Bean.class);
		if (!Boolean.parseBoolean(config.getProperty(bean.name() + ".active", String.valueOf(bean.active())))) {
			return null;
		}
		T instance = beanClass.getDeclaredConstructor().newInstance();
		List<Field> fields = new ArrayList<>();
		for (Class<?> c = beanClass; c != null; c = c.getSuperclass()) {
			fields.addAll(Arrays.asList(c.getDeclaredFields()));
		}
		List<String> changed = new ArrayList<>();
		for (Field field : fields) {
			if (field.isAnnotationPresent(Inject.class)) {
				Object dependency = field.getType() == EventBus.class ? EventBusFactory.getInstance() : userRepository;
				inject(instance, field, dependency);
				changed.add(field.getName());
			}
		}
		for (Field field : fields) {
			ConfigField configField = field.getAnnotation(ConfigField.class);
			if (configField != null) {
				String text = config.getProperty(bean.name() + "." + field.getName(),
												 config.getProperty(bean.name() + "." + configField.alias()));
				if (text != null) {
					field.setAccessible(true);
					field.set(instance, convert(text.trim(), field.getType()));
					changed.add(field.getName());
				}
			}
		}
		if (instance instanceof ConfigurationChangedAware aware) {
			aware.beanConfigurationChanged(changed);
		}
		if (instance instanceof Initializable initializable) {
			initializable.initialize();
		}
		return instance;
	}

	public void unregisterBean(Object instance) {
		if (instance instanceof UnregisterAware aware) {
			aware.beforeUnregister();
		}
	}

	/** Through the field's setter when there is one, else the field itself. */
	private static void inject(Object instance, Field field, Object value) throws ReflectiveOperationException {
		String name = field.getName();
		try {
			instance.getClass()
					.getMethod("set" + Character.toUpperCase(name.charAt(0)) + name.substring(1), field.getType())
					.invoke(instance, value);
		} catch (NoSuchMethodException e) {
			field.setAccessible(true);
			field.set(instance, value);
		}
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private static Object convert(String text, Class<?> type) {
		if (type == boolean.class || type == Boolean.class) {
			return Boolean.parseBoolean(text);
		} else if (type == int.class || type == Integer.class) {
			return Integer.parseInt(text);
		} else if (type == String[].class) {
			return text.split("\\s*,\\s*");
		} else if (type.isEnum()) {
			return Enum.valueOf((Class<Enum>) type, text);
		}
		return text;
	}
}
