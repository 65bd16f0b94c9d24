package com.drarara.xdi.designer.core.host;

import com.drarara.xdi.designer.core.services.ICacheService;
import com.drarara.xdi.designer.core.services.IMdToXmlGenerator;
import com.drarara.xdi.designer.core.services.IOverrideService;
import com.drarara.xdi.designer.core.services.IRegistryContributionHelper;
import com.drarara.xdi.designer.core.services.IRegistryService;
import com.drarara.xdi.designer.core.services.XDIModelURIResolver;
import com.drarara.xdi.designer.core.utils.E4InjectorHelper;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ServiceLoader;

import org.apache.tools.ant.Main;

/**
 * Stand-in for the part of the designer (the host of the generation plug-in) that starts its services over the
 * workspace and the plug-in's components: registers the model cache, override service and model URI resolver
 * ({@link WorkspaceCacheService}), the registry service ({@link WorkspaceRegistryService}) and the registry
 * contribution helper, then the components that provide IMdToXmlGenerator (their META-INF/services files stand for
 * their Declarative Services components), after setting their fields whose type is a registered service (their
 * references). Registered once; a later call points the same services at another workspace folder. Its main runs Ant
 * (org.apache.tools.ant.Main's arguments) in the designer, over the workspace folder of -Dxdi.designer.workspace.
 */
public final class WorkspaceServices {

	private static WorkspaceCacheService cache;

	private WorkspaceServices() {
	}

	public static synchronized void register(File workspace) {
		if (cache != null) {
			cache.setWorkspace(workspace);
			return;
		}
		cache = new WorkspaceCacheService(workspace);
		WorkspaceRegistryService registry = new WorkspaceRegistryService(cache);
		E4InjectorHelper.registerService(ICacheService.class, cache, null);
		E4InjectorHelper.registerService(IOverrideService.class, cache, null);
		E4InjectorHelper.registerService(XDIModelURIResolver.class, cache, null);
		E4InjectorHelper.registerService(IRegistryService.class, registry, null);
		E4InjectorHelper.registerService(IRegistryContributionHelper.class, new IRegistryContributionHelper(registry, cache),
				null);
		activate(IMdToXmlGenerator.class);
	}

	/** Registers the components that provide the service, their references set. */
	private static <T> void activate(Class<T> service) {
		for (T component : ServiceLoader.load(service)) {
			for (Class<?> c = component.getClass(); c != Object.class; c = c.getSuperclass()) {
				for (Field f : c.getDeclaredFields()) {
					if (!Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
						Object reference = E4InjectorHelper.getService(f.getType());
						if (reference != null) {
							try {
								f.setAccessible(true);
								f.set(component, reference);
							} catch (IllegalAccessException e) {
								throw new IllegalStateException("Unable to set " + f, e);
							}
						}
					}
				}
			}
			E4InjectorHelper.registerService(service, component, null);
		}
	}

	public static void main(String[] args) {
		register(new File(System.getProperty(WorkspaceLocation.WORKSPACE, ".")));
		new Main() {
			@Override
			protected void exit(int exitCode) {
				if (exitCode != 0) {
					System.exit(exitCode);
				}
			}
		}.startAnt(args, null, null);
	}
}
