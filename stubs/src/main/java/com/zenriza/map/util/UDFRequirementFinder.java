package com.zenriza.map.util;

import com.drarara.xdi.designer.core.models.InternalResourceURIConverter;
import com.drarara.xdi.designer.core.services.IRegistryService;
import com.drarara.xdi.designer.core.services.registry.UDF;
import com.torrimex.md.MdNode;
import com.torrimex.md.util.MdFactoryHelper;
import com.zenriza.map.UDFRef;
import com.zenriza.map.api.IMapAPI;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;


/**
 * Stand-in for the designer's UDFRequirementFinder (com.zenriza.map.util): the variables that the UDF libraries of a
 * mapping need. The libraries are the ones of the mapping's UDF references and the libraries they require (by prefix,
 * transitively); the
 * variables are the nodes that the libraries' function nodes link to by metadata links (link name: variable name),
 * referred to as uri#eltId?fileId=ID?.
 */
public class UDFRequirementFinder {

	private final IMapAPI api;
	private final IRegistryService.IRegistry<UDF> registry;
	private final List<UDFRef> refs;

	public UDFRequirementFinder(IMapAPI api, IRegistryService.IRegistry<UDF> registry, List<UDFRef> refs) {
		this.api = api;
		this.registry = registry;
		this.refs = refs;
	}

	/** The URIs of the variable nodes that the libraries need, by variable name. */
	public Map<String, URI> gatherMdNodes() throws Exception {
		Set<String> prefixes = new LinkedHashSet<>();
		List<String> todo = new ArrayList<>();
		List<UDF> udfs = new ArrayList<>();
		for (UDFRef r : refs)
			for (UDF u : registry.find(api.getUDFIndentifier(r))) {
				udfs.add(u);
				todo.addAll(u.getRegistrationKey().getRequiredLibPrefix());
			}
		while (!todo.isEmpty()) {
			String prefix = todo.remove(0);
			if (prefix == null || !prefixes.add(prefix))
				continue;
			for (UDF u : registry.getAll()) {
				UDF.UDFKey key = u.getRegistrationKey();
				if (prefix.equals(key.getPrefix()) && !udfs.contains(u)) {
					udfs.add(u);
					todo.addAll(key.getRequiredLibPrefix());
				}
			}
		}
		Map<String, URI> res = new LinkedHashMap<>();
		ResourceSet rs = new ResourceSetImpl();
		rs.setURIConverter(new InternalResourceURIConverter());
		for (UDF u : udfs) {
			EObject node = rs.getEObject(u.getMdNodeSourceURI(), true);
			if (!(node instanceof MdNode))
				continue;
			for (com.torrimex.md.MdLink l : ((MdNode) node).getMetaDataLink()) {
				EObject target = l.getTarget();
				if (target != null && l.getName() != null)
					res.putIfAbsent(l.getName(), URI.createURI(MdFactoryHelper.toReference(target)));
			}
		}
		return res;
	}
}
