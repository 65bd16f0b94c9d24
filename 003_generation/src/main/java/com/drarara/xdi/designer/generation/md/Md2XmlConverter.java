/*
 * Turns a root metadata model and the models it reaches into one XML file per .md model, plus a
 * single configuration XML named after the root model. generateXML first calls extractMdModels,
 * which follows metaDataLink, actionProcessRef and UDF library dependencies to fill the shared
 * mdModelsURI queue. It then drains that queue. For each .md model, getMdStack follows md:ref
 * links up to the tech and queues further external references. The model is then loaded into the
 * shared ResourceSet, merged with its tech, and streamed as MdReader events into MdXmlWriter and
 * the shared MdConfWriter. All output goes through EscapingBufferedOutputStream.
 */
package com.drarara.xdi.designer.generation.md;

import com.zenriza.gmf.proc.util.ProcResourceFactoryImpl;
import com.zenriza.map.util.MapResourceFactoryImpl;
import com.drarara.xdi.designer.core.models.InternalResourceURIConverter;
import com.drarara.xdi.designer.core.services.ICacheService;
import com.drarara.xdi.designer.core.services.IMdToXmlGenerator;
import com.drarara.xdi.designer.core.services.IOverrideService;
import com.drarara.xdi.designer.core.services.IRegistryContributionHelper;
import com.drarara.xdi.designer.core.services.IRegistryService;
import com.drarara.xdi.designer.core.services.XDIModelURIResolver;
import com.drarara.xdi.designer.core.services.cache.CacheHelper;
import com.drarara.xdi.designer.core.services.registry.UDF;
import com.torrimex.md.Attribute;
import com.torrimex.md.Configuration;
import com.torrimex.md.MdNode;
import com.torrimex.md.util.MdAttributeReader;
import com.torrimex.md.util.StbMdResourceFactoryImpl;
import com.torrimex.md.util.StbMdResourceImpl;
import com.torrimex.md.util.TechMerger;
import com.torrimex.tech.Level;
import com.torrimex.tech.Property;
import com.torrimex.tech.Tech;
import com.torrimex.tech.util.TechResourceFactoryImpl;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Converts metadata models to XML files and a configuration XML file.
 */
@Component(service = IMdToXmlGenerator.class)
public class Md2XmlConverter implements IMdToXmlGenerator{

	/**
	 * Maps the file ID of each library model (one that contributes UDFs to the registry) to the
	 * XML file produced for it.
	 */
	private class GenResult implements IMdToXmlGenerator.Result{
		private Map<String, File> map = new HashMap<>();
		@Override
		public Map<String, File> getUDFSourceMap() {
			return map;
		}
		
	} 

	/**
	 * Models still to convert. extractMdModels fills it, and generateXML appends referenced models
	 * while draining it. It is emptied in generateXML's outer finally, so a failed run leaves
	 * nothing behind.
	 */
	Queue<URI> mdModelsURI = new LinkedList<>();
	
	/**
	 * One resource set is shared by all calls. generateXML unloads and clears its resources at the
	 * end of every run; the synchronized method keeps runs from overlapping on it and on the
	 * queue.
	 */
	ResourceSet res = null;
	
	@Reference
	IRegistryService registryService;
	
	@Reference
	ICacheService cacheService;
	
	@Reference
	XDIModelURIResolver modelURIResolver;
	
	@Reference
	IRegistryContributionHelper registryContributionHelper;
	
	@Reference
	IOverrideService overrideService;
	
	/**
	 * Rewrites the output byte by byte: the entity "&quot;" becomes "&#34;", and every CR, LF and
	 * tab byte becomes a numeric character reference. For example, the bytes of "&quot;" come out
	 * as "&#34;". The bytes of "&amp;" pass through unchanged: the '&' is held, 'a' does not match
	 * 'q', so the held '&' is written and then the 'a'.
	 */
	private class EscapingBufferedOutputStream extends BufferedOutputStream{
		public EscapingBufferedOutputStream(OutputStream out) {
			super(out);
		}
		/**
		 * Bytes of a possible "&quot;" match seen so far. Its size is the index in "&quot;" of the
		 * next expected byte; it starts at 1 after the '&'.
		 */
		List<Integer> buffer = new ArrayList<>();
		boolean buffered = false;
		
