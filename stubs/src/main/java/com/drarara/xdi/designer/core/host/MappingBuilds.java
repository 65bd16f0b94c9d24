package com.drarara.xdi.designer.core.host;

import com.drarara.xdi.designer.core.models.InternalResourceURIConverter;
import com.drarara.xdi.designer.core.services.IMappingBuilderDelegate;
import com.drarara.xdi.designer.core.utils.E4InjectorHelper;
import com.drarara.xdi.designer.core.utils.URIUtils;

import java.io.File;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;

/**
 * Stand-in for the designer's build of the saved mappings: loads each .map given (its path in the workspace folder
 * -Dxdi.designer.workspace, /project/folder/name.map) as the designer's editors load it and hands it to the
 * IMappingBuilderDelegate service (buildMapping), then prints the files built.
 */
public final class MappingBuilds {

	private MappingBuilds() {
	}

	/** The resource of a .map of the workspace (the factories registered by {@link WorkspaceServices}). */
	public static Resource load(String workspacePath) {
		ResourceSet rs = new ResourceSetImpl();
		rs.setURIConverter(new InternalResourceURIConverter());
		return rs.getResource(URI.createPlatformResourceURI(workspacePath, true), true);
	}

	public static void main(String[] args) throws Exception {
		WorkspaceServices.register(new File(System.getProperty(WorkspaceLocation.WORKSPACE, ".")));
		IMappingBuilderDelegate builder = E4InjectorHelper.getService(IMappingBuilderDelegate.class);
		WorkspaceModelURIResolver files = new WorkspaceModelURIResolver(new WorkspaceLocation().getFolder());
		for (String path : args) {
			Resource map = load(path);
			builder.buildMapping(map);
			for (URI built : new URI[] { URIUtils.getMappingBuiltMdFile(map.getURI()),
					URIUtils.getMappingBuiltProcFile(map.getURI()), URIUtils.getMappingBuiltXdgMdFile(map.getURI()) })
				if (files.exists(built))
					System.out.println(files.resolve(built));
		}
	}
}
