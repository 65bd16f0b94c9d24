/*
 * Converts input model files into XDG XML with an XSLT stylesheet loaded from the classpath, then
 * merges all converted files into one model written to a single file. Each addXDGPath call
 * transforms one input and records the output path. createAggregatedFile then loads every recorded
 * path through the shared ResourceSet, merges it into aggregatedModel, removes duplicate metadata
 * resources and physical stores, and saves the result. All reads and writes go through the
 * supplied PathResolver. The transformer, hint map and merged model persist across calls, so one
 * instance gathers state from every file it is given.
 */
package com.drarara.xdi.designer.generation.xsl.gene.process.internal.configuration;

import com.drarara.xdi.designer.generation.model.xdg.DocumentRoot;
import com.drarara.xdi.designer.generation.model.xdg.MetadataHint;
import com.drarara.xdi.designer.generation.model.xdg.Model;
import com.drarara.xdi.designer.generation.model.xdg.PhysicalStore;
import com.drarara.xdi.designer.generation.model.xdg.Relation;
import com.drarara.xdi.designer.generation.model.xdg.XdgFactory;
import com.drarara.xdi.designer.generation.model.xdg.XdgPackage;
import com.drarara.xdi.designer.generation.model.xdg.XdiResource;
import com.drarara.xdi.designer.generation.model.xdg.internal.CustomXdgResourceFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.XMLConstants;
import javax.xml.transform.ErrorListener;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceImpl;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.xml.sax.InputSource;

public class XDGAggregator {
	/**
	 * Lets the caller decide where paths are read from and written to; every stream this class
	 * opens comes from here.
	 */
	public interface PathResolver {
		public OutputStream getOutputStream(Path path)throws IOException;
		
		public InputStream getInputStream(Path path)throws IOException;
	}


	/**
	 * Copies the stylesheet resource into memory in 2048-byte chunks, so the returned source does
	 * not depend on the resource stream that the try block closes.
	 */
	private static SAXSource createXSL() throws IOException {
		ByteArrayOutputStream evalOs = new ByteArrayOutputStream();
		try (InputStream is = new BufferedInputStream(
				XDGAggregator.class.getResourceAsStream("xdg.convertToEmf.xsl"))) {
			byte[] buf = new byte[2048];
			int sz = -1;
			while ((sz = is.read(buf)) != -1) {
				evalOs.write(buf, 0, sz);
			}
			evalOs.flush();
			evalOs.close();
		}
		return new SAXSource(new InputSource(new BufferedInputStream(new ByteArrayInputStream(evalOs.toByteArray()))));
	}
	
	/**
	 * Created lazily by the first aggregateModel call; it stays null when no converted file loads,
	 * and then no output file is written.
	 */
	Model aggregatedModel = null;

	/**
	 * Output paths of successful conversions, in call order; a path is added only after its
	 * transform completes.
	 */
	List<Path> xdgModels = new ArrayList<>();

	/**
	 * Passed to the stylesheet as the "hintsHandler" parameter on every transform, so the same
	 * buffer is used across all inputs.
	 */
	XdgMdHintsHandler hintsHandler = new XdgMdHintsHandler();

	/**
	 * Keyed by hint id across all merged models; the first hint seen for an id is kept, and later
	 * hints with that id are redirected to it.
	 */
	Map<String, MetadataHint> addedHints = new HashMap<>();

	Transformer mdToEmfTransformer = null;

	Logger logger = LogManager.getLogger(XDGAggregator.class);
	
	/**
	 * Used both to load each converted file and to save the merged one; each resource is removed
	 * after use so the set does not grow.
	 */
	ResourceSet rs = new ResourceSetImpl();

	PathResolver pathResolver;

	public XDGAggregator(PathResolver pathResolver) {
		// Resources whose URI ends in "xdg" get the custom factory, which is why the temporary
		// load resources use a ".xdg" name.
		rs.getResourceFactoryRegistry().getExtensionToFactoryMap().put("xdg", new CustomXdgResourceFactory());
		// Accessing eClass forces the XDG package to initialise before any file is loaded.
		XdgPackage.eINSTANCE.eClass();
		this.pathResolver = pathResolver;

	}

	/**
	 * Builds the transformer on the first call and only resets it on later calls; any exception is
	 * logged and swallowed, so a failing input is skipped and never reaches xdgModels.
	 */
	public void addXDGPath(Path mdModelPath) {
		try {
			// build transformer if not already built
			if (mdToEmfTransformer == null) {
				// create xsl transformer with our custom hints from the factory
				TransformerFactory trFactory = TransformerFactory.newInstance(
						"com.drarara.xdi.designer.generation.xsl.TransformerFactoryImpl", null);
				// An empty string allows no protocols, so the stylesheet can load neither external
				// DTDs nor external stylesheets.
				trFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
				trFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
				SAXSource xslSource = createXSL();
				// Gives the in-memory stylesheet a base URI, since it has no file location of its
				// own.
				xslSource.setSystemId("file:foo1");
				mdToEmfTransformer = trFactory.newTransformer(xslSource);
				// Warnings and recoverable errors are logged only when debug logging is enabled;
				// fatal errors are always logged. None of the handlers rethrow.
				mdToEmfTransformer.setErrorListener(new ErrorListener() {

					@Override
					public void warning(TransformerException exception) throws TransformerException {
						if (logger.isDebugEnabled())
							logger.warn(exception);
					}

					@Override
					public void error(TransformerException exception) throws TransformerException {
						if (logger.isDebugEnabled())
							logger.error(exception);
					}

					@Override
					public void fatalError(TransformerException exception) throws TransformerException {
						logger.error(exception);
					}
					
				});
			} else {
				// reset the transformer
				mdToEmfTransformer.reset();
			}
			convertMdToXdgModel(mdModelPath);
		} catch (Exception e) {
			logger.error("Failed to handle {}", mdModelPath, e);
		}

	}
	
