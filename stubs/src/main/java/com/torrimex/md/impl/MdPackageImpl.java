package com.torrimex.md.impl;

import static com.drarara.xdi.stubs.emf.ModelBuilder.attribute;
import static com.drarara.xdi.stubs.emf.ModelBuilder.containment;
import static com.drarara.xdi.stubs.emf.ModelBuilder.eEnum;
import static com.drarara.xdi.stubs.emf.ModelBuilder.id;
import static com.drarara.xdi.stubs.emf.ModelBuilder.newClass;
import static com.drarara.xdi.stubs.emf.ModelBuilder.qualified;

import com.drarara.xdi.stubs.emf.ModelBuilder;
import com.torrimex.md.MdPackage;
import com.torrimex.md.Version;
import com.torrimex.tech.TechPackage;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.impl.EPackageImpl;

/**
 * Stand-in for the designer's metadata model (com.torrimex.md): the package built in code, with the features that the
 * generation names. An .md file: root md:node (id, name, defType, md:ref, internalVersion, subMd) holding, in this
 * order, tech:tech (ref), attribute (id, defType, value, ref, values, refs, valueEntry key/value), configuration
 * (name, attribute), externalize (defType, enable), node (the child nodes: id, name, defType, position, md:ref, and
 * the same children) and metaDataLink (name, target) elements.
 */
public class MdPackageImpl extends EPackageImpl implements MdPackage {

	private EAttribute mdRootNodeInternalVersion;

	EClass documentRoot;
	EClass mdNode;
	EClass mdRootNode;
	EClass attribute;
	EClass valueEntry;
	EClass configuration;
	EClass externalize;
	EClass mdLink;
	EClass techReference;

	public static MdPackage init() {
		TechPackage.eINSTANCE.getNsURI();
		MdPackageImpl p = new MdPackageImpl();
		ModelBuilder.init(p, "md", eNS_URI, eNS_PREFIX, new MdFactoryImpl(p));
		p.build();
		return p;
	}

	private void build() {
		EDataType string = EcorePackage.Literals.ESTRING;
		EDataType bool = EcorePackage.Literals.EBOOLEAN;

		valueEntry = newClass(this, "ValueEntry");
		attribute(valueEntry, "key", string, false);
		attribute(valueEntry, "value", string, false);

		attribute = newClass(this, "Attribute");
		attribute(attribute, "id", string, false);
		attribute(attribute, "defType", string, false);
		attribute(attribute, "value", string, false);
		attribute(attribute, "ref", string, false);
		attribute(attribute, "values", string, true);
		attribute(attribute, "refs", string, true);
		containment(attribute, "valueEntry", valueEntry, true);

		configuration = newClass(this, "Configuration");
		attribute(configuration, "name", string, false);
		containment(configuration, "attribute", attribute, true);

		externalize = newClass(this, "Externalize");
		attribute(externalize, "defType", string, false);
		attribute(externalize, "enable", bool, false);

		mdLink = newClass(this, "MdLink");
		attribute(mdLink, "name", string, false);
		attribute(mdLink, "target", string, false);

		techReference = newClass(this, "TechReference");
		attribute(techReference, "ref", string, false);

		mdNode = newClass(this, "MdNode");
		id(mdNode, "id", string);
		attribute(mdNode, "name", string, false);
		attribute(mdNode, "defType", string, false);
		attribute(mdNode, "position", string, false);
		qualified(attribute(mdNode, "ref", string, false), eNS_URI);
		containment(mdNode, "attribute", attribute, true);
		containment(mdNode, "configuration", configuration, true);
		containment(mdNode, "externalize", externalize, true);
		containment(mdNode, "node", mdNode, true);
		containment(mdNode, "metaDataLink", mdLink, true);

		// the root's own features come first: its tech:tech element precedes the other children
		EClass rootInfo = newClass(this, "MdRootInfo");
		rootInfo.setAbstract(true);
		mdRootNodeInternalVersion = attribute(rootInfo, "internalVersion",
				eEnum(this, "Version", Version.class, Version.values()), false);
		attribute(rootInfo, "subMd", bool, false);
		qualified(containment(rootInfo, "tech", techReference, false), TechPackage.eNS_URI);
		mdRootNode = newClass(this, "MdRootNode", rootInfo, mdNode);

		documentRoot = ModelBuilder.documentRoot(this);
		qualified(containment(documentRoot, "node", mdRootNode, false), eNS_URI);
	}

	@Override
	public EAttribute getMdRootNode_InternalVersion() {
		return mdRootNodeInternalVersion;
	}
}
