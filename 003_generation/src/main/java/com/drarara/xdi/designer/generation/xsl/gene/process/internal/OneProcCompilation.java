/*
 * Compiles one process model file into generated XSL and a final proc file in an output folder.
 * generateXSL parses the model with StAX into a Graph and serialises that graph to an XML node
 * stream. It then runs a generated parse stylesheet over that stream to collect substitutions and
 * XSL to inject, and writes __evaluation.xsl. That stylesheet is run over the graph again to fill
 * a GenerationMap and a metadata stream, and generateProcCP writes __finalProc.proc through an
 * attribute-escaping stream. Static state in StackedVariableManager, Functions, Xpath and the
 * Graph current graph is cleared before and after each run, and a custom URIResolver maps .md,
 * udf.xsl and other stylesheet hrefs to files under the runtime home.
 */
package com.drarara.xdi.designer.generation.xsl.gene.process.internal;

import com.drarara.xdi.designer.generation.xsl.DiagnosticException;
import com.drarara.xdi.designer.generation.xsl.TransformerFactoryImpl;
import com.drarara.xdi.designer.generation.xsl.gene.GenerationMap;
import com.drarara.xdi.designer.generation.xsl.gene.StackWrapper;
import com.drarara.xdi.designer.generation.xsl.gene.StackedVariableManager;
import com.drarara.xdi.designer.generation.xsl.gene.process.Graph;
import com.drarara.xdi.designer.generation.xsl.gene.process.Graph.Action;
import com.drarara.xdi.designer.generation.xsl.gene.process.Graph.MdLink;
import com.drarara.xdi.designer.generation.xsl.gene.process.Graph.Node;
import com.drarara.xdi.designer.generation.xsl.gene.process.Graph.Parameter;
import com.drarara.xdi.designer.generation.xsl.gene.process.Graph.Type;
import com.drarara.xdi.designer.generation.xsl.gene.process.Graph.XslVariable;
import com.drarara.xdi.designer.generation.xsl.global.Functions;
import com.drarara.xdi.designer.generation.xsl.global.Xpath;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.ErrorListener;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.TextFragmentValue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.InputSource;

/**
 * generateXSL drives the whole pipeline; the private phase methods share the output folder, the
 * TransformerFactory and the graph stream it passes in, and must run in the order it calls them.
 */
public class OneProcCompilation {

	
	/**
	 * The class that hold generation data and code
	 */
	class GenerationHelper {

		/**
		 * The generation model for the job
		 */
		GenerationMap generatedCode = new GenerationMap();
		/**
		 * The model to be used by the XSL delivery for the job
		 */
		ByteArrayInputStream mdStuffToInject = null;


	}

	/**
	 * Used by the URIResolver in generateXSL to report hrefs that could not be opened.
	 */
	private Logger logger =LogManager.getLogger(OneProcCompilation.class);

	/**
	 * The StAX XMl parser factory
	 */
	XMLInputFactory factory = null;

	/**
	 * The runtime home directory
	 */
	private String torrimexRuntimeHome;

	/**
	 * Constructor
	 * @param torrimexRuntimeHome
	 */
	public OneProcCompilation(String torrimexRuntimeHome) {
		this.torrimexRuntimeHome = torrimexRuntimeHome;
		// One StAX input factory is reused by every call to generateXSL for reading process
		// models.
		factory = XMLInputFactory.newInstance();
		// DTD support and external entities are switched off so the model reader neither processes
		// a DTD nor loads external entity content.
		factory.setProperty("javax.xml.stream.supportDTD", false);
		factory.setProperty("javax.xml.stream.isSupportingExternalEntities", Boolean.FALSE);
	}

	/**
	 * returns the runtime home directory
	 * @return
	 */
	private String getTorrimexRuntimeHome() {
		return torrimexRuntimeHome;
	}

