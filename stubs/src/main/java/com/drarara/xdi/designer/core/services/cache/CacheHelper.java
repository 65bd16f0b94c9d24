package com.drarara.xdi.designer.core.services.cache;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * Stand-in for the designer's CacheHelper (com.drarara.xdi.designer.core.services.cache): reads the fragments of the
 * model references, eltId?key=value?...? (fileId=, name=).
 */
public final class CacheHelper {

	private CacheHelper() {
	}

	/** The element id: what precedes the first '?' (the whole fragment without one). */
	public static String extractEltID(String fragment) {
		if (fragment == null) {
			return null;
		}
		int i = fragment.indexOf('?');
		return i < 0 ? fragment : fragment.substring(0, i);
	}

	/** The value of fileId=, or null. */
	public static String extractFileID(String fragment) {
		return extract(fragment, "fileId");
	}

	/** The value of name=, or null. */
	public static String extractEltName(String fragment) {
		return extract(fragment, "name");
	}

	/** The fragment of the URI of the object (of its proxy URI when it is a proxy). */
	public static String getURIFragment(EObject object) {
		if (object == null) {
			return null;
		}
		if (object.eIsProxy()) {
			return ((InternalEObject) object).eProxyURI().fragment();
		}
		return EcoreUtil.getURI(object).fragment();
	}

	private static String extract(String fragment, String key) {
		if (fragment == null) {
			return null;
		}
		for (String part : fragment.split("\\?")) {
			if (part.startsWith(key + "=")) {
				return part.substring(key.length() + 1);
			}
		}
		return null;
	}
}
