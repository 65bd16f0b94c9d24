/*
 * Builds mapping models for the designer. It finds the Map in an EMF resource as the first child
 * of the first root element that has children, and builds it only when its RMap reference reports
 * no errors. Environment properties choose the build path. Diagnostic mode runs both the
 * MetadataAndProcessBuilder and MappingBuilderV2 builders and compares their md and proc results
 * with DebugTool in a cached folder. Legacy mode runs MetadataAndProcessBuilder only. The default
 * runs MappingBuilderV2 only. Two helpers report prebuilt file paths and the source ids of a
 * resource's dependencies.
 */
package com.drarara.xdi.designer.generation.mapping;

import com.zenriza.map.Map;
import com.zenriza.map.compute.graph.Graph;
import com.zenriza.map.compute.graph.GraphBuilderFactory;
import com.zenriza.map.compute.graph.ISortedGraph;
import com.zenriza.map.ref.RMap;
import com.drarara.xdi.designer.core.services.ICacheService;
import com.drarara.xdi.designer.core.services.IMappingBuilderDelegate;
import com.drarara.xdi.designer.core.services.XDIModelURIResolver;
import com.drarara.xdi.designer.core.utils.E4InjectorHelper;
import com.drarara.xdi.designer.core.utils.URIUtils;
import com.drarara.xdi.designer.generation.mapping.internal.MappingBuilderV2;
import com.drarara.xdi.designer.generation.mapping.internal.debug.DebugTool;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Platform;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.osgi.service.environment.EnvironmentInfo;
import org.eclipse.osgi.util.NLS;
import org.osgi.framework.Bundle;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

/**
 * Builder responsible for the metadata and processes generation of a mapping.
 */
@Component(service = IMappingBuilderDelegate.class)
public class MapBuilder implements IMappingBuilderDelegate {
    
	/**
	 * Boolean.valueOf gives true only for "true" in any letter case, and false for null. An unset
	 * property therefore turns its mode off. Diagnostic mode is tested first, so it wins when both
	 * are set.
	 */
	private static final String MAPPING_BUILD_MODE_LEGACY = "com.drarara.xdi.designer.generation.mapping.build.legacymode"; //$NON-NLS-1$
	private static final String MAPPING_BUILD_DIAGNOSTIC_MODE = "com.drarara.xdi.designer.generation.mapping.build.diagnosticmode"; //$NON-NLS-1$
	
	@Reference 	
	EnvironmentInfo envInfos;
	
	Logger logger = LogManager.getLogger(MapBuilder.class);
	
	/**
	 * Resolved on the first diagnostic build and reused by later ones on this instance.
	 */
	private File diagnosticFolder = null;
	
	/**
     * Run the builder on the given mapping.
     * @param map the Map being built.
     * @param fromWorkspace Indicates that the mapping must be built from the workspace.
     * @throws Exception
     */
    private void doBuild(final Map map, final boolean fromWorkspace) throws Exception {
        // A mapping whose reference has errors is not built. Prebuilds skip it silently, while
        // workspace builds throw.
        final RMap rMap = (RMap) map.getMapReference();
        if (!rMap.hasErrors()) {
        	if(Boolean.TRUE.equals( Boolean.valueOf( envInfos.getProperty(MAPPING_BUILD_DIAGNOSTIC_MODE))  ))
        	{
        		if(diagnosticFolder == null)    
            	{
	        		// The workspace folder is resolved to a file through the XDIModelURIResolver
	        		// service, then created with any missing parents.
	        		URI diagFolderURI = URI.createPlatformResourceURI("global/__diagnosticMappingBuild/");
	        		
	    			diagnosticFolder = E4InjectorHelper.getService(XDIModelURIResolver.class).resolve(diagFolderURI);
	    			
	        		diagnosticFolder.mkdirs();
            	}
        		
        		
        		MetadataAndProcessBuilder.build(map, fromWorkspace);
        		
				// Diagnostic mode passes true as the third argument, while the default path passes
				// false. Both read the harvesting flag from another environment property.
				MappingBuilderV2 builder = new MappingBuilderV2(map, fromWorkspace, true,  Boolean.TRUE.equals(Boolean.valueOf(envInfos.getProperty("com.drarara.xdi.xdg.harvesting.enabled"))));
				
	        	// Element 0 is compared as the md result and element 1 as the proc result, each
	        	// against the file URIUtils derives from the mapping's URI.
	        	URI[] resURI = builder.build();
	        	
	        	DebugTool tool = new DebugTool();
	        	
	        	// Each comparison has its own try, so a failed md comparison still lets the proc
	        	// comparison run. Neither failure breaks the build; both are only logged.
	        	try {
					tool.compareMdResult(diagnosticFolder, resURI[0], URIUtils.getMappingBuiltMdFile(map.eResource().getURI()));
				} catch (Exception e) {
					logger.error("Diagnostic error", e);
				}
	        	
	        	try {
	        		
					tool.compareProcResult(diagnosticFolder, resURI[1], URIUtils.getMappingBuiltProcFile(map.eResource().getURI()));
				} catch (Exception e) {
					logger.error("Diagnostic error", e);
				}
				
        		
        	}else if(Boolean.TRUE.equals( Boolean.valueOf( envInfos.getProperty(MAPPING_BUILD_MODE_LEGACY))  ))
    		{
        		MetadataAndProcessBuilder.build(map, fromWorkspace);
    		}
        	else
        	{
        		MappingBuilderV2 builder = new MappingBuilderV2(map, fromWorkspace, false, Boolean.TRUE.equals( Boolean.valueOf( envInfos.getProperty("com.drarara.xdi.xdg.harvesting.enabled"))));
	        	
	            builder.build();
        	}
        } else if (fromWorkspace){
            throw new Exception(NLS.bind(Messages.MapBuilder_1, map.eResource().getURI().toPlatformString(true)));
        }
    }

