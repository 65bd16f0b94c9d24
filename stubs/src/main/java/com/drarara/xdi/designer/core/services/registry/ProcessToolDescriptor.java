package com.drarara.xdi.designer.core.services.registry;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the designer's ProcessToolDescriptor (com.drarara.xdi.designer.core.services.registry): a tool of the
 * process editor; its action definitions describe the parameters of the steps they create.
 */
public interface ProcessToolDescriptor {

	/** A parameter of an action. */
	interface ParameterDescriptor {

		String getName();

		/** The XPath expression that initializes the parameter from a metadata link to a node of that level, or null. */
		String getMdLinkInitializationXPathExpression4Lvl(String levelCode);
	}

	/** The tool of an action (a step of a technology). */
	interface ActionDefinition extends ProcessToolDescriptor {

		/** The class of the action code. */
		String getClassName();

		/** The small icon of the action: the URL of the image (key) and the image. */
		Map.Entry<String, Object> getSmallIcon();

		/** The large icon of the action: the URL of the image (key) and the image. */
		Map.Entry<String, Object> getLargeIcon();

		/** The parameters initialized from metadata links, by level code, or null. */
		HashMap<String, List<ParameterDescriptor>> getParametersPerLevels();
	}
}
