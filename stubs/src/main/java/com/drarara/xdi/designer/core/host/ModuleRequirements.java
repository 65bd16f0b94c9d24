package com.drarara.xdi.designer.core.host;

import com.drarara.xdi.designer.core.services.IModuleRequirmentService;
import com.drarara.xdi.designer.core.services.XDIModelURIResolver;
import com.drarara.xdi.designer.core.utils.E4InjectorHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.emf.common.util.URI;

/**
 * Stand-in for the designer's module requirement service: a metadata model specifies the runtime module of its
 * technology with the first attribute named "module" of its file (e.g. on its server node); the file is found through
 * the XDIModelURIResolver service. What was read is kept until a refresh job reads the models again.
 */
public class ModuleRequirements implements IModuleRequirmentService {

	private final Map<URI, Optional<String>> modules = new ConcurrentHashMap<>();

	@Override
	public Job createRefresh(Collection<URI> modelURIs) {
		Collection<URI> uris = new ArrayList<>(modelURIs);
		return Job.create("Module requirements", (IProgressMonitor monitor) -> {
			for (URI uri : uris) {
				if (uri != null)
					modules.put(uri, Optional.ofNullable(read(uri)));
			}
			return Status.OK_STATUS;
		});
	}

	@Override
	public String getSpecifiedModuleName(URI modelURI) {
		return modules.computeIfAbsent(modelURI, u -> Optional.ofNullable(read(u))).orElse(null);
	}

	private static String read(URI uri) {
		File file = E4InjectorHelper.getService(XDIModelURIResolver.class).resolve(uri.trimFragment());
		if (file == null || !file.isFile())
			return null;
		XMLInputFactory factory = XMLInputFactory.newInstance();
		factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
		try (InputStream is = new FileInputStream(file)) {
			XMLStreamReader reader = factory.createXMLStreamReader(is);
			while (reader.hasNext()) {
				if (reader.next() == XMLStreamConstants.START_ELEMENT) {
					for (int i = 0; i < reader.getAttributeCount(); i++) {
						if (reader.getAttributeLocalName(i).equals("module"))
							return reader.getAttributeValue(i);
					}
				}
			}
			return null;
		} catch (Exception e) {
			throw new IllegalStateException("Unable to read " + file, e);
		}
	}
}
