package com.torrimex.md.impl;

import com.drarara.xdi.stubs.emf.ModelFactory;
import com.drarara.xdi.stubs.emf.ModelObject;
import com.torrimex.md.Attribute;
import com.torrimex.md.Configuration;
import com.torrimex.md.DocumentRoot;
import com.torrimex.md.MdLink;
import com.torrimex.md.MdNode;
import com.torrimex.md.MdRootNode;
import com.torrimex.md.Version;
import com.torrimex.md.util.StbMdResourceImpl;
import com.torrimex.tech.Level;
import com.torrimex.tech.Property;
import com.torrimex.tech.Tech;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;

/**
 * Stand-in for the designer's metadata model (com.torrimex.md): its factory, and the implementations of its classes
 * (on EMF's dynamic objects, the features being those of {@link MdPackageImpl}).
 */
public class MdFactoryImpl extends ModelFactory {

	private final MdPackageImpl p;

	MdFactoryImpl(MdPackageImpl p) {
		this.p = p;
	}

	@Override
	public EObject create(EClass eClass) {
		if (eClass == p.documentRoot) return new DocumentRootImpl(eClass);
		if (eClass == p.mdRootNode) return new MdRootNodeImpl(eClass);
		if (eClass == p.mdNode) return new MdNodeImpl(eClass);
		if (eClass == p.attribute) return new AttributeImpl(eClass);
		if (eClass == p.configuration) return new ConfigurationImpl(eClass);
		if (eClass == p.mdLink) return new MdLinkImpl(eClass);
		return super.create(eClass);
	}

	public static class DocumentRootImpl extends ModelObject implements DocumentRoot {
		DocumentRootImpl(EClass c) {
			super(c);
		}

		@Override
		public MdRootNode getNode() {
			return get("node");
		}
	}

	public static class MdNodeImpl extends ModelObject implements MdNode {
		MdNodeImpl(EClass c) {
			super(c);
		}

		@Override
		public String getId() {
			return get("id");
		}

		@Override
		public String getName() {
			return get("name");
		}

		@Override
		public String getDefType() {
			return get("defType");
		}

		@Override
		public String getRef() {
			return get("ref");
		}

		@Override
		public EList<Attribute> getAttribute() {
			return list("attribute");
		}

		@Override
		public EList<Configuration> getConfiguration() {
			return list("configuration");
		}

		@Override
		public EList<MdNode> getNode() {
			return list("node");
		}

		@Override
		public EList<MdLink> getMetaDataLink() {
			return list("metaDataLink");
		}

		@Override
		public Attribute getAttributeByShortCode(String shortCode) {
			String defType = getDefType() + "." + shortCode;
			for (Attribute a : getAttribute()) {
				if (defType.equals(a.getDefType())) {
					return a;
				}
			}
			return null;
		}

		@Override
		public Property getPropertyByShortCode(String shortCode) {
			Level lvl = getLevel();
			return lvl == null ? null : lvl.getAttributeByCode(lvl.getCode() + "." + shortCode);
		}

		@Override
		public Object evaluateXpathExpressionMdSetCached(String code) throws Exception {
			return MdSetView.of(this, null).evaluateCode(this, code);
		}

		/** The level of the node in the merged technology of its resource, or null. */
		public Level getLevel() {
			Tech tech = eResource() instanceof StbMdResourceImpl ? ((StbMdResourceImpl) eResource()).getTech() : null;
			return tech == null ? null : tech.getLevel(getDefType());
		}
	}

	public static class MdRootNodeImpl extends MdNodeImpl implements MdRootNode {
		MdRootNodeImpl(EClass c) {
			super(c);
		}

		@Override
		public Version getInternalVersion() {
			return get("internalVersion");
		}

		@Override
		public String getTechRef() {
			EObject tech = get("tech");
			return tech == null ? null : (String) tech.eGet(tech.eClass().getEStructuralFeature("ref"));
		}
	}

	public static class AttributeImpl extends ModelObject implements Attribute {
		AttributeImpl(EClass c) {
			super(c);
		}

		@Override
		public String getId() {
			return get("id");
		}

		@Override
		public String getDefType() {
			return get("defType");
		}

		@Override
		public String getValue() {
			return get("value");
		}

		@Override
		public String getRef() {
			return get("ref");
		}

		@Override
		public EList<String> getValues() {
			return list("values");
		}

		@Override
		public EList<String> getRefs() {
			return list("refs");
		}
	}

	public static class ConfigurationImpl extends ModelObject implements Configuration {
		ConfigurationImpl(EClass c) {
			super(c);
		}

		@Override
		public String getName() {
			return get("name");
		}

		@Override
		public EList<Attribute> getAttribute() {
			return list("attribute");
		}
	}

	public static class MdLinkImpl extends ModelObject implements MdLink {
		MdLinkImpl(EClass c) {
			super(c);
		}

		@Override
		public String getName() {
			return get("name");
		}

		@Override
		public String getTarget() {
			return get("target");
		}
	}
}
