package com.drarara.xdi.designer.core.host;

import com.drarara.xdi.designer.core.services.IRegistryService;
import com.drarara.xdi.designer.core.services.registry.UDF;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

import org.eclipse.emf.common.util.URI;

/**
 * Stand-in for the designer's registry service (IRegistryService) over the models of a workspace
 * ({@link WorkspaceCacheService}), read at each request. Its UDF registry: an md model is a UDF library when its root
 * node holds an attribute of short code udfPrefix (the library's prefix), and optionally udfRequiredLibraries (the
 * prefixes of the libraries it requires, its values); each child node of the root is a function. Other registries are
 * empty.
 */
public class WorkspaceRegistryService implements IRegistryService {

	private final WorkspaceCacheService cache;
	private final XMLInputFactory xml = XMLInputFactory.newFactory();

	public WorkspaceRegistryService(WorkspaceCacheService cache) {
		this.cache = cache;
		xml.setProperty(XMLInputFactory.SUPPORT_DTD, false);
	}

	private static final class Registry<T> implements IRegistry<T> {
		private final List<T> entries;
		private final List<IRegistrationKey> keys;

		Registry(List<T> entries, List<IRegistrationKey> keys) {
			this.entries = entries;
			this.keys = keys;
		}

		@Override
		public List<T> find(Predicate<IRegistrationKey> matcher) {
			List<T> found = new ArrayList<>();
			for (int i = 0; i < entries.size(); i++) {
				if (matcher.test(keys.get(i))) {
					found.add(entries.get(i));
				}
			}
			return found;
		}

		@Override
		public Collection<T> getAll() {
			return Collections.unmodifiableList(entries);
		}
	}

	private static final class Udf implements UDF, UDF.UDFKey {
		private final String fileId;
		private final String prefix;
		private final List<String> requiredLibPrefix;
		private final URI mdNodeSourceURI;

		Udf(String fileId, String prefix, List<String> requiredLibPrefix, URI mdNodeSourceURI) {
			this.fileId = fileId;
			this.prefix = prefix;
			this.requiredLibPrefix = requiredLibPrefix;
			this.mdNodeSourceURI = mdNodeSourceURI;
		}

		@Override
		public IRegistrationKey getRegistrationKey() {
			return this;
		}

		@Override
		public URI getMdNodeSourceURI() {
			return mdNodeSourceURI;
		}

		@Override
		public String getProviderFileID() {
			return fileId;
		}

		@Override
		public String getPrefix() {
			return prefix;
		}

		@Override
		public Collection<String> getRequiredLibPrefix() {
			return requiredLibPrefix;
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> IRegistry<T> getRegistry(Class<T> type) {
		List<T> entries = new ArrayList<>();
		List<IRegistrationKey> keys = new ArrayList<>();
		if (type == UDF.class) {
			for (Map.Entry<String, URI> model : cache.getModels().entrySet()) {
				if ("md".equals(model.getValue().fileExtension())) {
					for (Udf udf : readLibrary(model.getKey(), model.getValue())) {
						entries.add((T) udf);
						keys.add(udf);
					}
				}
			}
		}
		return new Registry<>(entries, keys);
	}

	/** The functions of the md model when it is a UDF library. */
	private List<Udf> readLibrary(String fileId, URI uri) {
		File f = cache.resolve(uri);
		String prefix = null;
		List<String> required = new ArrayList<>();
		List<String> functions = new ArrayList<>();
		try (InputStream in = new FileInputStream(f)) {
			XMLStreamReader r = xml.createXMLStreamReader(in);
			int depth = 0;
			String attribute = null;
			while (r.hasNext()) {
				int ev = r.next();
				if (ev == XMLStreamConstants.START_ELEMENT) {
					depth++;
					String defType = r.getAttributeValue(null, "defType");
					if (depth == 2 && r.getLocalName().equals("attribute") && defType != null) {
						attribute = defType.substring(defType.lastIndexOf('.') + 1);
						if (attribute.equals("udfPrefix")) {
							prefix = r.getAttributeValue(null, "value");
						}
					} else if (depth == 3 && "udfRequiredLibraries".equals(attribute) && r.getLocalName().equals("values")) {
						required.add(r.getElementText().trim());
						depth--;
					} else if (depth == 2 && r.getLocalName().equals("node")) {
						functions.add(r.getAttributeValue(null, "id"));
					}
				} else if (ev == XMLStreamConstants.END_ELEMENT) {
					depth--;
					if (depth == 1) {
						attribute = null;
					}
				}
			}
			r.close();
		} catch (Exception e) {
			return Collections.emptyList();
		}
		List<Udf> udfs = new ArrayList<>();
		if (prefix != null) {
			for (String id : functions) {
				udfs.add(new Udf(fileId, prefix, required, uri.appendFragment(id + "?fileId=" + fileId + "?")));
			}
		}
		return udfs;
	}
}