		/* (non-Javadoc)
		 * @see java.io.BufferedOutputStream#write(int)
		 */
		@Override
		public synchronized void write(int b) throws IOException {
			String str = null;
			if(buffered){
				// On a mismatch the held bytes are written unchanged, and b then falls through to
				// normal handling, so a new '&' starts a fresh match.
				if(b!="&quot;".charAt(buffer.size())){
					buffered = false;
					for(Integer i : buffer){
						super.write(i);
						
					}
					buffer.clear();
				}else{
					buffer.add(b);
					if(b != ';'){
						return;
					}else{
						buffered = false;
						buffer.clear();
						// A full "&quot;" was seen. It is dropped and replaced below; ';' matches
						// none of the later checks, so str keeps this value.
						str = "&#34;";
					}
				}
			}
			if(b == '\r'){
				str = "&#xD;";
			}else if(b == '\n'){
				str = "&#xA;";
			}else if(b == '\t'){
				str = "&#x9;";
			}else if (b == '&'){
				// A '&' is held back instead of written, because it may start "&quot;".
				buffer.add(b);
				buffered = true;
				return;
			}
			if (str != null){
				// Every replacement string is exactly five characters long. Writing through
				// this.write sends the leading '&' into the buffer, and the '#' that follows
				// mismatches 'q', which flushes the '&'.
				for (int i = 0; i<5; i++){
					this.write(str.charAt(i));
				}
			}
			else{
				super.write(b);
			}
		}
	};
	
	public Md2XmlConverter() {
		// Configures loading: unknown features are recorded rather than rejected, and the md,
		// tech, proc and map extensions each get a resource factory.
		res = new ResourceSetImpl();
		res.getLoadOptions().put("RECORD_UNKNOWN_FEATURE", Boolean.TRUE); //$NON-NLS-1$
		res.getResourceFactoryRegistry().getExtensionToFactoryMap().put("md", new StbMdResourceFactoryImpl());
		res.getResourceFactoryRegistry().getExtensionToFactoryMap().put("tech", new TechResourceFactoryImpl());
		res.getResourceFactoryRegistry().getExtensionToFactoryMap().put("proc", new ProcResourceFactoryImpl());
		res.getResourceFactoryRegistry().getExtensionToFactoryMap().put("map", new MapResourceFactoryImpl());
		
		res.setURIConverter(new InternalResourceURIConverter(false));
	}
	
	
	/**
	 * Always throws. A NullPointerException with no file means the file ID resolved to no file;
	 * FileInputStream rejects a null File. In that case the message reports the path the link
	 * handler recorded for the ID, turned into a platform path relative to modelURI where possible
	 * and left raw if that fails. Any other failure is wrapped with the file and model.
	 */
	private void handleParsingException(Exception ex, GatherMdLinkContentHandler handler, URI modelURI, File f, String fileID) throws Exception{
		if(ex instanceof NullPointerException && f == null){
			//file null, unknown model
			String path = handler.getFilePath(fileID);
			if(path != null){
				try{
					// make XDI prj relative path
					URI u = URI.createURI(path).resolve(modelURI).trimFragment();
					path = u.toPlatformString(true);
				}catch(Exception e){
				}
			}
			throw new Exception(String.format(Messages.Md2XmlConverter_0, fileID, path));
		}
		throw new Exception(String.format(Messages.Md2XmlConverter_errorMdConvert, f, modelURI),ex);
	}
	