    @Override
    public void prebuildMapping(final Resource resource) throws Throwable {
        // The first child is cast to Map, so any other type throws ClassCastException. A resource
        // with no root that has children builds nothing.
        Map map = null;
        for (final EObject o : resource.getContents()) {
            if (!o.eContents().isEmpty()) {
                map = (Map) o.eContents().get(0);
                break;
            }
        }
        if (map != null) {
            doBuild(map, false);
        }
    }

    @Override
    public void buildMapping(final Resource resource) throws Exception {
        Map map = null;
        for (final EObject o : resource.getContents()) {
            if (!o.eContents().isEmpty()) {
                map = (Map) o.eContents().get(0);
                break;
            }
        }
        if (map != null) {
            doBuild(map, true);
        }
    }

    @Override
    public boolean canBeBuilt(final Resource resource) {
        Map map = null;
        for (final EObject o : resource.getContents()) {
            if (!o.eContents().isEmpty()) {
                map = (Map) o.eContents().get(0);
                break;
            }
        }
        if (map != null) {
            final RMap rMap = (RMap) map.getMapReference();
            if (!rMap.hasErrors()) {
                return true;
            }
        }
        return false;
    }

    
    @Override
	public List<String> getPrebuiltFilesPath(final URI mappingURI)throws Exception {
		// For a source id "abc", the result holds abc.md and abc.proc under the bundle's
		// tempBuiltFiles state folder, whether or not they exist. It also holds every existing
		// abc-ref-*.md file there.
		final String id = E4InjectorHelper.getService(ICacheService.class).getSourceId(mappingURI);

		final List<String> res = new ArrayList<>();

		final Bundle bundle = Platform.getBundle("com.zenriza.gmf.map"); //$NON-NLS-1$
		IPath path = Platform.getStateLocation(bundle);
		path = path.append("/tempBuiltFiles"); //$NON-NLS-1$
	
		res.add(path.append(id + ".md").toFile().getAbsolutePath()); //$NON-NLS-1$
		res.add(path.append(id + ".proc").toFile().getAbsolutePath());  //$NON-NLS-1$

		// listFiles returns null when the folder is missing, so only the two fixed paths are
		// returned then.
		final File[] files = path.toFile().listFiles();
		if (files != null) {
			for (final File file : files) {
				if (file.getName().startsWith(id + "-ref-") && file.getName().endsWith(".md")) { //$NON-NLS-1$ //$NON-NLS-2$
					res.add(file.getAbsolutePath());
				}
			}
		}

		return res;
	}

	@Override
	public Collection<String> getAllDependancies(final URI f) {

		// A set drops duplicate ids, and URIs without a source id are skipped. A non-sorted graph
		// yields an empty result. A failure is logged, and the ids gathered so far are returned.
		final Set<String> res = new HashSet<>();

		try {
			final Graph g = GraphBuilderFactory.INSTANCE.getGraphBuilder(
					GraphBuilderFactory.GraphType.RESOURCE_DEPENDENCY, Collections.singleton(f));
			if (g instanceof ISortedGraph) {

				for (final URI uri : ((ISortedGraph) g)
						.getAllSortedModelItem()) {

					final String id = E4InjectorHelper.getService(ICacheService.class).getSourceId(uri);
					if (id != null) {
						res.add(id);
					}
				}

			}
		} catch (final Exception t) {
			logger.error("Failed to compute dependancies for {}", f, t);
		}
		return res;
	}

    
}
