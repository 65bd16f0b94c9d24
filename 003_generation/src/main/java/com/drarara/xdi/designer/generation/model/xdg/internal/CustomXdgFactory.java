package com.drarara.xdi.designer.generation.model.xdg.internal;

import com.drarara.xdi.designer.generation.model.xdg.Datastore;
import com.drarara.xdi.designer.generation.model.xdg.Field;
import com.drarara.xdi.designer.generation.model.xdg.MetadataHint;
import com.drarara.xdi.designer.generation.model.xdg.PhysicalStore;
import com.drarara.xdi.designer.generation.model.xdg.SourceSet;
import com.drarara.xdi.designer.generation.model.xdg.SourceSetField;
import com.drarara.xdi.designer.generation.model.xdg.XdiResource;
import com.drarara.xdi.designer.generation.model.xdg.impl.XdgFactoryImpl;

import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * Every create method stamps a fresh random UUID, so no two created objects share an id. Ids are
 * not stable between generations of the same model, and a later setId replaces the generated one.
 */
public class CustomXdgFactory extends XdgFactoryImpl {

	/**
	 * Override createDatastore to set a generated Id.
	 */
	@Override
	public Datastore createDatastore() {
		final Datastore datastore = super.createDatastore();
		// Set right after construction, so the object has an id before any caller sees it.
		datastore.setId(EcoreUtil.generateUUID());
		return datastore;
	}

	/**
	 * Override createField to set a generated Id.
	 */
	@Override
	public Field createField() {
		final Field field = super.createField();
		field.setId(EcoreUtil.generateUUID());
		return field;
	}

	/**
	 * Override createSourceSet to set a generated Id.
	 */
	@Override
	public SourceSet createSourceSet() {
		final SourceSet sourceSet = super.createSourceSet();
		sourceSet.setId(EcoreUtil.generateUUID());
		return sourceSet;
	}

	/**
	 * Override createSourceSetField to set a generated Id.
	 */
	@Override
	public SourceSetField createSourceSetField() {
		final SourceSetField sourceSetField = super.createSourceSetField();
		sourceSetField.setId(EcoreUtil.generateUUID());
		return sourceSetField;
	}

	/**
	 * Override createXdiResource to set a generated Id.
	 */
	@Override
	public XdiResource createXdiResource() {
		final XdiResource xdiResource = super.createXdiResource();
		xdiResource.setId(EcoreUtil.generateUUID());
		return xdiResource;
	}

	/**
	 * Override createPhysicalStore to set a generated Id.
	 */
	@Override
	public PhysicalStore createPhysicalStore() {
		final PhysicalStore physicalStore = super.createPhysicalStore();
		physicalStore.setId(EcoreUtil.generateUUID());
		return physicalStore;
	}

	/**
	 * Override createMetadataHint to set a generated Id.
	 */
	@Override
	public MetadataHint createMetadataHint() {
		final MetadataHint metadataHint = super.createMetadataHint();
		metadataHint.setId(EcoreUtil.generateUUID());
		return metadataHint;
	}
}