	/**
	 * Walks outward from the model's file ID using a single link handler whose queue collects IDs
	 * across every parsed file. Each parsed file's URI is added to mdModelsURI. The parser is set
	 * not to load external entities or DTDs and not to validate.
	 */
	private void extractMdModels(URI modelURI) throws Exception{
		SAXParserFactory parserFactory = SAXParserFactory.newInstance();
		parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
		parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
		parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //$NON-NLS-1$
		parserFactory.setFeature("http://xml.org/sax/features/validation", false); //$NON-NLS-1$
		parserFactory.setNamespaceAware(true);
		SAXParser parser;
		Set<String> handledFileIDS = new HashSet<>();
		GatherMdLinkContentHandler handler = new GatherMdLinkContentHandler();

		String fileID = this.cacheService.getSourceId(modelURI);
		URI uri;
		File f;
		boolean newlyHandled = false;
		do{
			uri = cacheService.findResourceURIByFileId(fileID);
			f = modelURIResolver.resolve(uri);
			parser = parserFactory.newSAXParser();
			XMLReader saxReader = parser.getXMLReader();
			saxReader.setContentHandler(handler);
			
			try(InputStream fis = new BufferedInputStream(new FileInputStream(f))){
				saxReader.parse(new InputSource(fis));
				// The URI is queued only after a successful parse; a failure always ends in an
				// exception from handleParsingException.
				mdModelsURI.add(uri);
			}
			catch(Exception ex){
				this.handleParsingException(ex, handler, modelURI, f, fileID);
			}
			
			if(this.registryContributionHelper.isModelContributeToRegistry(uri, UDF.class)){
				IRegistryService.IRegistry<UDF> reg = this.registryService.getRegistry(UDF.class);
				// For a library model, the transitive set of prefixes is built from the prefix of
				// the first UDF this file provides. The provider file of every UDF with one of
				// those prefixes is then queued, so required libraries are converted too.
				List<UDF> udfs = reg.find(new UDF.UDFProviderMatcher(fileID));
				if(udfs != null && !udfs.isEmpty()){
					HashSet<String> requiredPrefixes = new HashSet<>();
					this.gatherAllRequiredLibrariesPrefix(((UDF.UDFKey)udfs.get(0).getRegistrationKey()).getPrefix(), reg, requiredPrefixes);
					// get udfs whose prefix is described in requiredPrefixes
					udfs = reg.find(candidate -> candidate instanceof UDF.UDFKey
							&& requiredPrefixes.contains(((UDF.UDFKey)candidate).getPrefix()));
					if(udfs != null && !udfs.isEmpty()){
						Set<String> libIds = new HashSet<>();
						for(UDF udf : udfs){
							try{
								String requiredLibId = udf.getRegistrationKey().getProviderFileID();
								// Many UDFs share a provider file, so each library ID is queued
								// once per model. A missing library URI is rethrown wrapped in
								// Md2XmlConverter_4.
								if(libIds.add(requiredLibId)){
									URI libURI = cacheService.findResourceURIByFileId(requiredLibId);
									if (libURI == null) {
										throw new Exception(String.format(Messages.Md2XmlConverter_3, requiredLibId));
									}
									handler.mdReferences.add(requiredLibId);
									handler.mdRefPathMap.put(requiredLibId, libURI.toString());
								}
							}catch(Exception ex){
								throw new Exception(Messages.Md2XmlConverter_4, ex);
							}
						}
					}
				}
			}
			
			String nextFileId = null;
			// Pops IDs until one not yet handled. For example, with A handled and the queue [A, B,
			// A], it pops A and then B, so B is parsed next. An empty queue yields null and ends
			// the walk.
			do{
				nextFileId= handler.pop();
				if(nextFileId != null){
					newlyHandled = handledFileIDS.add(nextFileId);
				}
			}while(nextFileId != null && !newlyHandled );
			
			fileID = nextFileId;
		}while(fileID != null);
	}

	/**
	 * @param curPrefix current prefix of the model for which we want to get the required libraries
	 * @param reg UDF registry where to make this search
	 * @param handledPrefix set of all required libraries
	 */
	private void gatherAllRequiredLibrariesPrefix(String curPrefix, IRegistryService.IRegistry<UDF> reg, HashSet<String> handledPrefix) {
		if(handledPrefix.add(curPrefix)){
			List<UDF> udfs = reg.find(candidate -> candidate instanceof UDF.UDFKey && curPrefix.equals(((UDF.UDFKey)candidate).getPrefix()));
			if(udfs != null && !udfs.isEmpty()){
				for(String s : ((UDF.UDFKey)udfs.get(0).getRegistrationKey()).getRequiredLibPrefix()){
					this.gatherAllRequiredLibrariesPrefix(s, reg, handledPrefix);
				}
			}
		}
	}
	
	private boolean checkResourceXML(URI resourceURI){
		// A fragment holding a file ID is swapped for the cache's URI of that file. A missing
		// cache state counts as invalid, and the method returns false.
		if(resourceURI.fragment() != null){
			// mdURI, try to get the target file URI
			URI u = this.cacheService.findResourceURIByFileId(CacheHelper.extractFileID(resourceURI.fragment()));
			resourceURI = u;
		}
		ICacheService.SourceState state = this.cacheService.getSourceState(resourceURI);
		if(state!=null && !state.isInvalidXML()){
			return true;
		}
		return false;
	}
	
