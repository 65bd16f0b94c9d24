package com.drarara.xdi.designer.core.services;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.common.util.URI;

/**
 * Stand-in for the designer's ICacheService (com.drarara.xdi.designer.core.services), the index of the models of the
 * workspace: the id of each model file (the id of its root element) and its URI (platform:/resource/project/path), the
 * state of its source and the names of its elements. The host registers
 * com.drarara.xdi.designer.core.host.WorkspaceCacheService for it.
 */
public interface ICacheService {

	/** The state of the source of a model file. */
	interface SourceState {

		/**
		 * Whether the XML of the file is invalid: not well formed, or elements of a node out of the order of the
		 * model's schema (its attributes, then its configurations and externalize elements, then its child nodes, then
		 * its metadata links).
		 */
		boolean isInvalidXML();
	}

	/** The URI of the model file of that id, or null. */
	URI findResourceURIByFileId(String fileId);

	/** The id of the model file of that URI (its fragment ignored), or null. */
	String getSourceId(URI uri);

	/** The state of the source of the model file of that URI, or null when it is not a model of the workspace. */
	SourceState getSourceState(URI uri);

	/** The name of the element of that id in the model file of that id, or null. */
	String getEltName(String eltId, String fileId);

	/**
	 * The files of the models by file id: their absolute paths (absolute) or their workspace paths
	 * (/project/path).
	 */
	Map<String, String> generateResourcePathPerId(boolean absolute);

	/** The references between the elements of the models. */
	IDependencyHelper getDependencyHelper();

	/** The references between the elements of the models. */
	interface IDependencyHelper {

		/** The ids of the elements of the model file fileId that reference the element eltId. */
		List<String> getReferenceEltID(String eltId, String fileId);
	}

	/** The models that models require, through their references (fileId=...). */
	interface IDependenciesGraphAnalyzer {

		/** The models (URI by file id) that the models of those file ids require, directly or not. */
		Map<String, URI> getRequiredModelsURI(Set<String> fileIds);
	}
}
