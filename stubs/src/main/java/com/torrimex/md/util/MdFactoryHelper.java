package com.torrimex.md.util;

import com.torrimex.md.Attribute;
import com.torrimex.md.MdFactory;
import com.torrimex.md.MdNode;
import com.torrimex.md.MdRootNode;

import java.util.UUID;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.xml.type.AnyType;
import org.eclipse.emf.ecore.xml.type.XMLTypeFactory;

/**
 * Stand-in for the designer's MdFactoryHelper (com.torrimex.md.util): creates the nodes and attributes of md models,
 * with a new id and their def type, and writes the references to objects of models as the designer does,
 * uri#eltId?fileId=ID? (the file id being the id of the model's root node).
 */
public final class MdFactoryHelper {

	private MdFactoryHelper() {
	}

	public static MdNode createMdNode(String defType) {
		MdNode n = MdFactory.eINSTANCE.createMdNode();
		n.setId(UUID.randomUUID().toString());
		n.setDefType(defType);
		return n;
	}

	public static MdRootNode createMdRootNode(String defType) {
		MdRootNode n = MdFactory.eINSTANCE.createMdRootNode();
		n.setId(UUID.randomUUID().toString());
		n.setDefType(defType);
		return n;
	}

	public static Attribute createAttribute(String defType) {
		Attribute a = MdFactory.eINSTANCE.createAttribute();
		a.setId(UUID.randomUUID().toString());
		a.setDefType(defType);
		return a;
	}

	/**
	 * The object of a reference written uri#fragment (relative to the file of the object holding it): resolved in the
	 * resource set of that file when it is in one, else a proxy; null for null.
	 */
	public static EObject toObject(String reference, EObject holder) {
		if (reference == null)
			return null;
		URI uri = URI.createURI(reference);
		Resource r = holder.eResource();
		if (r != null && r.getURI() != null && uri.isRelative())
			uri = uri.resolve(r.getURI());
		AnyType proxy = XMLTypeFactory.eINSTANCE.createAnyType();
		((InternalEObject) proxy).eSetProxyURI(uri);
		return EcoreUtil.resolve(proxy, holder);
	}

	/**
	 * The reference to an object: the URI of a proxy, else the URI of the object, whose fragment gets the id of its
	 * model's root node (?fileId=ID?) when it is an md node; null for null.
	 */
	public static String toReference(EObject target) {
		if (target == null)
			return null;
		if (target.eIsProxy())
			return ((InternalEObject) target).eProxyURI().toString();
		URI uri = EcoreUtil.getURI(target);
		String fragment = uri.fragment();
		if (target instanceof MdNode && fragment != null && !fragment.contains("fileId=")) {
			EObject root = target;
			for (EObject o = target; o instanceof MdNode; o = o.eContainer())
				root = o;
			uri = uri.trimFragment().appendFragment(fragment + "?fileId=" + ((MdNode) root).getId() + "?");
		}
		return uri.toString();
	}
}
