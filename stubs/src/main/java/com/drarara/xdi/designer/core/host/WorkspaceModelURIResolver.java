package com.drarara.xdi.designer.core.host;

import com.drarara.xdi.designer.core.services.XDIModelURIResolver;

import java.io.File;

import org.eclipse.emf.common.util.URI;

/**
 * Stand-in for the designer's XDIModelURIResolver service: platform:/resource/project/path is the file project/path of
 * the workspace folder ({@link WorkspaceLocation}), a file: URI is its file.
 */
public class WorkspaceModelURIResolver implements XDIModelURIResolver {

	private final File workspace;

	public WorkspaceModelURIResolver(File workspace) {
		this.workspace = workspace;
	}

	@Override
	public File resolve(URI uri) {
		if (uri == null)
			return null;
		if (uri.isPlatformResource())
			return new File(workspace, uri.toPlatformString(true));
		if (uri.isFile())
			return new File(uri.toFileString());
		return null;
	}

	@Override
	public boolean exists(URI uri) {
		File f = resolve(uri);
		return f != null && f.exists();
	}
}
