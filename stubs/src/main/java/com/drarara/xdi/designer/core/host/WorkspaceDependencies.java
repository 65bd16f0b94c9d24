package com.drarara.xdi.designer.core.host;

import com.drarara.xdi.designer.core.services.ICacheService;
import com.drarara.xdi.designer.core.services.ICacheService.IDependenciesGraphAnalyzer;
import com.drarara.xdi.designer.core.services.ICacheService.IDependencyHelper;
import com.drarara.xdi.designer.core.services.XDIModelURIResolver;
import com.drarara.xdi.designer.core.services.cache.CacheHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

import org.eclipse.emf.common.util.URI;

/**
 * Stand-in for the designer's dependency graph of the workspace models (the cache's dependency helper and graph
 * analyzer): a model refers to another with an attribute value path#eltId?fileId=ID? (metaDataLink@target, md:ref,
 * ...); the graph follows those references from model to model.
 */
public class WorkspaceDependencies implements IDependencyHelper, IDependenciesGraphAnalyzer {

	private final ICacheService cache;
	private final XDIModelURIResolver resolver;
	private final XMLInputFactory xml = XMLInputFactory.newFactory();

	public WorkspaceDependencies(ICacheService cache, XDIModelURIResolver resolver) {
		this.cache = cache;
		this.resolver = resolver;
		xml.setProperty(XMLInputFactory.SUPPORT_DTD, false);
	}

	@Override
	public Map<String, URI> getRequiredModelsURI(Set<String> fileIds) {
		Map<String, URI> required = new LinkedHashMap<>();
		Deque<String> toRead = new ArrayDeque<>(fileIds);
		while (!toRead.isEmpty()) {
			String fileId = toRead.pop();
			references(fileId, (eltId, fragment) -> {
				String target = CacheHelper.extractFileID(fragment);
				if (target != null && !fileIds.contains(target) && !required.containsKey(target)) {
					required.put(target, cache.findResourceURIByFileId(target));
					toRead.push(target);
				}
			});
		}
		return required;
	}

	@Override
	public List<String> getReferenceEltID(String eltId, String fileId) {
		List<String> ids = new ArrayList<>();
		references(fileId, (referer, fragment) -> {
			if (eltId.equals(CacheHelper.extractEltID(fragment)) && referer != null && !ids.contains(referer))
				ids.add(referer);
		});
		return ids;
	}

	/** Hands the id of each element of the model file that refers to another element, and the reference's fragment. */
	private void references(String fileId, BiConsumer<String, String> consumer) {
		URI uri = cache.findResourceURIByFileId(fileId);
		File f = uri == null ? null : resolver.resolve(uri.trimFragment());
		if (f == null || !f.isFile())
			return;
		try (InputStream in = new FileInputStream(f)) {
			XMLStreamReader r = xml.createXMLStreamReader(in);
			Deque<String> ids = new ArrayDeque<>();
			while (r.hasNext()) {
				int ev = r.next();
				if (ev == XMLStreamConstants.START_ELEMENT) {
					String id = r.getAttributeValue(null, "id");
					ids.push(id != null ? id : ids.isEmpty() ? "" : ids.peek());
					for (int i = 0; i < r.getAttributeCount(); i++) {
						String v = r.getAttributeValue(i);
						if (v.contains("#") && v.contains("fileId="))
							consumer.accept(id != null ? id : ids.peek(), v.substring(v.indexOf('#') + 1));
					}
				} else if (ev == XMLStreamConstants.END_ELEMENT) {
					ids.pop();
				}
			}
			r.close();
		} catch (Exception e) {
			throw new IllegalStateException("Unable to read the model " + f, e);
		}
	}
}
