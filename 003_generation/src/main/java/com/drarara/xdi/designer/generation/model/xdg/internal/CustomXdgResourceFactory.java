/*
 * Creates XDG resources whose default options enable extended metadata for load and save, write
 * schema locations, use encoded attribute style both ways, and use a lexical handler when loading.
 */
package com.drarara.xdi.designer.generation.model.xdg.internal;

import com.drarara.xdi.designer.generation.model.xdg.util.XdgResourceFactoryImpl;
import com.drarara.xdi.designer.generation.model.xdg.util.XdgResourceImpl;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.xmi.XMLResource;

public class CustomXdgResourceFactory extends XdgResourceFactoryImpl {

	@Override
	public Resource createResource(final URI uri) {
		// Every resource this factory makes shares these defaults; options passed to an explicit
		// load or save call are added on top.
		final XMLResource result = new XdgResourceImpl(uri);
		result.getDefaultSaveOptions().put(XMLResource.OPTION_EXTENDED_META_DATA, Boolean.TRUE);
		result.getDefaultLoadOptions().put(XMLResource.OPTION_EXTENDED_META_DATA, Boolean.TRUE);
		result.getDefaultSaveOptions().put(XMLResource.OPTION_SCHEMA_LOCATION, Boolean.TRUE);
		result.getDefaultLoadOptions().put(XMLResource.OPTION_USE_ENCODED_ATTRIBUTE_STYLE, Boolean.TRUE);
		result.getDefaultSaveOptions().put(XMLResource.OPTION_USE_ENCODED_ATTRIBUTE_STYLE, Boolean.TRUE);
		result.getDefaultLoadOptions().put(XMLResource.OPTION_USE_LEXICAL_HANDLER, Boolean.TRUE);
		return result;
	}
}
