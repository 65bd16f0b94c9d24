package com.torrimex.md.util;

import com.drarara.xdi.designer.core.services.ICacheService;
import com.drarara.xdi.designer.core.services.cache.CacheHelper;
import com.drarara.xdi.designer.core.utils.E4InjectorHelper;
import com.torrimex.md.DocumentRoot;
import com.torrimex.md.MdRootNode;
import com.torrimex.tech.Level;
import com.torrimex.tech.Property;
import com.torrimex.tech.Tech;
import com.torrimex.tech.XpathExpression;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * Stand-in for the designer's metadata model (com.torrimex.md): finds the technology of an md model, following the
 * md:ref of the root nodes up to the model that names its technology (tech:tech@ref), both loaded in the resource set
 * of the model (references by the file id they carry, else relative to the model that holds them), and merges it: a
 * copy in which each level also holds the properties and XPath expressions of its parent levels that it does not
 * redefine.
 */
public class TechMerger {

	private final StbMdResourceImpl resource;
	private Tech tech;

	public TechMerger(StbMdResourceImpl resource) {
		this.resource = resource;
	}

	/** The merged technology (merged on first call), or null when the models name none. */
	public Tech getTech() {
		if (tech == null) {
			refreshTech();
		}
		return tech;
	}

	/** Reads the technology again and merges it. */
	public void refreshTech() {
		Tech base = findTech();
		tech = base == null ? null : EcoreUtil.copy(base);
		if (tech != null) {
			Set<Level> merged = new HashSet<>();
			for (Level lvl : tech.getLevel()) {
				inherit(lvl, merged);
			}
		}
	}

	private Tech findTech() {
		ResourceSet rs = resource.getResourceSet();
		Resource cur = resource;
		Set<Resource> seen = new HashSet<>();
		while (cur != null && seen.add(cur)) {
			MdRootNode root = cur.getContents().isEmpty() ? null : ((DocumentRoot) cur.getContents().get(0)).getNode();
			if (root == null) {
				return null;
			}
			if (root.getTechRef() != null) {
				Resource r = rs.getResource(resolve(root.getTechRef(), cur), true);
				EObject top = r.getContents().isEmpty() ? null : r.getContents().get(0);
				return top == null || top.eContents().isEmpty() ? null : (Tech) top.eContents().get(0);
			}
			cur = root.getRef() == null ? null : rs.getResource(resolve(root.getRef(), cur), true);
		}
		return null;
	}

	/** The model of the file id that the reference carries (?fileId=ID?) when the model cache knows it. */
	private static URI resolve(String ref, Resource from) {
		URI uri = URI.createURI(ref);
		ICacheService cache = E4InjectorHelper.getService(ICacheService.class);
		URI byId = cache == null || uri.fragment() == null ? null
				: cache.findResourceURIByFileId(CacheHelper.extractFileID(uri.fragment()));
		if (byId != null)
			return byId;
		uri = uri.trimFragment();
		return uri.isRelative() ? uri.resolve(from.getURI()) : uri;
	}

	private void inherit(Level lvl, Set<Level> merged) {
		if (!merged.add(lvl) || lvl.getParent() == null) {
			return;
		}
		Level parent = tech.getLevel(lvl.getParent());
		if (parent == null) {
			return;
		}
		inherit(parent, merged);
		for (Property p : parent.getAttribute()) {
			if (lvl.getAttributeByCode(lvl.getCode() + "." + p.getCode()) == null) {
				lvl.getAttribute().add(EcoreUtil.copy(p));
			}
		}
		List<XpathExpression> inherited = new ArrayList<>(EcoreUtil.copyAll(parent.getXPathExpression()));
		lvl.getXPathExpression().addAll(0, inherited);
	}
}