	@Override
	public synchronized Result generateXML(File outputFolder, String mdResourceURI, String confName) throws Exception{
		
		try{
		GenResult result = new GenResult();
		
		if (!outputFolder.exists()) {
			outputFolder.mkdirs();
		}
		
		this.extractMdModels(URI.createURI(mdResourceURI));		
		
		Set<String> handleFileIds = new HashSet<>();
		URI baseURI = URI.createURI(mdResourceURI);
		
		XMLStreamWriter confwriter = null;
		
		MdConfWriter confWriter = null;
		// Inherited attribute IDs are gathered across all models and written once, after the loop.
		Set<String> inheritedAttributes = new HashSet<>();
		// Replaced for every newly written model. For a model whose file already exists, the conf
		// writer keeps the evaluator of the last model that was written.
		AttributeDefaultValueEvaluator currentDefaultAttributeEvaluator = null;
		try(EscapingBufferedOutputStream bwConf = new EscapingBufferedOutputStream(
				new FileOutputStream(new File(outputFolder, URI.decode(baseURI.trimFragment().trimFileExtension().lastSegment()) + ".conf.xml")));){ //$NON-NLS-1$
			
			confwriter = XMLOutputFactory.newInstance().createXMLStreamWriter(bwConf, "UTF-8"); //$NON-NLS-1$
			confWriter = new MdConfWriter(confwriter, confName);
			confWriter.startRoot();
			
			
		// getMdStack appends to the queue during the loop, so it runs until no new models appear.
		// handleFileIds skips repeats, and URIs with no file ID in the cache are ignored.
		while(!mdModelsURI.isEmpty()){
			URI mdURI = mdModelsURI.poll();
			String fileID = cacheService.getSourceId(mdURI);
			if(fileID != null && handleFileIds.add(fileID)){
				
				// Re-resolves through the cache, which drops any fragment. proc and map models
				// queued by extractMdModels are skipped here.
				mdURI = cacheService.findResourceURIByFileId(fileID);
				if(!"md".equals(mdURI.fileExtension())){
					continue;
				}
				FileOutputStream fos = null;
				XMLStreamWriter xmlwriter = null;
				try{
					
					MdStackInfo stackInfo = getMdStack(mdURI);
					this.mdModelsURI.addAll(stackInfo.referencedMd);
					
					Resource r = res.getResource(mdURI, true);
					
					// Loads every cross-referenced resource into the shared set before the tech is
					// merged.
					EcoreUtil.resolveAll(r);
					TechMerger merger = new TechMerger((StbMdResourceImpl)r);
					merger.refreshTech();
					Tech tech = merger.getTech();
					
					StringBuilder buf = new StringBuilder();
					// Mirrors the model's URI path under the output folder, starting at segment 1.
					// For example, platform:/resource/Proj/m/a.md has segments resource, Proj, m,
					// a.md and gives outputFolder/Proj/m/a.md.
					for (int i = 1 ; i<mdURI.segmentCount(); i++){
						buf.append("/"); //$NON-NLS-1$
						buf.append(URI.decode(mdURI.trimFragment().segment(i)));
					}
					File f = new File(outputFolder, buf.toString());
					
					if (!f.getParentFile().exists()) {
						f.getParentFile().mkdirs();
					}
					// A library is recorded in the result even when its XML file already exists.
					if(this.registryContributionHelper.isModelContributeToRegistry(mdURI, UDF.class)){
						// this is a library model
						result.map.put(fileID, f);
					}
					// An existing file is not rewritten; only its events go to the configuration
					// writer, in the else branch.
					if (!f.exists()){
						
						EscapingBufferedOutputStream bw = new EscapingBufferedOutputStream(fos = new FileOutputStream(f));
						xmlwriter = XMLOutputFactory.newInstance().createXMLStreamWriter(bw, "UTF-8"); //$NON-NLS-1$
						// The evaluator is built from the first child of the resource's first root
						// object, cast to MdNode.
						MdXmlWriter writer = new MdXmlWriter(xmlwriter, stackInfo.subMdParent,
								currentDefaultAttributeEvaluator = new AttributeDefaultValueEvaluator((com.torrimex.md.MdNode)r.getContents().get(0).eContents().get(0), tech));
						confWriter.setAttributesDefaultValues(currentDefaultAttributeEvaluator);
						
						Collection<URI> invalidXMLURI = new HashSet<>();
						// Platform resources on the stack whose cache state is missing or marks
						// invalid XML are collected and handed to MdReader.
						for(URI uri : stackInfo.stack){
							if(uri.isPlatformResource() && !this.checkResourceXML(uri)){
								invalidXMLURI.add(uri);
							}	
						}
						
						MdReader reader = new MdReader(modelURIResolver, tech, stackInfo.stack, mdURI, res, invalidXMLURI);
						
						while(reader.hasNext()){
							MdReader.Event event = reader.getNextEvent();
							try{
								// Each event goes to the model writer before the conf writer. Any
								// failure is rewrapped with the URI of the reader's current model.
								Collection<String> inheritedAttsId = writer.handle(event);
								inheritedAttributes.addAll(inheritedAttsId);
								confWriter.handle(event);
							}catch(Exception ex){
								throw new Exception(String.format(Messages.Md2XmlConverter_errorConvert, reader.currentReader.uri, ex.getMessage()), ex);
							}
						}
						
						writer.writeTech(tech);
					}else{
						Collection<URI> invalidXMLURI = stackInfo.stack.stream()
								.filter(uri -> uri.isPlatformResource() && !this.checkResourceXML(uri))
								.collect(Collectors.toSet());
						
						MdReader reader = new MdReader(modelURIResolver, tech, stackInfo.stack, mdURI, res, invalidXMLURI);
						while(reader.hasNext()){
							MdReader.Event event = reader.getNextEvent();
							try{
								confWriter.handle(event);
							}catch(Exception ex){
								throw new Exception(String.format(Messages.Md2XmlConverter_errorConvert, reader.currentReader.uri, ex.getMessage()), ex);
							}
						}
					}
				}finally{
					// Both are null when the file already existed, so only newly opened outputs
					// are closed here.
					if (xmlwriter!=null){
						xmlwriter.flush();
						xmlwriter.close();
					}
					if (fos!=null){
						fos.close();
					}
				}
			}
		}
		confWriter.writeInheritanceInfo(inheritedAttributes);
		confWriter.closeRoot();
		confwriter.flush();
		
		}finally{
			if (confwriter != null){
				confwriter.close();
			}
			
			// Unloading and clearing makes the next call start from an empty resource set.
			for (Resource r : res.getResources()) {
				r.unload();
			}
			res.getResources().clear();
			
		}
		
		
		return result;
		}finally{
			mdModelsURI.clear();
		}
		
	}
	
