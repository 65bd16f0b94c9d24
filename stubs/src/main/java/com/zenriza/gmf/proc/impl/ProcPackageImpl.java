package com.zenriza.gmf.proc.impl;

import static com.drarara.xdi.stubs.emf.ModelBuilder.attribute;
import static com.drarara.xdi.stubs.emf.ModelBuilder.containment;
import static com.drarara.xdi.stubs.emf.ModelBuilder.eEnum;
import static com.drarara.xdi.stubs.emf.ModelBuilder.id;
import static com.drarara.xdi.stubs.emf.ModelBuilder.newClass;
import static com.drarara.xdi.stubs.emf.ModelBuilder.reference;

import com.drarara.xdi.stubs.emf.ModelBuilder;
import com.zenriza.gmf.proc.LinkType;
import com.zenriza.gmf.proc.MandatoryType;
import com.zenriza.gmf.proc.ParameterType;
import com.zenriza.gmf.proc.ProcPackage;
import com.zenriza.gmf.proc.VisibilityType;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.impl.EPackageImpl;
import org.eclipse.emf.ecore.util.ExtendedMetaData;
import org.eclipse.emf.ecore.xml.type.XMLTypePackage;

/**
 * Part of the stand-in for the designer's process model com.zenriza.gmf.proc: the EPackage built in code. Each class
 * is named like its interface; the features are named like the elements and attributes of the .proc files.
 */
public class ProcPackageImpl extends EPackageImpl implements ProcPackage {

	private static ProcPackageImpl instance;

	public static synchronized ProcPackage init() {
		if (instance == null) {
			instance = new ProcPackageImpl();
			instance.build();
		}
		return instance;
	}

	private ProcPackageImpl() {
	}

	private void build() {
		ModelBuilder.init(this, "proc", eNS_URI, "proc", new ProcFactoryImpl());
		EcorePackage e = EcorePackage.eINSTANCE;

		EEnum linkType = eEnum(this, "LinkType", LinkType.class, LinkType.values());
		EEnum mandatoryType = eEnum(this, "MandatoryType", MandatoryType.class, MandatoryType.values());
		EEnum visibilityType = eEnum(this, "VisibilityType", VisibilityType.class, VisibilityType.values());
		EEnum parameterType = eEnum(this, "ParameterType", ParameterType.class, ParameterType.values());

		EClass altId = newClass(this, "AltId");
		attribute(altId, "origin", e.getEString(), false);
		attribute(altId, "value", e.getEString(), false);

		EClass parameter = newClass(this, "Parameter");
		id(parameter, "id", e.getEString());
		attribute(parameter, "name", e.getEString(), false);
		attribute(parameter, "label", e.getEString(), false);
		attribute(parameter, "value", e.getEString(), false);
		attribute(parameter, "type", parameterType, false);
		attribute(parameter, "metaInf", e.getEString(), false);
		attribute(parameter, "input", e.getEBoolean(), false);
		attribute(parameter, "output", e.getEBoolean(), false);
		attribute(parameter, "fault", e.getEBoolean(), false);
		proxies(reference(parameter, "ref", parameter, false));

		EClass metaDataLink = newClass(this, "MetaDataLink");
		attribute(metaDataLink, "name", XMLTypePackage.eINSTANCE.getQName(), false);
		attribute(metaDataLink, "visibility", visibilityType, false);
		proxies(reference(metaDataLink, "target", e.getEObject(), false));

		EClass node = newClass(this, "Node");
		node.setAbstract(true);
		EClass link = newClass(this, "Link");
		id(node, "id", e.getEString());
		attribute(node, "name", e.getEString(), false);
		containment(node, "altId", altId, true);
		containment(node, "parameter", parameter, true);
		containment(node, "metaDataLink", metaDataLink, true);
		containment(node, "link", link, true);

		EClass action = newClass(this, "Action", node);
		action.setAbstract(true);
		reference(link, "targetId", action, false);
		attribute(link, "mandatory", mandatoryType, false);
		attribute(link, "generationType", linkType, false);

		EClass actionCode = newClass(this, "ActionCode", action);
		attribute(actionCode, "technology", e.getEString(), false);

		EClass actionProcess = newClass(this, "ActionProcess", node);
		attribute(actionProcess, "templateType", e.getEString(), false);
		EClass subActionProcess = newClass(this, "SubActionProcess", action, actionProcess);
		EClass actionProcessRef = newClass(this, "ActionProcessRef", action);
		proxies(reference(actionProcessRef, "targetName", actionProcess, false));
		containment(actionProcess, "actionCode", actionCode, true);
		containment(actionProcess, "subProcess", subActionProcess, true);
		containment(actionProcess, "actionProcessRef", actionProcessRef, true);

		EClass root = ModelBuilder.documentRoot(this);
		EReference process = containment(root, "process", actionProcess, false);
		ExtendedMetaData.INSTANCE.setNamespace(process, eNS_URI);
	}

	/** A reference to objects of other files, written as an attribute: their URI. */
	private static void proxies(EReference r) {
		r.setResolveProxies(true);
		ExtendedMetaData.INSTANCE.setFeatureKind(r, ExtendedMetaData.ATTRIBUTE_FEATURE);
	}
}
