package com.drarara.xdi.designer.core.utils;

import com.drarara.xdi.designer.core.host.ComponentRuntime;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.osgi.framework.Constants;
import org.osgi.framework.FrameworkUtil;

/**
 * Stand-in for the designer's E4InjectorHelper (com.drarara.xdi.designer.core.utils), which hands out the OSGi
 * services of the designer's Eclipse context. Here the host (the console example, a test) registers its services with
 * {@link #registerService(Class, Object, Map)}; a type nobody registered is looked up once with
 * {@link ComponentRuntime} (the plug-ins' Declarative Services components).
 */
public final class E4InjectorHelper {

	private static final class Registration {
		final Object service;
		final Map<String, Object> properties;

		Registration(Object service, Map<String, Object> properties) {
			this.service = service;
			this.properties = properties;
		}
	}

	private static final Map<Class<?>, List<Registration>> SERVICES = new HashMap<>();

	private E4InjectorHelper() {
	}

	/** Registers a service under its type, with service properties (matched by the filters of getService). */
	public static synchronized <T> void registerService(Class<T> type, T service, Map<String, ?> properties) {
		Map<String, Object> props = new HashMap<>();
		if (properties != null)
			props.putAll(properties);
		props.put(Constants.OBJECTCLASS, new String[] { type.getName() });
		SERVICES.computeIfAbsent(type, t -> new ArrayList<>()).add(new Registration(service, props));
	}

	/** The service of that type (the first registered one), or null. */
	public static <T> T getService(Class<T> type) {
		return getService(type, null);
	}

	/** The first service of that type whose properties match the OSGi filter (null: any), or null. */
	public static synchronized <T> T getService(Class<T> type, String filter) {
		if (!SERVICES.containsKey(type)) {
			SERVICES.put(type, new ArrayList<>());
			ComponentRuntime.getServices(type);
		}
		try {
			for (Registration r : SERVICES.get(type))
				if (filter == null || FrameworkUtil.createFilter(filter).matches(r.properties))
					return type.cast(r.service);
		} catch (Exception e) {
			throw new IllegalArgumentException("Bad service filter " + filter, e);
		}
		return null;
	}

	/** Sets the fields annotated with {@link Inject} of the object to the services of their types. */
	public static void inject(Object object) {
		for (Class<?> c = object.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (f.isAnnotationPresent(Inject.class)) {
					try {
						f.setAccessible(true);
						f.set(object, getService(f.getType()));
					} catch (IllegalAccessException e) {
						throw new IllegalStateException("Unable to inject " + f, e);
					}
				}
			}
		}
	}
}