	private class MdStackInfo{
		/**
		 * .md URIs in the md:ref chain. The farthest referenced model comes first and the model
		 * itself comes last, because each is pushed to the front.
		 */
		LinkedList<URI> stack = new LinkedList<URI>();
		Map<URI,URI> subMdParent = new HashMap<>();
		/**
		 * External references found in the chain that are not on the stack; generateXML queues
		 * them.
		 */
		List<URI> referencedMd;
	}
	
	/**
	 * Parses the model, then each model named by its md:ref, stopping at the tech. One handler
	 * collects references across every file in the chain, but judges "current model" by the
	 * starting file ID only.
	 */
	private MdStackInfo getMdStack(URI mdURI) throws Exception{

		LinkedList<URI> stack = new LinkedList<URI>();
		File f = modelURIResolver.resolve(mdURI);
		if (f == null) {
			throw new Exception(String.format(Messages.Md2XmlConverter_1, mdURI));
		}
		Map<URI,URI> subMdParent = new HashMap<>();
		InputStream fis = null;
		Set<URI> externalReferencesURI = new HashSet<>();

		String fId = cacheService.getSourceId(mdURI);
		if (fId != null){
			// The stack entry carries the fragment "<id>?fileId=<id>?"; the loop below reads the
			// file ID back from it with CacheHelper.
			mdURI = mdURI.appendFragment(fId+"?fileId="+fId+"?"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		SAXParserFactory parserFactory = SAXParserFactory.newInstance();
		parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
		parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
		parserFactory.setNamespaceAware(true);
		SAXParser parser = parserFactory.newSAXParser();
		XMLReader saxReader = parser.getXMLReader();
		ExtractRootRefContentHandler handler = new ExtractRootRefContentHandler(fId);
		saxReader.setContentHandler(handler);
		URI curURI = mdURI;
		while (f != null) {
			// Only .md URIs are stacked, so the tech file that ends the chain is parsed but not
			// pushed.
			if ("md".equals(curURI.fileExtension())){ //$NON-NLS-1$
				stack.push(curURI);
			}
			try {
				// Reset per file, so a file with no ref ends the loop.
				handler.refURI = null;
				saxReader.parse(new InputSource(fis = new BufferedInputStream(new FileInputStream(f))));
			} catch (RootHandledException re) {
				// tech reference found, parsing stopped
			} catch (Exception e) {
				throw e;
			} finally {
				if (fis != null){
					fis.close();
				}
			}
			if (handler.refURI == null ) {
				f = null;
				continue;
			}
			URI localURI = URI.createURI(handler.refURI);
			String fileID = (localURI.fragment()==null) ? null : CacheHelper.extractFileID(localURI.fragment());
			String eltdID = (localURI.fragment()==null) ? null : CacheHelper.extractEltID(localURI.fragment());
			// A ref with a file ID resolves through the cache to "<eltId>?fileId=<fileId>?" on the
			// found file; a ref the cache cannot find is an error.
			if (fileID != null) {
				URI u = cacheService.findResourceURIByFileId(fileID);
				if(u == null){
					throw new Exception(String.format(Messages.Md2XmlConverter_errorRef, handler.refURI, mdURI.trimFragment().toPlatformString(true)));
				}
				curURI = u.appendFragment(eltdID+"?fileId="+fileID+"?"); //$NON-NLS-1$ //$NON-NLS-2$
			} else {
				curURI = URI.createURI(handler.refURI);
			}
			f = modelURIResolver.resolve(curURI);
		}

		// Attribute refs and refs text from the whole chain. Each one is turned into a cache URI
		// with an element fragment and kept unless it is on the stack; an unknown file ID is an
		// error.
		for(String s: handler.references){
			if(s != null && s.contains("#")){
				String fileID = CacheHelper.extractFileID(s.substring(s.indexOf("#")+1));
				if(fileID != null){
					URI u = this.cacheService.findResourceURIByFileId(fileID);
					String eltID = CacheHelper.extractEltID(s.substring(s.indexOf("#")+1));
					if(!stack.contains(u)){
						if(u != null){
							u = u.appendFragment(eltID+"?fileId="+fileID+"?");
							if(u != null && !stack.contains(u)){
								externalReferencesURI.add(u);
							}
						}else{
							throw new Exception(String.format(Messages.Md2XmlConverter_errorRef, s, mdURI.trimFragment().toPlatformString(true)));
						}
					}
				}
			}
		}

		// metaDataLink targets get the same treatment, with a link-specific error message.
		for(String s: handler.mdLinks){
			if(s != null && s.contains("#")){
				String fileID = CacheHelper.extractFileID(s.substring(s.indexOf("#")+1));
				if(fileID != null){
					URI u = this.cacheService.findResourceURIByFileId(fileID);
					String eltID = CacheHelper.extractEltID(s.substring(s.indexOf("#")+1));
					if(!stack.contains(u)){
						if(u != null){
							u = u.appendFragment(eltID+"?fileId="+fileID+"?");
							if(u != null && !stack.contains(u)){
								externalReferencesURI.add(u);
							}
						}else{
							throw new Exception(String.format(Messages.Md2XmlConverter_errorMdLink, s, mdURI.trimFragment().toPlatformString(true)));
						}
					}
				}
			}
		}

		// Maps each stack entry to the entry after it, the model that references it, unless that
		// model's file is an overrider. For example, [Q, P, M] maps Q to P and P to M.
		for(int i=0; i<stack.size()-1; i++){
			URI uri = stack.get(i);
			URI nextURI = stack.get(i+1);
			if("md".equals(uri.fileExtension()) && "md".equals(nextURI.fileExtension())){
				String fileId = CacheHelper.extractFileID(nextURI.fragment());
				if(!this.overrideService.isOverrider(this.cacheService.findResourceURIByFileId(fileId))){
					subMdParent.put(uri, nextURI);
				}
			}
		}
		// remove all current model dependencies
		externalReferencesURI.removeAll(stack);
		MdStackInfo info = new MdStackInfo();
		info.stack = stack;
		info.subMdParent = subMdParent;
		info.referencedMd = new ArrayList<>(externalReferencesURI);
		return info;
		
	}
	
	/**
	 * Used only to abort parsing once the tech ref is read; getMdStack catches it and carries on.
	 */
	private class RootHandledException extends SAXException{
		
	}
	
	/**
	 * One evaluated default for one property of one node. Only the evaluator creates these.
	 */
	public static class DefaultValue{
		final String nodeId;
		final Property prop;
		final String value;
		private DefaultValue(String nodeId, Property prop, String value) {
			super();
			this.nodeId = nodeId;
			this.prop = prop;
			this.value = value;
		}
	}

	
	/**
	 * Evaluates the XPath-based default values of one model's nodes once, up front, so the writers
	 * can look them up by node ID.
	 */
	public static class AttributeDefaultValueEvaluator{

		/**
		 * The key is node ID and property code joined by "/"; for example, node N1 and property
		 * len give "N1/len".
		 */
		HashMap<String /*nodeID/propCode*/, String /*value*/> evaluatedDefaultValues = new HashMap<>();
		
		final HashMap<String /*nodeID*/,Collection<DefaultValue>> defaultValuesPerNodeId = new HashMap<>();
		
		public AttributeDefaultValueEvaluator(MdNode rootMd, Tech tech) {

			HashMap<String /*lvlCode*/, HashMap<String /*propCode*/, String /*xpathExpr*/>> propCodeByLvlCode = new HashMap<>();
			
			// Keeps, per level code, the properties that support defaults and have a non-empty md
			// default XPath.
			for(Level l : tech.getLevel()){
				for(Property p : l.getAttribute()){
					if(p.supportDefaultValue() && p.getMdDefaultXpath() != null && !p.getMdDefaultXpath().isEmpty()){
						HashMap<String, String> codes = propCodeByLvlCode.get(l.getCode());
						if(codes == null){
							codes = new HashMap<>();
							propCodeByLvlCode.put(l.getCode(), codes);
						}
						codes.put(p.getCode(), p.getMdDefaultXpath());
					}
				}
			}
			
			// With no such properties both maps stay empty, and getDefaultValue falls back to the
			// tech default.
			if(propCodeByLvlCode.isEmpty()){
				return;
			}
			
			// eAllContents skips rootMd itself and visits in pre-order. A Configuration is
			// therefore visited after its node and evaluated against that node with its
			// configuration name, under the same "nodeId/propCode" key.
			TreeIterator<EObject> it = rootMd.eAllContents();
			while(it.hasNext()){
				EObject obj = it.next();
				MdNode node = null;
				String curConfName = null;
				if(obj instanceof MdNode){
					node = (MdNode)obj;
				}else if (obj instanceof Configuration){
					curConfName = ((Configuration)obj).getName();
					node = (MdNode)obj.eContainer();
				}
				if(node != null){
					HashMap<String,String> attributeToEvaluate = propCodeByLvlCode.get(node.getDefType());
					if(attributeToEvaluate == null){
						continue;
					}
					for(String propCode : attributeToEvaluate.keySet()){
						Attribute att = node.getAttributeByShortCode(propCode);
						// Only properties with no explicit attribute on the node are evaluated.
						// Evaluation failures and empty results are dropped.
						if(att == null){
							String value = null;
							try {
								value = MdAttributeReader.evaluateDefaultValue(propCode, node, curConfName);
							} catch (Exception e) {
								// ignore some attribute default value evaluation failure
							}
							if(value != null && !value.isEmpty()){
								evaluatedDefaultValues.put(node.getId()+"/"+propCode, value);
								Collection<DefaultValue> values = defaultValuesPerNodeId.get(node.getId());
								if(values == null){
									values = new HashSet<>();
									defaultValuesPerNodeId.put(node.getId(), values);
								}
								values.add(new DefaultValue(node.getId(), node.getPropertyByShortCode(propCode), value));
							}
						}
					}
				}
			}
		}
		
		/**
		 * The XPath result wins when non-empty; otherwise the property's own default is returned.
		 */
		public String getDefaultValue(String nodeId, Property property){
			
			String fromXpathEval = evaluatedDefaultValues.get(nodeId+"/"+property.getCode());
			if(fromXpathEval != null && !fromXpathEval.isEmpty()){
				return fromXpathEval;
			}
			
			return property.getDefault();
		}
		
		public Collection<DefaultValue> getDefaultValues(String nodeId){
			Collection<DefaultValue> res = this.defaultValuesPerNodeId.get(nodeId);
			if(res == null){
				// A shared immutable empty list; callers must not add to it.
				res = Collections.EMPTY_LIST;
			}
			return res;
		}
	}
	
	private class ExtractRootRefContentHandler implements ContentHandler{

		private String currentModelId;
		private String refURI;
		private List<String> mdLinks = new ArrayList<>();
		private List<String> references = new ArrayList<>();
		private boolean handleText = false;
		private StringBuilder text = null;

		public ExtractRootRefContentHandler(String currentModelId){
			this.currentModelId = currentModelId;
		}

		/**
		 * With no model ID this always returns false. A ref containing "fileId=" must also contain
		 * '#', or parsing fails. A plain ref counts as local only when it starts with '#'.
		 */
		boolean isFromCurrentModel(String referenceURI) throws SAXException{
			if(this.currentModelId == null){
				return false;
			}

			if(referenceURI != null && !referenceURI.isEmpty()){
				if(referenceURI.contains("fileId=")){
					if(referenceURI.contains("#")){
						String s = referenceURI.substring(referenceURI.indexOf("#"));
						String id = CacheHelper.extractFileID(s);
						return this.currentModelId.equals(id);
					}else{
						throw new SAXException(String.format(Messages.Md2XmlConverter_12, referenceURI));
					}
				}else{
					if(referenceURI.startsWith("#")){
						return true;
					}
					return false;
				}
			}
			return false;
		}

		/**
		 * {@inheritDoc}
		 *
		 * @see org.xml.sax.ContentHandler#setDocumentLocator(org.xml.sax.Locator)
		 */
		@Override
		public void setDocumentLocator(Locator locator) {
		}

		/**
		 * {@inheritDoc}
		 *
		 * @see org.xml.sax.ContentHandler#startDocument()
		 */
		@Override
		public void startDocument() throws SAXException {
		}

		/**
		 * {@inheritDoc}
		 *
		 * @see org.xml.sax.ContentHandler#endDocument()
		 */
		@Override
		public void endDocument() throws SAXException {

		}

		/**
		 * {@inheritDoc}
		 *
		 * @see org.xml.sax.ContentHandler#startPrefixMapping(java.lang.String, java.lang.String)
		 */
		@Override
		public void startPrefixMapping(String prefix, String uri) throws SAXException {
		}

		/**
		 * {@inheritDoc}
		 *
		 * @see org.xml.sax.ContentHandler#endPrefixMapping(java.lang.String)
		 */
		@Override
		public void endPrefixMapping(String prefix) throws SAXException {

		}

		/**
		 * {@inheritDoc}
		 *
		 * @see org.xml.sax.ContentHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
		 */
		@Override
		public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
			// Only the first md node's md:ref is kept. A tech element supplies the ref and stops
			// the parse.
			if (refURI == null && localName.equals("node") && uri.equals("http://www.torrimex.com/md")) {
				refURI = atts.getValue("md:ref");
			}else if (localName.equals("metaDataLink")){
				mdLinks.add(atts.getValue("target"));
			}else if (localName.equals("tech") && uri.equals("http://www.torrimex.com/tech")) {
				refURI = atts.getValue("ref");
				throw new RootHandledException();
			} else if (refURI != null) {
				if (localName.equals("refs")){
					handleText = true;
				}else if(localName.equals("attribute")){
					String s = atts.getValue("ref");
					if(s != null && !s.isEmpty() && !this.isFromCurrentModel(s)){
						references.add(s);
					}
				}else if(localName.equals("valueEntry")){
					String s = atts.getValue("value");
					// Recorded when the value starts with '#', or when it carries a file ID that
					// is not the current model's.
					if((s != null && !s.isEmpty() && s.startsWith("#")) ||
							(CacheHelper.extractFileID(s)!=null && !this.isFromCurrentModel(s))){
						this.references.add(s);
					}
				}
			} else {
				throw new SAXException(uri+Messages.Md2XmlConverter_13);
			}
		}

		/**
		 * {@inheritDoc}
		 *
		 * @see org.xml.sax.ContentHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
		 */
		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			// Text is gathered only inside refs elements. It is taken at the next element end, and
			// only when it is not from the current model.
			if(this.text != null && text.length() > 0 && !this.isFromCurrentModel(text.toString())){
				references.add(text.toString());
			}
			text = null;
			handleText = false;
		}

		/**
		 * {@inheritDoc}
		 *
		 * @see org.xml.sax.ContentHandler#characters(char[], int, int)
		 */
		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			if(handleText){
				if(text == null){
					text = new StringBuilder();
				}
				text.append(ch, start, length);
			}
		}