	/**
	 * Derives the output path by replacing ".xdg.md" with ".xdg", so "models/a.xdg.md" becomes
	 * "models/a.xdg".
	 */
	private void convertMdToXdgModel(Path mdModelPath) throws TransformerException, IOException {
		// Generate the xdg model
		Source text = new StreamSource(pathResolver.getInputStream(mdModelPath));
		// Create the xdg model path
		Path xdgModelPath = Path.of(mdModelPath.toString().replace(".xdg.md", ".xdg"));
		try (OutputStream bos = pathResolver.getOutputStream(xdgModelPath)) {
			// Set on each call because reset on the previous pass clears transformer parameters.
			mdToEmfTransformer.setParameter("hintsHandler", hintsHandler);
			mdToEmfTransformer.transform(text, new StreamResult(bos));
			xdgModels.add(xdgModelPath);
		}
		logger.debug("Converted {} into emf", mdModelPath);
	}
	
	/**
	 * Appends every list of the given model to the merged model; hints and hint relations are
	 * deduplicated by id, while all other lists are added as they come.
	 */
	private void aggregateModel(Model model) {
		if (aggregatedModel == null) {
			aggregatedModel = XdgFactory.eINSTANCE.createModel();
		}
		// first merged main data
		aggregatedModel.getDataStorePhysicalStorage().addAll(model.getDataStorePhysicalStorage());
		aggregatedModel.getDataStore().addAll(model.getDataStore());
		aggregatedModel.getFieldLineage().addAll(model.getFieldLineage());
		aggregatedModel.getMappingResource().addAll(model.getMappingResource());
		
		aggregatedModel.getMetaDataResource().addAll(model.getMetaDataResource());
		
		aggregatedModel.getResourceOwner().addAll(model.getResourceOwner());
		aggregatedModel.getStore().addAll(model.getStore());
		aggregatedModel.getSourceSet().addAll(model.getSourceSet());
		
		aggregatedModel.getSourceSetDatastoreFieldMapping().addAll(model.getSourceSetDatastoreFieldMapping());
		aggregatedModel.getSourceSetToTargetDatastore().addAll(model.getSourceSetToTargetDatastore());

		Map<MetadataHint, MetadataHint> replacements = new HashMap<>();
		
		// add new hints after verify that the hint wasn't already added
		for (MetadataHint h : new ArrayList<>(model.getMetaDataHint())) {
			// If the first file has hint id "h1" and a later file also has "h1", the later hint is
			// mapped to the first and is not added again.
			MetadataHint cur = addedHints.computeIfAbsent(h.getId(), (k) -> h);
			if (cur!=h) {
				replacements.put(h,cur);
			} else {
				aggregatedModel.getMetaDataHint().add(cur);
			}
			
		}
		// replace and add hint relationship, hint
		for (Relation r : new ArrayList<>(model.getModelObjectMetadataHint())) {
			// A relation pointing at a discarded duplicate hint is retargeted to the kept hint
			// before it is added.
			MetadataHint re = replacements.get(r.getTarget());
			if (re!=null) {
				r.setTarget(re);
			}
			aggregatedModel.getModelObjectMetadataHint().add( r);
		}
	}

	/**
	 * Returns the written path, or null when nothing was loaded or any step threw.
	 */
	public Path createAggregatedFile(Path outputFolder) {
		try {
			return saveAggregatedModel(outputFolder);
		} catch (Exception e) {
			logger.error("Failed to create aggregated XDG model", e);
			return null;
		}
	}

