/*
 * Maps extension element local names to their implementing classes for Saxon: pushVar to Push,
 * popVar to Pop, and null for any other name.
 */
package com.drarara.xdi.designer.generation.xsl.gene;

import net.sf.saxon.style.ExtensionElementFactory;

public class GenerationExtensionElementFactory implements ExtensionElementFactory {

	@Override
	@SuppressWarnings("rawtypes")
	public Class getExtensionClass(final String localname) {

		if (localname.equals("pushVar")) {
			return Push.class;
		} else if (localname.equals("popVar")) {
			return Pop.class;
		} else {
			return null;
		}
	}

}
