package com.drarara.xdi.designer.core.services;

import java.io.File;
import java.util.Map;

/**
 * Stand-in for the designer's IMdToXmlGenerator service (com.drarara.xdi.designer.core.services), which the generation
 * plug-in provides (its Md2XmlConverter): writes the md models that a model needs as XML files, and their
 * configuration file.
 */
public interface IMdToXmlGenerator {

	/** What a generation gave. */
	interface Result {

		/** The XML files written for the UDF library models, by model file id. */
		Map<String, File> getUDFSourceMap();
	}

	/**
	 * @param outputFolder  the folder of the XML files
	 * @param mdResourceURI the URI of the model (a process) whose md models are written
	 * @param confName      the configuration whose values are externalized
	 */
	Result generateXML(File outputFolder, String mdResourceURI, String confName) throws Exception;
}