	/**
	 * Proceed with the evaluation graph delivery and generation
	 * @param gr
	 * @param outputFactory
	 * @param factory
	 * @param outputFolder
	 * @param oneProc
	 * @param graphStream
	 * @return
	 * @throws XMLStreamException
	 * @throws IOException
	 * @throws TransformerException
	 */
	private boolean generateEvaluationGraphXSL(Graph gr, XMLOutputFactory outputFactory, TransformerFactory factory, File outputFolder,
			File oneProc, InputStream graphStream) throws XMLStreamException, IOException, TransformerException {
		OutputStream os = null;
		XMLStreamWriter writer = null;
		boolean res = false;
		// Collects the output of the generated parse stylesheet; it is later handed to
		// XSLEvaluationGenerator as XSL to inject into __evaluation.xsl.
		ByteArrayOutputStream xslToInject = new ByteArrayOutputStream();
		try {

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			writer = outputFactory.createXMLStreamWriter(new BufferedOutputStream(bos), StandardCharsets.UTF_8.name());
			// XSLParseGenerator writes a stylesheet for this graph into bos, which is then
			// compiled from memory.
			XSLParseGenerator gen = new XSLParseGenerator(writer);
			gen.generateXSLStuff(gr);
			SAXSource source = new SAXSource(new InputSource(new BufferedInputStream(new ByteArrayInputStream(bos.toByteArray()))));
			// A leading slash is added so Windows paths form a valid file URI: "C:\out dir"
			// becomes "/C:\out dir", formatURI turns it into "/C:/out%20dir", and the system id is
			// "file:/C:/out%20dir/foo1". Relative hrefs in the stylesheet then resolve against the
			// output folder.
			String u = outputFolder.getAbsolutePath();
			if (!u.startsWith("/")){
				u = "/" + u;
			}		
			source.setSystemId("file:"+formatURI(u)+"/foo1");
			Transformer tr = factory.newTransformer(source);
			
			// The stylesheet receives an empty GenerationMap as parameter substitutionMap;
			// whatever entries it holds after the transform are applied to the graph.
			GenerationMap substitutionMap = new GenerationMap();
			tr.setParameter("substitutionMap", substitutionMap);
			
			SAXSource ss = new SAXSource(new InputSource(new BufferedInputStream(graphStream)));
			ss.setSystemId("file:"+u+"/foo");
			StreamResult outputTarget = new StreamResult(xslToInject);
			tr.transform(ss, outputTarget);
			gr.applySubstitution(substitutionMap.getAll());
			
			// True only when the transform recorded at least one substitution, which tells
			// generateXSL to serialise the graph again before the delivery phase.
			res = !substitutionMap.getAll().isEmpty();
		} catch (XPathException ex){
			// Walks the Saxon context chain from the failing frame up through its callers, looking
			// in each stack frame for a local named __templateId so the error can be tied to a
			// model element.
			XPathContext ctx = ex.getXPathContext();
			while (ctx != null){
				// i is the position of the current variable in the frame map, used to read the
				// matching entry of the frame's value array.
				int i = 0;
				
				for (Object variable : ctx.getStackFrame().getStackFrameMap().getVariableMap()){
					if (variable.toString().equals("__templateId")){
						
						Object result = ctx.getStackFrame().getStackFrameValues()[i];
						if (result instanceof TextFragmentValue){
							String tpl = ((TextFragmentValue)result).getStringValue();
							// The template id has the form type_id and is split at the first
							// underscore only, so "initAction_a_b" gives type "initAction" and id
							// "a_b".
							String tplType = tpl.substring(0, tpl.indexOf("_"));
							String id = tpl.substring(tpl.indexOf("_") + 1);
							if (tplType.equals("initParameter")){
								String path = gr.getParameterDiagnosticPath(id);
								if (path != null){
									throw new DiagnosticException(String.format(Messages.OneProcCompilation_0, "PARAMETER", path, ex.getMessage()), ex);
								}							
							} else if (tplType.equals("initVar")){
								String path = gr.getXslVariableDiagnosticPath(id);
								if (path != null){
									throw new DiagnosticException(String.format(Messages.OneProcCompilation_0, "XslVariable", path, ex.getMessage()), ex);
								}								
							} else {
								// Any other template type is taken as a node template: the id is
								// looked up by source id and the known prefixes get readable
								// labels, while unknown prefixes are reported as they are.
								Node n = gr.getNodeBySrcId(id);
								if (n != null){
									String type = tplType;
									if (tplType.equals("initAction")){
										type = "Step Code";
									} else if (tplType.equals("initActionModuleName")){
										type = "Step ModuleName";										
									} else if (tplType.equals("initStepSemaphoreName")){
										type = "Step SemaphoreName";
									} else if (tplType.equals("initStepDynamicName")){
										type = "Step DynamicName";
									}
									throw new DiagnosticException(String.format(Messages.OneProcCompilation_0, type, n.getDiagnosticPath(), ex.getMessage()), ex);
								}
							}
						}						
					}
					i++;
				}
				
				ctx = ctx.getCaller();
			}
			
			// Reached only when no frame yields a known model location; the original Saxon
			// exception then propagates unchanged.
			throw ex;
		} finally {
			if (writer != null){
				writer.close();
			}
			if (os != null){
				os.close();
			}
		}
		//evalgraph.xsl
		InputStream is = new BufferedInputStream(getClass().getResourceAsStream("evalgraph.xsl")); //$NON-NLS-1$
		ByteArrayOutputStream evalOs = new ByteArrayOutputStream();
		byte [] buf = new byte[2048];
		int sz = -1;
		while ((sz = is.read(buf)) != -1){
			evalOs.write(buf,0, sz);
		}
		evalOs.flush();
		evalOs.close();
		is.close();

		try {		
			// The file name __evaluation.xsl must match the one createDeliveryGraph reads back, so
			// this phase has to complete first.
			try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(new File(outputFolder, "__evaluation.xsl")))) { //$NON-NLS-1$

				writer = outputFactory.createXMLStreamWriter(bos, StandardCharsets.UTF_8.name());
				XSLEvaluationGenerator gene = new XSLEvaluationGenerator(writer);
				// The evaluation stylesheet combines the graph, the XSL collected by the parse
				// transform and the evalgraph.xsl content, with the model file as reference.
				gene.generateXSL(gr, new ByteArrayInputStream(xslToInject.toByteArray()), new ByteArrayInputStream(evalOs.toByteArray()), oneProc);	
				
				writer.close();
				
			}
		} finally {			
			// Runs even when writing fails, so the shared variable stack is empty before the
			// delivery phase or the next compilation.
			StackedVariableManager.INSTANCE.clear();
		}
		return res;
	}



		/**
		 * Generation of the delivery graph from the evaluation XSL
		 * @param factory
		 * @param outputFolder
		 * @param oneProc
		 * @param graphStream
		 * @return
		 * @throws TransformerException
		 * @throws IOException
		 */
		private GenerationHelper createDeliveryGraph(TransformerFactory factory, File outputFolder, File oneProc, InputStream graphStream) throws TransformerException, IOException {
			// Reads the evaluation stylesheet written by generateEvaluationGraphXSL into the same
			// output folder.
			final File file = new File(outputFolder, "__evaluation.xsl"); //$NON-NLS-1$
			try (BufferedInputStream is = new BufferedInputStream(new FileInputStream(file))) {		
				SAXSource source = new SAXSource(new InputSource(is));
				String u = file.getAbsolutePath();
				if (!u.startsWith("/")){
					u = "/" + u;
				}
				// The system id gives the compiled stylesheet a file base, so relative includes
				// and imports go to the URIResolver against the output folder.
				source.setSystemId("file:"+formatURI(u)); //$NON-NLS-1$
				Transformer tr = factory.newTransformer(source);
				ByteArrayOutputStream bos = new ByteArrayOutputStream();				
				StreamResult outputTarget = new StreamResult(bos);
				GenerationHelper res = new GenerationHelper();
				// Each run gets a new GenerationHelper whose map the stylesheet fills through the
				// genMap parameter, and a new StackWrapper for __jStack.
				tr.setParameter("genMap", res.generatedCode);				 //$NON-NLS-1$
				tr.setParameter("__jStack", new StackWrapper());			 //$NON-NLS-1$

				SAXSource ss = new SAXSource(new InputSource(new BufferedInputStream(graphStream)));
				try {
					// The graph input gets a base beside the model in the wrk2 tree:
					// "file:/h/wrk1/a/p.proc" becomes "file:/h/wrk2/a/p.proc/../graph", normalised
					// to "file:/h/wrk2/a/graph". The URIResolver recognises bases ending in
					// "/graph".
					URI uri = new URI(oneProc.toURI().toString().replace("/wrk1/", "/wrk2/")+"/../graph"); //$NON-NLS-1$ //$NON-NLS-2$
					uri = uri.normalize();
					ss.setSystemId(uri.toString());
				} catch (Exception ex){
					// Fallback when the URI cannot be built: the model's directory plus "/graph",
					// slash-prefixed and formatted, without the wrk1 to wrk2 swap.
					u = oneProc.getAbsolutePath().substring(0, oneProc.getAbsolutePath().replace("\\", "/").lastIndexOf("/")) + "/graph"; //$NON-NLS-1$ //$NON-NLS-2$
					if (!u.startsWith("/")){ //$NON-NLS-1$
						u = "/" + u; //$NON-NLS-1$
					}
					ss.setSystemId(formatURI(u));
				}
				tr.transform(ss, outputTarget);
				// The transform output is kept in memory and later read by generateProcCP as the
				// metadata to inject.
				res.mdStuffToInject = new ByteArrayInputStream(bos.toByteArray());		
		        return res;
			}
		}

		/**
		 * generates the xsl proc for the oneProc of the given file
		 * @param outputFolder 
		 * @param procResourceURI the oneproc xml file
		 * @param defaultScriptingEngine
		 * @param errorListener
		 * @throws Exception
		 */
	public synchronized String generateXSL(File outputFolder, String procResourceURI, String defaultScriptingEngine, ErrorListener errorListener) throws Exception{
		// Stays null unless every phase completes; any failure propagates to the caller after the
		// finally block has run.
		String procContent = null;
		XMLEventReader reader = null;
		try{
			// Static state from an earlier compilation is cleared first so functions, XPath
			// entries and stacked variables do not leak into this run.
			StackedVariableManager.INSTANCE.clear();
			Functions.clear();
			Xpath.clear();
			 URI oneProcURI = initOneProcURI(procResourceURI);			
			OneProceParser parser = null;
			// The project's TransformerFactoryImpl is requested by class name and loaded with its
			// own class loader, so that implementation is used rather than the platform default.
			TransformerFactory transformerFactory = TransformerFactory.newInstance(TransformerFactoryImpl.class.getName(), TransformerFactoryImpl.class.getClassLoader());
			// An empty value allows no protocol for external DTDs or external stylesheets.
			transformerFactory.setAttribute( XMLConstants.ACCESS_EXTERNAL_DTD, "" );
			transformerFactory.setAttribute( XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "" );
			if (errorListener != null){
				transformerFactory.setErrorListener(errorListener);
			}
			//analyze the process model
			try (InputStream is = new BufferedInputStream(oneProcURI.toURL().openStream())){

				EventHandler handler = new EventHandler();
				reader = factory.createXMLEventReader(is,"UTF-8");				
				parser = new OneProceParser(reader);				
				// Model events are fed to the handler until the parser has no more or yields null;
				// the handler then builds the Graph.
				while (parser.hasNext()) {
					Object event = parser.next();
					if (event == null) {
						break;
					}
					handler.handleEvent(event);
				}
				Graph gr = handler.createGraph();
				// Created before any phase writes __evaluation.xsl or __finalProc.proc into it.
				outputFolder.mkdirs();					
				XMLOutputFactory outputFactory = XMLOutputFactory.newInstance();
				
				final File oneProc = new File(oneProcURI);
					
				URIResolver uriResolver = new URIResolver(){

					@SuppressWarnings("unused")
					@Override
					public Source resolve(String href, String base) throws TransformerException {
						try {

							// For .md hrefs requested from the graph or the model itself, the
							// model's directory relative to build/tmp is computed with "/wrk1"
							// removed, and the file is looked up under build/tmp/wrk2. With home
							// "/h" and model "/h/build/tmp/wrk1/p/m.oneProc.proc", b becomes "/p",
							// so x.md is read from the wrk2 copy of directory p.
							if (href.endsWith(".md")){
								URI uri = null;
								InputStream inputStream = null;						
								if (base.endsWith("/graph") || base.endsWith(".oneProc.proc")){
									String b = formatURI(oneProc.toURI().normalize().getPath());
									String u = formatURI(getTorrimexRuntimeGeneration());
									if (!u.startsWith("/")){
										u = "/" + u;
									}
									
									URI runtimeURI = new URI("file:" + formatURI(u)).normalize();
									try {
																
										b=b.replace(formatURI(runtimeURI.getPath()),"");
										b=b.replace("/wrk1","");
										if (b.contains("/")){
											b = b.substring(0, b.lastIndexOf("/"));
										} 
										uri = new URI(runtimeURI.toString() + "/wrk2/" + formatURI(b)+ "/" + formatURI(href));//$NON-NLS-1$ //$NON-NLS-2$
										uri = uri.normalize();
										inputStream = new BufferedInputStream(uri.toURL().openStream());
									}catch (FileNotFoundException ex){
										b = formatURI(oneProc.toURI().normalize().getPath());
																				
										b=b.replace(formatURI(runtimeURI.getPath()),"");
										b=b.replace("/wrk1/", "/wrk2/");
										if (b.contains("/")){
											b = b.substring(0, b.lastIndexOf("/"));
										}
										uri = new URI("file:" + b+ "/" + formatURI(href));//$NON-NLS-1$ //$NON-NLS-2$
										uri = uri.normalize();
										inputStream = new BufferedInputStream(uri.toURL().openStream());
									}
								} else {
									// .md hrefs from any other base resolve against the directory
									// of the base.
									uri = new URI(formatURI(base.substring(0, base.lastIndexOf("/")))+ "/" + formatURI(href)); //$NON-NLS-1$ //$NON-NLS-2$
									uri = uri.normalize();
									inputStream = new BufferedInputStream(uri.toURL().openStream());

								}
								SAXSource src = new SAXSource(new InputSource(inputStream));
								src.setSystemId(uri.toString());
								return src;
							} else if (href.equals("udf.xsl")){
								String s = getTorrimexRuntimeHome() + "/build/tmp/wrk1/__udf__/udf.xsl";
								URI uri = new URI("file:" + formatURI(s));
								uri = uri.normalize();
								// The existence check uses a slash-prefixed URI so File receives
								// an absolute path, while the stream is opened from uri.
								URI runtimeFileUri = new URI("file:" + (s.startsWith("/") ? "" : "/" ) +  formatURI(s));
								runtimeFileUri = runtimeFileUri.normalize();
								File file = new File(runtimeFileUri);
								if (file.exists()){
									SAXSource src = new SAXSource(new InputSource(new BufferedInputStream(uri.toURL().openStream())));
									src.setSystemId(uri.toString());
									return src;									
								} else {
									s = getTorrimexRuntimeHome() + "/build/xsl/udf.xsl";
									uri = new URI("file:" + formatURI(s));
									uri = uri.normalize();
									SAXSource src = new SAXSource(new InputSource(new BufferedInputStream(uri.toURL().openStream())));
									src.setSystemId(uri.toString());
									return src;									
								}
							} else if (href.replace("\\", "/").equals(oneProc.toURI().toString())) {
								SAXSource src = new SAXSource(new InputSource(new BufferedInputStream(new FileInputStream(oneProc))));
								src.setSystemId(oneProc.toURI().normalize().toString());
								return src;
							} else {
								// Every other href is read from build/xsl under the runtime home.
								String s = getTorrimexRuntimeHome() + "/build";
									s = s + "/xsl/" + href;
								if (!s.startsWith("/")){
									s = "/" + s;
								}
								URI uri = new URI("file:" + formatURI(s));
								uri = uri.normalize();
								SAXSource src = new SAXSource(new InputSource(new BufferedInputStream(uri.toURL().openStream())));
								src.setSystemId(uri.toString());
								return src;
							}
						} catch (Exception ex) {
							logger.error("Failed to resolve {}:{}", href, base, ex);
							return null;
						}						
					}
					private String getTorrimexRuntimeGeneration() {
						return getTorrimexRuntimeHome() + "/build/tmp";
					}


				};
				transformerFactory.setURIResolver(uriResolver);
				
				// The graph is serialised once here; the parse phase reads this stream to its end.
				ByteArrayInputStream graphStream = getAsXMLStream(gr, outputFactory);
				boolean substitution = this.generateEvaluationGraphXSL(gr, outputFactory, transformerFactory, outputFolder, oneProc, graphStream);
				// Set before the delivery phase so code running during that transform can reach
				// the graph; it is reset to null in the finally block.
				Graph.setCurrentGraph(gr);
				// A graph changed by substitutions has to be serialised again; otherwise resetting
				// the byte stream rewinds it to the start for reuse.
				if (substitution){
					graphStream = getAsXMLStream(gr, outputFactory);
				} else {
					graphStream.reset();
				}
				GenerationHelper generatedCode = createDeliveryGraph(transformerFactory, outputFolder, oneProc, graphStream);
		
				// Last step: writes __finalProc.proc and returns the generator's result as this
				// method's result.
				procContent = generateProcCP(
						gr,
						outputFactory, 
						outputFolder, 
						generatedCode,
						defaultScriptingEngine);

			}
			
		} finally {
			// Cleanup runs on both success and failure so the static state is empty for the next
			// compilation.
			if (reader != null){
				reader.close();
			}
			StackedVariableManager.INSTANCE.clear();
			Graph.setCurrentGraph(null);
			Functions.clear();
			Xpath.clear();
			
		}
		return procContent;
	}



	/**
	 * Serialises the graph depth-first from its root into nested node elements carrying the
	 * attributes the generated stylesheets test.
	 */
	private ByteArrayInputStream getAsXMLStream(Graph gr, XMLOutputFactory outputFactory) throws XMLStreamException {
		Node current = gr.getRoot();
		class Visitor {
			/**
			 * Records base ids already written, so a node reachable through several parents is
			 * written once, at its first visit.
			 */
			HashSet<String> writenIds = new HashSet<String>();			
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			XMLStreamWriter writer = null;
			void accept(Node node) throws XMLStreamException{
				// A new writer is created on each accept call and closed at its end.
				writer = outputFactory.createXMLStreamWriter(new BufferedOutputStream(bos), StandardCharsets.UTF_8.name());
				writer.writeStartDocument();;
				visit(node);
				writer.writeEndDocument();
				writer.close();	
				
			}
			
			void visit(Node node) throws XMLStreamException{
				// add returns false for an id already seen, so that node and its whole subtree are
				// skipped.
				if(writenIds.add(node.getBaseId())){
					writer.writeStartElement("node");				
					writer.writeAttribute("id", node.getBaseId());
					writer.writeAttribute("srcId", node.getSrcId());
					if (node.getGenerationOrder() != null){
						writer.writeAttribute("generationOrder", "" + node.getGenerationOrder());
					}
					
					if (node.getType() == Type.PROCESS){
						writer.writeAttribute("processMap", ""+node.isMapping());
					}
							
					// Set when the repetition query or condition contains "$" followed by a
					// metadata link name; the match is textual, so "$ab" also matches a link named
					// "a".
					boolean evalNeedsMdLink = false;
					if (node.getRepetitionQuery() != null && !node.getRepetitionQuery().trim().isEmpty()){
						writer.writeAttribute("repetitionQuery", node.getRepetitionQuery());
						writer.writeAttribute("repetitionQueryHash", node.getRepetitionQueryHash());
						for (MdLink m : node.getContext().mdLink){
							if (node.getRepetitionQuery().contains("$" + m.name)){
								evalNeedsMdLink = true;
								break;
							}
						}
					}
					
					if (node.getRepetitionQueryVar() != null && !node.getRepetitionQueryVar().trim().isEmpty()){
						writer.writeAttribute("repetitionVar", node.getRepetitionQueryVar());
					}				
					if (node.getCondition() != null && !node.getCondition().trim().isEmpty()){
						writer.writeAttribute("condition", node.getCondition());
						if (!evalNeedsMdLink){
							for (MdLink m : node.getContext().mdLink){
								if (node.getCondition().contains("$" + m.name)){
									evalNeedsMdLink = true;
									break;
								}
							}
						}
					}
					if (evalNeedsMdLink){
						writer.writeAttribute("evalNeedsMdLink", "true");
					}
					writer.writeAttribute("type", node.getType().name());				
					// Every node except links is flagged withContext, and only those nodes are
					// checked for dynamic or semaphore names.
					if (node.getType() != Type.LINK){
						writer.writeAttribute("withContext", "true");
						if (!node.getContext().isEmpty()){
							writer.writeAttribute("contextHasContent", "true");
						}
						if (node.getModelInfo().needParse4DynamicName()){
							writer.writeAttribute("dynamicName", "true");
						}
						if (node.getModelInfo().needParse4SemaphoreName()){
							writer.writeAttribute("semaphoreName", "true");
						}
					}
					if (node.getType() == Type.ACTION){
						if (((Action)node).needParse()){
							writer.writeAttribute("hasCode", "true");
						}
						if (((Action)node).needParseModuleName()){
							writer.writeAttribute("moduleNameNeedParse", "true");
						} else if (((Action)node).getModuleName() != null && !((Action)node).getModuleName().trim().isEmpty()){
							writer.writeAttribute("moduleName", ((Action)node).getModuleName().trim());
						}
					} else if (node.getType() == Type.LINK){
						if (node.getModelInfo().needParse()){
							writer.writeAttribute("executionCondition", "true");
						}
					}
					// Parameters are written only for non-link nodes; links get isLink instead.
					if (node.getType() != Type.LINK){
						for (Parameter p : node.getContext().parameter){
							writer.writeStartElement("parameter");
							writer.writeAttribute("srcId", p.md5Id);
							writer.writeAttribute("name", p.name);
							if (p.needParse()){
								writer.writeAttribute("needParse", "true");
							}
							writer.writeAttribute("value", p.value);

							writer.writeEndElement();
						}
					} else {
						writer.writeAttribute("isLink", "true");
					}
					for (MdLink l : node.getContext().mdLink){
						writer.writeStartElement("mdLink");		
						writer.writeAttribute("name", l.name);
						// Only the last '#' stays literal, earlier ones become %23 and spaces
						// become %20: "a#b#c d" splits into a, b, "c d" and gives "a%23b#c%20d".
						// Trailing empty parts are dropped by split, so "a#" keeps its form apart
						// from space encoding.
						String [] p = l.target.split("#");
						if (p.length >= 2){
							StringBuilder b = new StringBuilder();
							for (int i = 0; i < p.length; i++){
								if (i == p.length -1){
									b.append("#");
								} else if (i > 0) {
									b.append("%23");
								}
								b.append(p[i]);
							}
							writer.writeAttribute("expression", b.toString().replace(" ", "%20"));
						} else {
							writer.writeAttribute("expression", l.target.replace(" ", "%20"));
						}
						writer.writeEndElement();
					}	
					
					// XPath variables carry their expression inline unless they need parsing, in
					// which case only needParse is written; other types get just name, id and
					// type.
					for (XslVariable v : node.getContext().getSortedVariables()){
						writer.writeStartElement("xslVariable");	
						writer.writeAttribute("name", v.name);
						writer.writeAttribute("srcId", v.md5Id);
						writer.writeAttribute("type", v.varType);
						if (v.varType.equals("xpath")){
							if (!v.needParse()){
								writer.writeAttribute("expression", v.code);
							} else {
								writer.writeAttribute("needParse", "true");
							}
						} 
						writer.writeEndElement();
					}		

					//visit children
					for (Node n : node.getChildren()){
						visit(n);
					}				
					writer.writeEndElement();
				}
			}
		}
		Visitor v = new Visitor();
		v.accept(current);		
		return new ByteArrayInputStream(v.bos.toByteArray());
	}

	/**
	 * While attribute mode is on, rewrites CR, LF and tab as numeric character references and
	 * "&quot;" as "&#34;"; all other bytes, and every byte outside attribute mode, pass through
	 * unchanged. The caller toggles the mode with setAttribute.
	 */
	public class EscapingAttributeBufferedOutputStream extends BufferedOutputStream {

		public EscapingAttributeBufferedOutputStream(OutputStream out) {
			super(out);
		}

		boolean isAttribute = false;
		/**
		 * Holds the bytes read so far of a possible "&quot;" sequence while buffered is true.
		 */
		List<Integer> buffer = new ArrayList<Integer>();
		boolean buffered = false;

		@Override
		public synchronized void write(int b) throws IOException {
			if (!isAttribute){
				super.write(b);
			} else {
				String str = null;
				if (buffered){
					// Each byte is compared with the character of "&quot;" at position
					// buffer.size(); on a mismatch the held bytes are flushed unchanged and the
					// current byte is then handled normally. For "&amp;", '&' is held, 'a' differs
					// from 'q', so '&' and then 'a' are written.
					if (b != "&quot;".charAt(buffer.size())){
						buffered = false;
						for (Integer i : buffer){
							super.write(i);
						}
						buffer.clear();
					} else {
						buffer.add(b);	
						// The full "&quot;" has matched, so it is replaced by "&#34;".
						if (b == ';'){
							buffered = false;
							buffer.clear();
							str = "&#34;";
						} else {
							return;
						}
					}
				}
				if (b == '\r'){
					str = "&#xD;";
				} else if (b == '\n'){
					str = "&#xA;";
				} else if (b == '\t'){
					str = "&#x9;";
				} else if (b == '&') {
					buffer.add(b);
					buffered = true;
					return;
				}
				if (str != null){
					// Every replacement is exactly five characters and goes back through write, so
					// its leading '&' is held and then flushed when the following '#' fails to
					// match.
					for (int i = 0; i < 5; i++){
						write(str.charAt(i));
					}
				} else {
					super.write(b);
				}
			}
		}

		public void setAttribute(boolean isAttribute) {
			this.isAttribute  = isAttribute;
		}

	}

	/**
	 * New proc CP generation method
	 * This is the last step of the compilation
	 * @param graph the graph
	 * @param outputFactory 
	 * @param outputFolder
	 * @param mapCode
	 * @param defaultScriptingEngine
	 * @throws Exception
	 */
	private String generateProcCP(Graph graph, XMLOutputFactory outputFactory, File outputFolder, GenerationHelper mapCode, String defaultScriptingEngine) throws Exception {
		// The escaping stream is also handed to the generator so it can switch attribute mode
		// while writing.
		try (EscapingAttributeBufferedOutputStream escapingStream = new EscapingAttributeBufferedOutputStream(new FileOutputStream(new File(outputFolder, "__finalProc.proc")))){ //$NON-NLS-1$
			XMLStreamWriter  procWriter = outputFactory.createXMLStreamWriter(escapingStream, StandardCharsets.UTF_8.name());			
			XSLProcGenerator gen = new XSLProcGenerator(procWriter, defaultScriptingEngine);
			String res = gen.generate(graph, graph.getDeliveryGraph(), mapCode, escapingStream);	
			procWriter.close();
			return res;
		}
	}

	/**
	 * format special character in an URI
	 * @param s
	 * @return
	 */
	public static String formatURI(String s){		
		// Percent-encodes a fixed set of characters and turns backslashes into slashes, then
		// parses the result. Each parse failure at a '%' replaces that '%' with "%25" and retries;
		// a failure at any other character returns the original string unchanged. For "50%",
		// parsing fails at index 2, giving "50%25".
		String u = s.replace(" ", "%20").replace("#", "%23").replace("\\", "/").replace("[", "%5B").replace("]", "%5D").replace("{", "%7B").replace("}", "%7D").replace("^", "%5E").replace("`", "%60");
		String backup = s;
		while (true){
			try {
				new URI(u);
				return u;
			} catch (URISyntaxException ex){
				int i = ex.getIndex();
				if (u.charAt(i) != '%'){
					return backup;
				}
				u = u.substring(0, i) + "%25" + u.substring(i+1); //$NON-NLS-1$
			}			
		}		
	}

	/**
	 * Unformat uri
	 * @param uriStr
	 * @return
	 */
	public static String unformatURI(String uriStr) {
		// Reverses the formatURI encodings and also decodes %26, but leaves %25 and slashes that
		// came from backslashes as they are.
		return uriStr.replace("%20", " ").replace("%23", "#").replace("%5B", "[").replace("%5D", "]").replace("%26", "&").replace("%7B","{").replace("%7D","}").replace("%5E","^").replace("%60","`");
	}

	private URI initOneProcURI(String procResourceURI) {
		// File.toURI makes a relative path absolute against the working directory before it
		// becomes a file URI.
		File f = new File(procResourceURI);		
		URI procResourceFile = f.toURI();		
		return procResourceFile;
	}

}
