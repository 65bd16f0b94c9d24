package com.drarara.xdi.designer.core.host;

import com.drarara.xdi.designer.core.utils.E4InjectorHelper;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Manifest;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the designer's Declarative Services runtime (the OSGi Service Component Runtime of its platform): reads
 * the component descriptors that the plug-ins' manifests name in Service-Component (OSGI-INF/*.xml, made by bnd from
 * their @Component classes), and creates a component when a service it provides is first asked for (a delayed
 * component). The component is registered in {@link E4InjectorHelper} under its provided services, with its
 * properties and component.name, then each of its references' fields is set to the service of the reference's
 * interface that matches its target filter: another component, or a service the host registered.
 */
public final class ComponentRuntime {

	private static final class Descriptor {
		final String name;
		final String implementation;
		final List<String> provides = new ArrayList<>();
		final Map<String, Object> properties = new HashMap<>();
		final List<Element> references = new ArrayList<>();
		final List<Object> instance = new ArrayList<>();

		Descriptor(Element component) {
			name = component.getAttribute("name");
			implementation = ((Element) component.getElementsByTagName("implementation").item(0)).getAttribute("class");
			NodeList provide = component.getElementsByTagName("provide");
			for (int i = 0; i < provide.getLength(); i++)
				provides.add(((Element) provide.item(i)).getAttribute("interface"));
			NodeList property = component.getElementsByTagName("property");
			for (int i = 0; i < property.getLength(); i++)
				properties.put(((Element) property.item(i)).getAttribute("name"), ((Element) property.item(i)).getAttribute("value"));
			properties.put("component.name", name);
			NodeList reference = component.getElementsByTagName("reference");
			for (int i = 0; i < reference.getLength(); i++)
				references.add((Element) reference.item(i));
		}
	}

	private static List<Descriptor> descriptors;

	private ComponentRuntime() {
	}

	/** The components that provide the service, created (with their references set) the first time. */
	public static <T> List<T> getServices(Class<T> service) {
		// one lock with the services' registry, which asks for components too
		synchronized (E4InjectorHelper.class) {
			List<T> services = new ArrayList<>();
			for (Descriptor d : descriptors())
				if (d.provides.contains(service.getName()))
					services.add(service.cast(activate(d)));
			return services;
		}
	}

	private static Object activate(Descriptor d) {
		if (!d.instance.isEmpty())
			return d.instance.get(0);
		try {
			ClassLoader loader = ComponentRuntime.class.getClassLoader();
			Object component = loader.loadClass(d.implementation).getConstructor().newInstance();
			d.instance.add(component);
			for (String provide : d.provides)
				register(loader.loadClass(provide), component, d.properties);
			for (Element reference : d.references) {
				Class<?> type = loader.loadClass(reference.getAttribute("interface"));
				getServices(type);
				String target = reference.getAttribute("target");
				Field field = field(component.getClass(), reference.getAttribute("field"));
				field.setAccessible(true);
				field.set(component, E4InjectorHelper.getService(type, target.isEmpty() ? null : target));
			}
			return component;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Unable to activate the component " + d.name, e);
		}
	}

	@SuppressWarnings("unchecked")
	private static <T> void register(Class<T> service, Object component, Map<String, Object> properties) {
		E4InjectorHelper.registerService(service, (T) component, properties);
	}

	private static Field field(Class<?> c, String name) throws NoSuchFieldException {
		for (; c != null; c = c.getSuperclass())
			for (Field f : c.getDeclaredFields())
				if (f.getName().equals(name))
					return f;
		throw new NoSuchFieldException(name);
	}

	/** The descriptors named by the Service-Component headers of the manifests on the class path. */
	private static List<Descriptor> descriptors() {
		if (descriptors != null)
			return descriptors;
		descriptors = new ArrayList<>();
		try {
			Enumeration<URL> manifests = ComponentRuntime.class.getClassLoader().getResources("META-INF/MANIFEST.MF");
			while (manifests.hasMoreElements()) {
				URL manifest = manifests.nextElement();
				String header;
				try (InputStream in = manifest.openStream()) {
					header = new Manifest(in).getMainAttributes().getValue("Service-Component");
				}
				if (header == null)
					continue;
				for (String path : header.split(",")) {
					try (InputStream in = new URL(manifest, "../" + path.trim()).openStream()) {
						descriptors.add(new Descriptor(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement()));
					}
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException("Unable to read the component descriptors", e);
		}
		return descriptors;
	}
}
