package com.drarara.xdi.designer.core.host;

import com.drarara.xdi.designer.core.services.ICacheService;
import com.drarara.xdi.designer.core.services.IInternalResourceRegistry;
import com.drarara.xdi.designer.core.services.IOverrideService;
import com.drarara.xdi.designer.core.services.XDIModelURIResolver;
import com.drarara.xdi.designer.core.services.cache.CacheHelper;
import com.drarara.xdi.designer.core.utils.E4InjectorHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

import org.eclipse.emf.common.util.URI;

/**
 * Stand-in for the designer's model cache (ICacheService), its override service and its model URI resolver, over a
 * workspace folder: each sub-folder is a project, each model file (.md, .tech, .tech_ext, .proc, .map) has the id of its
 * root element and the URI platform:/resource/project/path; the internal models of the registered
 * IInternalResourceRegistry are indexed by the id of their root element too. The index is read again when a lookup
 * misses.
 */
public class WorkspaceCacheService implements ICacheService, IOverrideService, XDIModelURIResolver {

	static final Set<String> MODEL_EXTENSIONS = Set.of("md", "tech", "tech_ext", "proc", "map");

	/** Rank of the children of an md node in the schema's order. */
	private static final Map<String, Integer> NODE_CHILD_RANK = Map.of("tech", 0, "attribute", 0, "configuration", 1,
			"externalize", 1, "node", 1, "metaDataLink", 3);

	private final XMLInputFactory xml = XMLInputFactory.newFactory();
	private File workspace;
	private WorkspaceModelURIResolver resolver;
	private Map<String, URI> uriById = new HashMap<>();
	private Map<URI, String> idByUri = new HashMap<>();

	public WorkspaceCacheService(File workspace) {
		xml.setProperty(XMLInputFactory.SUPPORT_DTD, false);
		setWorkspace(workspace);
	}

	/** Indexes another workspace folder. */
	public synchronized void setWorkspace(File workspace) {
		this.workspace = workspace.getAbsoluteFile();
		this.resolver = new WorkspaceModelURIResolver(this.workspace);
		scan();
	}

	/** The model files: URI by file id. */
	synchronized Map<String, URI> getModels() {
		scan();
		return new HashMap<>(uriById);
	}

	private synchronized void scan() {
		// the model files: those of the workspace, then the internal models
		Map<URI, File> models = new LinkedHashMap<>();
		Path root = workspace.toPath();
		if (Files.isDirectory(root)) {
			try (Stream<Path> files = Files.walk(root)) {
				files.filter(Files::isRegularFile).forEach(p -> {
					String rel = root.relativize(p).toString().replace(File.separatorChar, '/');
					URI uri = URI.createPlatformResourceURI(rel, true);
					if (!rel.startsWith(".") && uri.fileExtension() != null && MODEL_EXTENSIONS.contains(uri.fileExtension())) {
						models.put(uri, p.toFile());
					}
				});
			} catch (Exception e) {
				throw new IllegalStateException("Unable to read the workspace " + workspace, e);
			}
		}
		IInternalResourceRegistry internal = E4InjectorHelper.getService(IInternalResourceRegistry.class);
		if (internal != null) {
			internal.getInternalResourceURI().forEach(uri -> models.put(uri, resolve(uri)));
		}
		Map<String, URI> byId = new HashMap<>();
		Map<URI, String> byUri = new HashMap<>();
		models.forEach((uri, file) -> {
			String id = readRootAttribute(file, "id");
			if (id != null) {
				byId.put(id, uri);
				byUri.put(uri, id);
			}
		});
		uriById = byId;
		idByUri = byUri;
	}

	private String readRootAttribute(File f, String localName) {
		try (InputStream in = new FileInputStream(f)) {
			XMLStreamReader r = xml.createXMLStreamReader(in);
			try {
				while (r.hasNext()) {
					if (r.next() == XMLStreamConstants.START_ELEMENT) {
						for (int i = 0; i < r.getAttributeCount(); i++) {
							if (r.getAttributeLocalName(i).equals(localName)) {
								return r.getAttributeValue(i);
							}
						}
						return null;
					}
				}
			} finally {
				r.close();
			}
		} catch (Exception e) {
			// not a model
		}
		return null;
	}

	@Override
	public synchronized URI findResourceURIByFileId(String fileId) {
		if (fileId == null) {
			return null;
		}
		if (!uriById.containsKey(fileId)) {
			scan();
		}
		return uriById.get(fileId);
	}

	@Override
	public synchronized String getSourceId(URI uri) {
		if (uri == null) {
			return null;
		}
		URI u = uri.trimFragment();
		if (!idByUri.containsKey(u)) {
			scan();
		}
		return idByUri.get(u);
	}

	@Override
	public SourceState getSourceState(URI uri) {
		if (getSourceId(uri) == null) {
			return null;
		}
		boolean invalid = !isValidXML(resolve(uri.trimFragment()));
		return () -> invalid;
	}

	private boolean isValidXML(File f) {
		try (InputStream in = new FileInputStream(f)) {
			XMLStreamReader r = xml.createXMLStreamReader(in);
			// per open element: whether it is a node, and the highest rank of its children so far
			Deque<int[]> open = new ArrayDeque<>();
			while (r.hasNext()) {
				int ev = r.next();
				if (ev == XMLStreamConstants.START_ELEMENT) {
					int[] parent = open.peek();
					Integer rank = NODE_CHILD_RANK.get(r.getLocalName());
					if (parent != null && parent[0] == 1 && rank != null) {
						if (rank < parent[1]) {
							return false;
						}
						parent[1] = rank;
					}
					open.push(new int[] { r.getLocalName().equals("node") ? 1 : 0, 0 });
				} else if (ev == XMLStreamConstants.END_ELEMENT) {
					open.pop();
				}
			}
			r.close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public String getEltName(String eltId, String fileId) {
		URI uri = findResourceURIByFileId(fileId);
		if (uri == null || eltId == null) {
			return null;
		}
		try (InputStream in = new FileInputStream(resolve(uri))) {
			XMLStreamReader r = xml.createXMLStreamReader(in);
			while (r.hasNext()) {
				if (r.next() == XMLStreamConstants.START_ELEMENT && eltId.equals(r.getAttributeValue(null, "id"))) {
					return r.getAttributeValue(null, "name");
				}
			}
		} catch (Exception e) {
			// no name
		}
		return null;
	}

	/** An md model overrides the model it derives from when its root refers to that model's root (md:ref). */
	@Override
	public boolean isOverrider(URI modelURI) {
		File f = modelURI == null ? null : resolve(modelURI.trimFragment());
		String ref = f == null ? null : readRootAttribute(f, "ref");
		if (ref == null || !ref.contains("#")) {
			return false;
		}
		String fragment = ref.substring(ref.indexOf('#') + 1);
		String eltId = CacheHelper.extractEltID(fragment);
		return eltId != null && eltId.equals(CacheHelper.extractFileID(fragment));
	}

	@Override
	public Map<String, String> generateResourcePathPerId(boolean absolute) {
		Map<String, String> paths = new HashMap<>();
		getModels().forEach((id, uri) -> paths.put(id, absolute ? resolve(uri).getAbsolutePath() : uri.toPlatformString(true)));
		return paths;
	}

	@Override
	public IDependencyHelper getDependencyHelper() {
		return new WorkspaceDependencies(this, this);
	}

	@Override
	public synchronized File resolve(URI uri) {
		return resolver.resolve(uri);
	}

	@Override
	public synchronized boolean exists(URI uri) {
		return resolver.exists(uri);
	}
}
