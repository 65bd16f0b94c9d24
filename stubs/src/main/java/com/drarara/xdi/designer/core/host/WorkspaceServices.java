package com.drarara.xdi.designer.core.host;

import com.drarara.xdi.designer.core.services.ICacheService;
import com.drarara.xdi.designer.core.services.IInternalResourceRegistry;
import com.drarara.xdi.designer.core.services.IMappingBuilderDelegate;
import com.drarara.xdi.designer.core.services.IMdToXmlGenerator;
import com.drarara.xdi.designer.core.services.IOverrideService;
import com.drarara.xdi.designer.core.services.IRegistryContributionHelper;
import com.drarara.xdi.designer.core.services.IRegistryService;
import com.drarara.xdi.designer.core.services.XDIModelURIResolver;
import com.drarara.xdi.designer.core.utils.E4InjectorHelper;
import com.torrimex.md.util.StbMdResourceFactoryImpl;
import com.torrimex.tech.util.TechResourceFactoryImpl;
import com.zenriza.gmf.proc.util.ProcResourceFactoryImpl;
import com.zenriza.map.util.MapResourceFactoryImpl;

import java.io.File;
import java.util.Map;

import org.apache.tools.ant.Main;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.osgi.service.environment.EnvironmentInfo;

/**
 * Stand-in for the part of the designer (the host of the generation plug-in) that starts its services over the
 * workspace and the plug-in's components: registers the internal resources ({@link InternalResourceRegistry}), the
 * model cache, override service and model URI resolver
 * ({@link WorkspaceCacheService}), the registry service ({@link WorkspaceRegistryService}) and the registry
 * contribution helper, the resource factories of the models and the platform's EnvironmentInfo ({@link SystemEnvironmentInfo}), then the components that
 * provide IMdToXmlGenerator and IMappingBuilderDelegate, with their references ({@link ComponentRuntime}).
 * Registered once; a later call points the same services at another workspace folder. Its main runs Ant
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
		E4InjectorHelper.registerService(IInternalResourceRegistry.class, new InternalResourceRegistry(), null);
		cache = new WorkspaceCacheService(workspace);
		WorkspaceRegistryService registry = new WorkspaceRegistryService(cache);
		E4InjectorHelper.registerService(ICacheService.class, cache, null);
		E4InjectorHelper.registerService(IOverrideService.class, cache, null);
		E4InjectorHelper.registerService(XDIModelURIResolver.class, cache, null);
		E4InjectorHelper.registerService(IRegistryService.class, registry, null);
		E4InjectorHelper.registerService(IRegistryContributionHelper.class, new IRegistryContributionHelper(registry, cache),
				null);
		// the designer's plug-ins register the resource factories of their models (extension_parser)
		Map<String, Object> factories = Resource.Factory.Registry.INSTANCE.getExtensionToFactoryMap();
		factories.putIfAbsent("map", new MapResourceFactoryImpl());
		factories.putIfAbsent("md", new StbMdResourceFactoryImpl());
		factories.putIfAbsent("proc", new ProcResourceFactoryImpl());
		factories.putIfAbsent("tech", new TechResourceFactoryImpl());
		E4InjectorHelper.registerService(EnvironmentInfo.class, new SystemEnvironmentInfo(), null);
		ComponentRuntime.getServices(IMdToXmlGenerator.class);
		ComponentRuntime.getServices(IMappingBuilderDelegate.class);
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
