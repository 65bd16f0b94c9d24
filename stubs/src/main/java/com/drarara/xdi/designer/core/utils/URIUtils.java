package com.drarara.xdi.designer.core.utils;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.emf.common.util.URI;

/**
 * Stand-in for the designer's URIUtils (com.drarara.xdi.designer.core.utils): the workspace path of a model URI, and
 * the URIs of the files built from a mapping (here the mapping's file with ".proc", ".md", ".xdg.md" appended: X.map
 * gives X.map.proc).
 */
public final class URIUtils {

	private URIUtils() {
	}

	/** The workspace path (/project/folder/file) of a platform:/resource URI, else the file path of the URI. */
	public static IPath toPath(URI uri) {
		if (uri.isPlatformResource())
			return new Path(uri.toPlatformString(true));
		if (uri.isFile())
			return new Path(uri.toFileString());
		return new Path(uri.path());
	}

	/** The metadata (flow) built from a mapping: X.map gives X.map.md. */
	public static URI getMappingBuiltMdFile(URI mapURI) {
		return mapURI.trimFragment().appendFileExtension("md");
	}

	/** The lineage (xDG) metadata harvested from a mapping: X.map gives X.map.xdg.md. */
	public static URI getMappingBuiltXdgMdFile(URI mapURI) {
		return mapURI.trimFragment().appendFileExtension("xdg").appendFileExtension("md");
	}

	public static URI getMappingBuiltProcFile(URI mapURI) {
		return mapURI.trimFragment().appendFileExtension("proc");
	}
}
