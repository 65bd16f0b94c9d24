package com.drarara.xdi.designer.core.host;

import com.drarara.xdi.designer.core.services.ICacheService;
import com.drarara.xdi.designer.core.services.ICacheService.IDependenciesGraphAnalyzer;
import com.drarara.xdi.designer.core.services.IDesignerVersionProvider;
import com.drarara.xdi.designer.core.services.IEnvironmentConfiguration;
import com.drarara.xdi.designer.core.services.IEvaluationConfigurationService;
import com.drarara.xdi.designer.core.services.IGenerationService.GenerationExceptionHandler;
import com.drarara.xdi.designer.core.services.IGenerationService.IGenerationImageService;
import com.drarara.xdi.designer.core.services.IModuleRequirmentService;
import com.drarara.xdi.designer.core.services.XDIModelURIResolver;
import com.drarara.xdi.designer.core.utils.E4InjectorHelper;
import com.drarara.xdi.designer.core.utils.RuntimeLocationHelper;

import java.io.File;
import java.io.PrintStream;

/**
 * Stand-in for the part of the designer that starts the services of a generation run (build, buildPackage, launch):
 * the evaluation configuration, the engine of the environment, the internal resources, the designer's version, the
 * module requirements, the generation images, the dependency graph of the workspace models (over the services of
 * {@link WorkspaceServices}), the module service of the runtime plug-in over the runtime folder's modules, and the
 * handler of failed runs, which prints them on the given stream.
 */
public final class GenerationServices {

	/** The system property naming the JAXP XPath factory of the DOM object model. */
	public static final String XPATH_FACTORY = "javax.xml.xpath.XPathFactory:http://java.sun.com/jaxp/xpath/dom";

	private static boolean registered;

	private GenerationServices() {
	}

	@SuppressWarnings("unchecked")
	public static synchronized void register(File workspace, PrintStream errors) throws Exception {
		WorkspaceServices.register(workspace);
		if (registered)
			return;
		registered = true;
		// the XPath factory Ant's xslt task asks for: Saxon's, which the Saxon-B jar names in a services file that
		// Java 9+ no longer reads (in the designer, OSGi hands it)
		System.getProperties().putIfAbsent(XPATH_FACTORY, "net.sf.saxon.xpath.XPathFactoryImpl");
		EclipsePlatform.start();
		E4InjectorHelper.registerService(IEvaluationConfigurationService.class, new EvaluationConfiguration(), null);
		E4InjectorHelper.registerService(IEnvironmentConfiguration.class, new EngineEnvironmentConfiguration(), null);
		E4InjectorHelper.registerService(IDesignerVersionProvider.class, new DesignerVersion(), null);
		E4InjectorHelper.registerService(IModuleRequirmentService.class, new ModuleRequirements(), null);
		E4InjectorHelper.registerService(IGenerationImageService.class, new GenerationImages(), null);
		E4InjectorHelper.registerService(IDependenciesGraphAnalyzer.class, new WorkspaceDependencies(
				E4InjectorHelper.getService(ICacheService.class), E4InjectorHelper.getService(XDIModelURIResolver.class)), null);
		E4InjectorHelper.registerService(GenerationExceptionHandler.class, e -> {
			errors.println("Generation failed: " + e.getMessage());
		}, null);
		// the runtime plug-in (com.zenriza.runtime) provides its module service in the designer
		Class<Object> moduleService = (Class<Object>) Class.forName("com.zenriza.engine.core.module.IModuleService");
		Object modules = Class.forName("com.zenriza.engine.core.module.impl.ModuleServiceImpl").getConstructor(File.class)
				.newInstance(new File(RuntimeLocationHelper.getRuntimeLocation(), "modules"));
		E4InjectorHelper.registerService(moduleService, modules, null);
	}
}