	private Path saveAggregatedModel(Path outputFolder) throws IOException {
		for (Path p : xdgModels) {
			// we load each individual xdg and merge it
			Resource r = rs.createResource(org.eclipse.emf.common.util.URI.createURI("hints.xdg"));
			((ResourceImpl) r).setIntrinsicIDToEObjectMap(new HashMap<>());
			
			// Each file is loaded into a fresh temporary resource with its own intrinsic ID map,
			// then unloaded and removed in the finally block.
			try (InputStream is = pathResolver.getInputStream(p)) {
				Map<String, Object> loadOpts = new HashMap<>();
				// Unknown features and dangling references are recorded rather than failing the
				// load.
				loadOpts.put(XMLResource.OPTION_RECORD_UNKNOWN_FEATURE, Boolean.TRUE);
				loadOpts.put(XMLResource.OPTION_PROCESS_DANGLING_HREF, XMLResource.OPTION_PROCESS_DANGLING_HREF_RECORD);
				r.load(is, loadOpts);
				// Expects the first root object to be a DocumentRoot.
				Model m = ((DocumentRoot) r.getContents().get(0)).getModel();
				aggregateModel(m);
			} catch (Resource.IOWrappedException ioException ) {
				// Only wrapped load errors are logged and skipped here; other IOExceptions
				// propagate to createAggregatedFile.
				logger.error("unexpected",ioException);
			} finally {
				r.unload();
				rs.getResources().remove(r);
			}
		}
		
		if (aggregatedModel==null) {
			return null;
		}

		removeDuplicates();

		// create the aggregated file
		Path xdgAggregatedModelPath = Path.of(outputFolder.toString(), "xdgModel.xdg");

		// The file URI names the resource, but the bytes are written to the stream from the
		// resolver.
		org.eclipse.emf.common.util.URI uri = org.eclipse.emf.common.util.URI.createFileURI(xdgAggregatedModelPath.toString());
		Resource xdgResource = rs.createResource(uri);
		((ResourceImpl) xdgResource).setIntrinsicIDToEObjectMap(new HashMap<>());
		DocumentRoot root = XdgFactory.eINSTANCE.createDocumentRoot();
		root.setModel(aggregatedModel);
		xdgResource.getContents().add(root);
		Map<Object, Object> saveOpts = new HashMap<>();
		saveOpts.put(XMLResource.OPTION_ENCODING, "UTF-8");
		try (OutputStream os = pathResolver.getOutputStream(xdgAggregatedModelPath)) {
			xdgResource.save(os, saveOpts);
		} finally {
			xdgResource.unload();
			rs.getResources().remove(xdgResource);
		}
		return xdgAggregatedModelPath;
	}

	/**
	 * Keeps the first metadata resource for each modelId and drops later ones with their owner
	 * relations. A physical store owned by a dropped resource is dropped too if its modelId is
	 * already owned by a kept resource or by an earlier dropped one.
	 * Data-store-to-physical-storage relations that pointed at a dropped store are retargeted to
	 * the surviving store with the same modelId.
	 */
	private void removeDuplicates() {

		Set<String> mdModelIds = new HashSet<>();
		Set<XdiResource> mdResourceToRemove = new HashSet<>();
		for (XdiResource res : aggregatedModel.getMetaDataResource()) {
			if (!mdModelIds.add(res.getModelId())) {
				mdResourceToRemove.add(res);
			}
		}

		Set<Relation> ownerRelationToRemove = aggregatedModel.getResourceOwner().stream()
				.filter(r -> mdResourceToRemove.contains(r.getSource())).collect(Collectors.toSet());
		Set<PhysicalStore> storeToRemove = new HashSet<>();
		Set<Relation> storeOwnerRelationToRemove = new HashSet<>();
		// Seeded with store ids owned by kept resources, so stores under dropped resources count
		// as duplicates when a kept resource owns the same id.
		Set<String> uniquePhysicalStoreId = aggregatedModel.getResourceOwner().stream()
				.filter(r -> aggregatedModel.getMetaDataResource().contains(r.getSource())
						&& !mdResourceToRemove.contains(r.getSource()) && r.getTarget() instanceof PhysicalStore)
				.map(r -> ((PhysicalStore) r.getTarget()).getModelId())
				.collect(Collectors.toCollection(HashSet::new));
		for (Relation r : ownerRelationToRemove) {
			// Casts without checking, so every owner relation of a dropped resource must target a
			// PhysicalStore.
			PhysicalStore store = (PhysicalStore) r.getTarget();
			if (!uniquePhysicalStoreId.add(store.getModelId())) {
				storeToRemove.add(store);
				storeOwnerRelationToRemove.addAll(aggregatedModel.getResourceOwner().stream()
						.filter(rel -> rel.getTarget() == store).collect(Collectors.toSet()));
			}
		}
		Map<PhysicalStore, PhysicalStore> replacement = new HashMap<>();
		for (PhysicalStore s : storeToRemove) {
			// The replacement must be a remaining store with the same modelId; if none exists, the
			// exception makes createAggregatedFile log it and return null.
			Optional<PhysicalStore> opt = aggregatedModel.getStore().stream()
					.filter(c -> c.getModelId().equals(s.getModelId()) && !storeToRemove.contains(c)).findAny();
			if (opt.isEmpty()) {
				throw new IllegalArgumentException("Unexpected");
			} else {
				replacement.put(s, opt.get());
			}
		}

		aggregatedModel.getMetaDataResource().removeAll(mdResourceToRemove);
		aggregatedModel.getResourceOwner().removeAll(ownerRelationToRemove);
		aggregatedModel.getResourceOwner().removeAll(storeOwnerRelationToRemove);
		aggregatedModel.getStore().removeAll(storeToRemove);

		// Runs after the removals, so references to removed stores point at their replacements.
		for (Relation r : aggregatedModel.getDataStorePhysicalStorage()) {
			if (storeToRemove.contains(r.getTarget())) {
				r.setTarget(replacement.get(r.getTarget()));
			}
		}

	}
}
