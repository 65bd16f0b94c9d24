package com.torrimex.md.impl;

import com.drarara.xdi.stubs.emf.ModelFactory;
import com.drarara.xdi.stubs.emf.ModelObject;
import com.torrimex.md.Attribute;
import com.torrimex.md.Configuration;
import com.torrimex.md.DocumentRoot;
import com.torrimex.md.MdFactory;
import com.torrimex.md.MdLink;
import com.torrimex.md.MdNode;
import com.torrimex.md.MdRootNode;
import com.torrimex.md.Version;
import com.torrimex.md.util.MdFactoryHelper;
import com.torrimex.md.util.StbMdResourceImpl;
import com.torrimex.tech.Level;
import com.torrimex.tech.Property;
import com.torrimex.tech.Tech;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * Stand-in for the designer's metadata model (com.torrimex.md): its factory, and the implementations of its classes
 * (on EMF's dynamic objects, the features being those of {@link MdPackageImpl}).
 */
public class MdFactoryImpl extends ModelFactory implements MdFactory {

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

	private <T> T create(EClass c, Class<T> type) {
		return type.cast(create(c));
	}

	@Override
	public DocumentRoot createDocumentRoot() {
		return create(p.documentRoot, DocumentRoot.class);
	}

	@Override
	public MdNode createMdNode() {
		return create(p.mdNode, MdNode.class);
	}

	@Override
	public MdRootNode createMdRootNode() {
		return create(p.mdRootNode, MdRootNode.class);
	}

	@Override
	public Attribute createAttribute() {
		return create(p.attribute, Attribute.class);
	}

	@Override
	public MdLink createMdLink() {
		return create(p.mdLink, MdLink.class);
	}

	public static class DocumentRootImpl extends ModelObject implements DocumentRoot {
		DocumentRootImpl(EClass c) {
			super(c);
		}

		@Override
		public MdRootNode getNode() {
			return get("node");
		}

		@Override
		public void setNode(MdRootNode value) {
			set("node", value);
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
		public void setId(String value) {
			set("id", value);
		}

		@Override
		public void setName(String value) {
			set("name", value);
		}

		@Override
		public void setDefType(String value) {
			set("defType", value);
		}

		@Override
		public void setRef(EObject value) {
			set("ref", MdFactoryHelper.toReference(value));
		}

		@Override
		public String getAttributeValueByShortCode(String shortCode) {
			Attribute a = getAttributeByShortCode(shortCode);
			return a == null ? null : a.getValue();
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
		public Object evaluateXpathExpressionMdSetCached(String code) throws javax.xml.xpath.XPathExpressionException {
			try {
				return MdSetView.of(this, null).evaluateCode(this, code);
			} catch (javax.xml.xpath.XPathExpressionException e) {
				throw e;
			} catch (Exception e) {
				throw new javax.xml.xpath.XPathExpressionException(e);
			}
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

		@Override
		public void setSubMd(boolean value) {
			set("subMd", value);
		}

		@Override
		public void setSubstituteContainer(EObject value) {
			set("substituteContainer", MdFactoryHelper.toReference(value));
		}

		/** A root refers to its technology (tech:tech) when the object is in a .tech file, else to an md node (md:ref). */
		@Override
		public void setRef(EObject value) {
			String ref = MdFactoryHelper.toReference(value);
			if (ref != null && "tech".equals(URI.createURI(ref).trimFragment().fileExtension())) {
				EReference techFeature = (EReference) eClass().getEStructuralFeature("tech");
				EObject tech = EcoreUtil.create(techFeature.getEReferenceType());
				tech.eSet(tech.eClass().getEStructuralFeature("ref"), ref);
				eSet(techFeature, tech);
			} else {
				super.setRef(value);
			}
		}
	}

	public static class AttributeImpl extends ModelObject implements Attribute {
		/** The object of a reference set as an object: kept, and written uri#fragment when read (as the model is saved). */
		private EObject refObject;

		AttributeImpl(EClass c) {
			super(c);
		}

		@Override
		public Object eGet(int featureID, boolean resolve, boolean coreType) {
			if (refObject != null && eClass().getEStructuralFeature(featureID) == eClass().getEStructuralFeature("ref"))
				return MdFactoryHelper.toReference(refObject);
			return super.eGet(featureID, resolve, coreType);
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
		public EObject getRef() {
			return MdFactoryHelper.toObject(getRefValue(), this);
		}

		@Override
		public String getRefValue() {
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

		@Override
		public void setId(String value) {
			set("id", value);
		}

		@Override
		public void setDefType(String value) {
			set("defType", value);
		}

		@Override
		public void setValue(String value) {
			set("value", value);
		}

		@Override
		public void setRef(String value) {
			refObject = null;
			set("ref", value);
		}

		@Override
		public void setRef(EObject value) {
			set("ref", MdFactoryHelper.toReference(value));
			refObject = value;
		}

		@Override
		public java.util.Map<String, String> getValueEntry() {
			EList<EObject> entries = list("valueEntry");
			return new java.util.AbstractMap<String, String>() {
				@Override
				public java.util.Set<Entry<String, String>> entrySet() {
					java.util.Set<Entry<String, String>> res = new java.util.LinkedHashSet<>();
					for (EObject e : entries)
						res.add(new SimpleEntry<>((String) e.eGet(e.eClass().getEStructuralFeature("key")),
								(String) e.eGet(e.eClass().getEStructuralFeature("value"))));
					return res;
				}

				@Override
				public String put(String key, String value) {
					String old = get(key);
					entries.removeIf(e -> key.equals(e.eGet(e.eClass().getEStructuralFeature("key"))));
					EReference f = (EReference) AttributeImpl.this.eClass().getEStructuralFeature("valueEntry");
					EObject e = EcoreUtil.create(f.getEReferenceType());
					e.eSet(e.eClass().getEStructuralFeature("key"), key);
					e.eSet(e.eClass().getEStructuralFeature("value"), value);
					entries.add(e);
					return old;
				}
			};
		}

		@Override
		public Property getTechProperty() {
			String defType = getDefType();
			if (defType == null || !(eContainer() instanceof MdNode))
				return null;
			return ((MdNode) eContainer()).getPropertyByShortCode(defType.substring(defType.lastIndexOf('.') + 1));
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
		public EObject getTarget() {
			return MdFactoryHelper.toObject(getTargetValue(), this);
		}

		@Override
		public String getTargetValue() {
			return get("target");
		}

		@Override
		public void setName(String value) {
			set("name", value);
		}

		@Override
		public void setTarget(EObject value) {
			set("target", MdFactoryHelper.toReference(value));
		}
	}
}