		/**
		 * {@inheritDoc}
		 *
		 * @see org.xml.sax.ContentHandler#ignorableWhitespace(char[], int, int)
		 */
		@Override
		public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
		}

		/**
		 * {@inheritDoc}
		 *
		 * @see org.xml.sax.ContentHandler#processingInstruction(java.lang.String, java.lang.String)
		 */
		@Override
		public void processingInstruction(String target, String data) throws SAXException {
		}

		/**
		 * {@inheritDoc}
		 *
		 * @see org.xml.sax.ContentHandler#skippedEntity(java.lang.String)
		 */
		@Override
		public void skippedEntity(String name) throws SAXException {
		}

	}

	/**
	 * Replaces the parent's startElement entirely, so only link targets are gathered, with no
	 * model ID. IDs are appended at the tail and popped from the head, so files are visited first
	 * in, first out.
	 */
	private class GatherMdLinkContentHandler extends ExtractRootRefContentHandler{
		public GatherMdLinkContentHandler() {
			super(null);
		}
		LinkedList<String> mdReferences = new LinkedList<>();
		HashMap<String,String> mdRefPathMap = new HashMap<>();

		/**
		 * Returns the ID from the fragment after '#', with "-proc" appended when the path before
		 * '#' ends in .map. It returns null when there is no '#'.
		 */
		private String extractFileID(String trg){
			if(trg == null || trg.isEmpty() || !trg.contains("#")){
				return null;
			}
			String t = trg.substring(0,trg.indexOf("#"));
			trg = trg.substring(trg.indexOf("#")+1);
			trg = CacheHelper.extractFileID(trg);
			if(t.endsWith(".map")){
				trg = trg + "-proc";
			}
			return trg;
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
			if (localName.equals("metaDataLink")){
				String trg = atts.getValue("target");
				String trgId = this.extractFileID(trg);
				if(trgId != null && !trgId.isEmpty()){
					mdReferences.add(trgId);
					mdRefPathMap.put(trgId, trg);
				}
			}else if (localName.equals("actionProcessRef")){
				String trg = atts.getValue("targetName");
				String trgId = this.extractFileID(trg);
				if(trgId != null && !trgId.isEmpty()){
					mdReferences.add(trgId);
					mdRefPathMap.put(trgId, trg);
				}
			}
		}
		/**
		 * Returns the original target string recorded for an ID; handleParsingException uses it to
		 * name a missing file.
		 */
		String getFilePath(String mdRefId){
			return this.mdRefPathMap.get(mdRefId);
		}
		/**
		 * Returns null when the queue is empty, which ends the walk in extractMdModels.
		 */
		String pop(){
			if(mdReferences.isEmpty()){
				return null;
			}
			return mdReferences.pop();
		}
	}
}
