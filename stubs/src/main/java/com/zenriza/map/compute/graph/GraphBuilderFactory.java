package com.zenriza.map.compute.graph;

import com.drarara.xdi.designer.core.models.InternalResourceURIConverter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EFactory;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * Part of the stand-in for com.zenriza.map.compute.graph: builds the graphs of models. RESOURCE_DEPENDENCY: the model
 * files that the given files refer to, transitively (each reference to an object of another file), sorted so that a
 * file comes after the files it refers to. The files are read with the resource
 * factories of the global registry, the
 * workspace files through the InternalResourceURIConverter.
 */
public interface GraphBuilderFactory extends EFactory {

	enum GraphType {
		RESOURCE_DEPENDENCY
	}

	GraphBuilderFactory INSTANCE = new Impl();

	GraphBuilderFactory eINSTANCE = INSTANCE;

	Graph getGraphBuilder(GraphType type, Collection<URI> roots) throws IOException;

	class Impl extends org.eclipse.emf.ecore.impl.EFactoryImpl implements GraphBuilderFactory {

		@Override
		public Graph getGraphBuilder(GraphType type, Collection<URI> roots) throws IOException {
			ResourceSet rs = new ResourceSetImpl();
			rs.setURIConverter(new InternalResourceURIConverter());
			java.util.Map<URI, Set<URI>> dependencies = new LinkedHashMap<>();
			List<URI> todo = new ArrayList<>();
			roots.forEach(u -> todo.add(u.trimFragment()));
			while (!todo.isEmpty()) {
				URI uri = todo.remove(0);
				if (dependencies.containsKey(uri))
					continue;
				Set<URI> deps = new LinkedHashSet<>();
				dependencies.put(uri, deps);
				Resource r = rs.getResource(uri, true);
				for (TreeIterator<EObject> it = EcoreUtil.getAllProperContents(r, false); it.hasNext();) {
					for (EObject o : it.next().eCrossReferences()) {
						URI target = o.eIsProxy() ? ((InternalEObject) o).eProxyURI() : EcoreUtil.getURI(o);
						target = target.trimFragment();
						if (!target.equals(uri) && !target.isEmpty()) {
							deps.add(target);
							todo.add(target);
						}
					}
				}
			}
			return new SortedGraph(dependencies);
		}
	}

	/** The files and the files each refers to. */
	class SortedGraph extends Graph implements ISortedGraph {
		private final java.util.Map<URI, Set<URI>> dependencies;

		SortedGraph(java.util.Map<URI, Set<URI>> dependencies) {
			this.dependencies = dependencies;
		}

		@Override
		public List<URI> getAllSortedModelItem() {
			List<URI> sorted = new ArrayList<>();
			Set<URI> visiting = new LinkedHashSet<>();
			for (URI u : dependencies.keySet())
				visit(u, sorted, visiting);
			return sorted;
		}

		private void visit(URI u, List<URI> sorted, Set<URI> visiting) {
			if (sorted.contains(u) || !visiting.add(u))
				return;
			for (URI d : dependencies.getOrDefault(u, Set.of()))
				visit(d, sorted, visiting);
			sorted.add(u);
		}
	}
}
