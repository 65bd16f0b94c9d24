package com.drarara.xdi.designer.generation.xsl.gene.process.internal.configuration;

import com.drarara.xdi.designer.generation.xsl.TransformerFactoryImpl;
import com.drarara.xdi.designer.generation.xsl.gene.GenerationEvaluator;
import com.drarara.xdi.designer.generation.xsl.gene.GenerationMap;
import com.drarara.xdi.designer.generation.xsl.gene.process.internal.OneProcCompilation;
import com.drarara.xdi.designer.generation.xsl.gene.process.internal.configuration.MdXmlParser.Info;
import com.drarara.xdi.designer.generation.xsl.global.Functions;
import com.drarara.xdi.designer.generation.xsl.saxon.extension.impl.AttributeReader;
import com.drarara.xdi.designer.generation.xsl.saxon.extension.impl.Configuration4Generation;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;

import net.sf.saxon.Controller;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.om.NodeInfo;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.InputSource;

public class MdConfigurationCompilation {
// Writes CR, LF, tab and "&quot;" as numeric character references
private class EscapingBufferedOutputStream extends BufferedOutputStream{

	public EscapingBufferedOutputStream(OutputStream out) {
		super(out);
	}
	List<Integer> buffer = new ArrayList<Integer>();
	boolean buffered = false;
	/**
	 * Only "&quot;" becomes "&#34;": after '&' each byte is checked against "&quot;" at the
	 * buffered position. On a mismatch the held bytes are written as they were, and the current
	 * byte is then handled normally, so it can be '&' again or CR/LF/tab. UTF-8 multi-byte
	 * sequences never contain these ASCII byte values, so byte-wise matching cannot split a
	 * character.
	 */
	public synchronized void write(int b) throws IOException  {
		byte[] replacement = null;
		if (buffered){
			if (b != "&quot;".charAt(buffer.size())){
			    buffered = false;
			    for (Integer i : buffer){
			    	super.write(i);
			    }
			    buffer.clear();
			}else{
				buffer.add(b);
				if (b == ';'){
					buffered = false;
					buffer.clear();
					replacement = "&#34;".getBytes(StandardCharsets.UTF_8);
				}else{
					return;
				}
			}
		}
		// Character references survive XML attribute-value normalization, which would otherwise
		// turn a literal tab, CR or LF into a space when the ".tmp" file is parsed again.
		if (b == '\r'){
			replacement = "&#xD;".getBytes(StandardCharsets.UTF_8);
		}else if (b == '\n'){
			replacement = "&#xA;".getBytes(StandardCharsets.UTF_8);
		}else if (b == '\t'){
			replacement = "&#x9;".getBytes(StandardCharsets.UTF_8);
		}else if (b== '&'){
			buffer.add(b);
			buffered = true;
			return;
		}
		if (replacement != null){
			for (int i=0 ; i < replacement.length; i++){
				super.write(replacement[i]);
			}
			return;
		}
		super.write(b);
	}
}
class SaxonDelegateExpressionEvaluator implements AttributeReader.IDelegateExpressionEvaluator{
	SaxonDelegateExpressionEvaluator(){
		this.delegate = new GenerationEvaluator(aggregatedGenMap);
	}
	 XPathContext ctx = null;
	 GenerationEvaluator delegate;
	void setContext(XPathContext ctx){
		this.ctx = ctx;
	}
	@Override
	public CharSequence evaluateExpression(String storageKey,NodeInfo node, CharSequence expression){
		// A null storageKey disables caching; otherwise the first result is stored in
		// aggregatedGenMap and reused for the same key.
		String res = (storageKey == null ? null : (String)aggregatedGenMap.getCode(storageKey));
		if (res != null){
			return res;
		}
		try {
			res = delegate.evaluateX(ctx, node, expression.toString());
			if (storageKey != null){
				aggregatedGenMap.store(storageKey, res);
			}
			return res;
		}catch(Exception e){
			logger.error("Failed to evaluate {}", expression,e);
			return expression;
		}

	}

}
public class LoopDepenciesException  extends Exception{
	private static final long serialVersionUID = 4057731534533405918L;
	final File mdGeneratingFile;
	public LoopDepenciesException(File f){
		this.mdGeneratingFile = f;
	}
	public File getMdGeneratingFile(){
		return mdGeneratingFile;
	}

	@Override
	public String getMessage() {
		// Replacing backslashes keeps the length, so the index also fits the unreplaced path;
		// "C:\x\wrk1\a\b.md" yields "\a\b.md".
		int i = getMdGeneratingFile().getAbsolutePath().replace("\\", "/").indexOf("/wrk1/"); //$NON-NLS-1$ //$NON-NLS-2$
		String fName = getMdGeneratingFile().getAbsolutePath().substring(i+5);
		return Messages.MdConfigurationCompilation_0+fName;
	}
}
	private Logger logger = LogManager.getLogger(MdConfigurationCompilation.class);
	XMLInputFactory factory ;
	XMLOutputFactory outputFactory = XMLOutputFactory.newInstance();
	Transformer transfomer ;
	String outputFolderPath ;
	String confName ;
	Set<String> handlingSources = new HashSet<>();
	Set<String> handledSources = new HashSet<>();
	ExternalisationGenerator externalizer = null;
	File configurationFolder = null;
	File confFile = null;
	File externalizedFile = null;
	String externalizationSuffix;
	String externalizationPrefix;
	int externalizationNumber = -1;
	HashMap<String, Integer> externalizedAttributesIndexes = new HashMap<String, Integer>();
	private String torrimexRuntimeHome;
	private Map<String, java.net.URI> iconsPerLevel = null;
	GenerationMap aggregatedGenMap = null;
	XDGAggregator.PathResolver pathResolver = new XDGAggregator.PathResolver() {
		@Override
		public OutputStream getOutputStream(Path path) throws IOException {
			return new BufferedOutputStream(new FileOutputStream(path.toFile()));
		}
		@Override
		public InputStream getInputStream(Path path) throws IOException {
			return new BufferedInputStream(new FileInputStream(path.toFile()));
		}
	};
	XDGAggregator xdgAggregator = new XDGAggregator(pathResolver);

	public MdConfigurationCompilation(String torrimexRuntimeHome) {
		this.torrimexRuntimeHome = torrimexRuntimeHome;
		factory = XMLInputFactory.newInstance();
	    // The StAX reader gets neither DTDs nor external entities.
	    factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
	    factory.setProperty("javax.xml.stream.isSupportingExternalEntities", Boolean.FALSE); //$NON-NLS-1$
	}
	public void setIconsPerLevel(Map<String, URI> iconsPerLevel){
		this.iconsPerLevel=iconsPerLevel;
	}
	public Result compileMd(boolean externalize,String outputFolderPath, String sourceFilePath,String modelName, String confName,String externalizationPrefix,String externalizationSuffix, Properties configurationValues, boolean preseverExternalizationOffset) throws Exception {
		aggregatedGenMap = new GenerationMap();
		handlingSources.clear();
		handledSources.clear();
		this.externalizationPrefix = externalizationPrefix;
		this.externalizationSuffix = externalizationSuffix;
		this.outputFolderPath = outputFolderPath;
		this.confName = confName;
		// Keeping the offset lets several calls share one externalization numbering.
		if (!preseverExternalizationOffset){
			externalizationNumber = 0;
			externalizedAttributesIndexes.clear();
		}
		try {
			if (externalize){
				configurationFolder = new File(sourceFilePath.replace("\\", "/").replace("/wrk2", "/wrk1")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				confFile = null;
				externalizedFile = null;
				// Names ending in modelName + ".conf.xml" do not end in ".conf", so the two checks
				// never match the same file. A later match replaces an earlier one until both are
				// found.
				for (String name : configurationFolder.list()){
					if (name.endsWith(modelName + ".conf.xml")){ //$NON-NLS-1$
				  		confFile = new File(configurationFolder, name);
				  	}
					if (name.endsWith(modelName + ".conf")){ //$NON-NLS-1$
				  		externalizedFile = new File(configurationFolder, name);
				  	}
					if (externalizedFile != null && confFile != null){
						break;
					}
				}
				externalizer = new ExternalisationGenerator(aggregatedGenMap,getTorrimexRuntimeHome(),iconsPerLevel);
				try (InputStream is = new BufferedInputStream(new FileInputStream(confFile))){
					externalizer.prepareExternalization(is);
				}
			}
			transfomer = createTransformer(outputFolderPath);
			HashMap<File, Map<Info, String>> toCompile = new HashMap<>();
			// All files are pre-compiled before any is transformed, so externalizationNumber and
			// externalizedAttributesIndexes hold every file's entries when generateMdFile reads
			// them. HashMap gives no order for the compile loop.
			for (File mdResourceFile : getMdFilePaths(sourceFilePath)){
				toCompile.put(mdResourceFile,doPreCompile(mdResourceFile.getAbsolutePath().replace("\\", "/"),confName, configurationValues)); //$NON-NLS-1$ //$NON-NLS-2$
			}
			for (Entry<File, Map<Info, String>> mdResourceFile :toCompile.entrySet()){
				if (mdResourceFile.getValue().isEmpty()){
					continue;
				}
				doCompile2(mdResourceFile.getKey().getAbsolutePath().replace("\\", "/"),(externalize ? mdResourceFile.getValue():null));	 //$NON-NLS-1$ //$NON-NLS-2$
			}
			// The conf file is written only after every source has been compiled, since the
			// indexes are complete only then.
			if (externalize){
				if (confFile != null) {
					XMLStreamWriter writer = null;
					try {
						try {
							try (OutputStream os = new BufferedOutputStream(new FileOutputStream(new File(outputFolderPath+"/"+confFile.getName())))){ //$NON-NLS-1$
								writer = outputFactory.createXMLStreamWriter(os, StandardCharsets.UTF_8.name());
								externalizer.generateConf(writer, externalizedAttributesIndexes, externalizationPrefix, externalizationSuffix);
								writer.flush();
							}
						} finally {
							if (writer != null){
								writer.close();
							}
						}
					} catch (Exception ex){
						throw new Exception(Messages.MdConfigurationCompilation_1,ex);
					}
				}
			}
			Path p = xdgAggregator.createAggregatedFile(Path.of(outputFolderPath));
			return ()-> {  return p == null ? null:p.toString(); };
		} finally{
			externalizer = null;
			this.externalizationPrefix = null;
			this.externalizationSuffix = null;
			confFile = null;
			configurationFolder = null;
			this.confName = null;
			this.outputFolderPath = null;
			externalizedFile = null;
			transfomer = null;
			handlingSources.clear();
			handledSources.clear();
			Functions.clear();
			xdgAggregator = new XDGAggregator(pathResolver);
		}
	}
	public static interface Result{
		public String getXDGAggregatedFile();
	}
	private Map<Info, String> doPreCompile(String sourceFilePath,String confName, Properties configurationValues) throws Exception {
		File mdResourceFile = new File(sourceFilePath);
		if (!sourceFilePath.endsWith(".md")){ //$NON-NLS-1$
			return Collections.EMPTY_MAP  ;
		}
		File outputFile = new File(sourceFilePath.replace("\\", "/").replace("/wrk1/", "/wrk2/")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// An existing output file means this source was already generated; an empty map makes
		// compileMd skip it.
		if (outputFile.exists()){
			return Collections.EMPTY_MAP;
		}
		XMLEventReader mdXmlReader = null;
		XMLStreamWriter mdXmlWriter = null;
		File f = new File(mdResourceFile.getAbsolutePath().replace("\\", "/").replace("/wrk1/", "/wrk2/")+".tmp") ; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		if (!f.getParentFile().exists()){
			f.getParentFile().mkdirs();
		}
		Map<Info, String> m = null;
		try {
			try (InputStream is = new BufferedInputStream(new FileInputStream(mdResourceFile));OutputStream os = new EscapingBufferedOutputStream(new FileOutputStream(f)) ){
				mdXmlReader = factory.createXMLEventReader(is, StandardCharsets.UTF_8.name());
				mdXmlWriter = outputFactory.createXMLStreamWriter(os, StandardCharsets.UTF_8.name());
				MdXmlParser parser = null;
				if (externalizer == null){
					parser=new MdXmlParser(mdXmlReader, mdXmlWriter,confName,configurationValues);

				}else{
					parser=new MdXmlParser(mdXmlReader, mdXmlWriter,confName,configurationValues, externalizer.getInheritedAttributes(), externalizer.getExternalizedAttributesId(),externalizedAttributesIndexes,externalizationPrefix,externalizationSuffix, externalizationNumber);
				}
				m = parser.parse();
				HashMap<String, Integer> res =parser.getResult();
				if (res != null){
					// Numbering continues across files: if 3 attributes were externalized so far
					// and this file adds 2, the next file starts at 5.
					this.externalizationNumber+=res.size();
					this.externalizedAttributesIndexes.putAll(res);
				}
				mdXmlWriter.flush();
			}
		} catch (Exception ex){
			throw new Exception(Messages.MdConfigurationCompilation_2+mdResourceFile.getAbsolutePath(),ex);
		} finally {
			if (mdXmlWriter != null) {
				mdXmlWriter.close();
			}
			if (mdXmlReader != null) {
				mdXmlReader.close();
			}
		}
		// Nothing to evaluate, so the escaped ".tmp" becomes the final output directly and no
		// transform is run for this file.
		if (m.isEmpty()){
			String newName = mdResourceFile.getAbsolutePath().replace("\\", "/").replace("/wrk1/", "/wrk2/");
			if (!f.renameTo(new File(newName))){
				logger.warn("Failed to move {} to {}",f, newName);
			}
			return Collections.EMPTY_MAP  ;
		}
		return m;
	}
	private void doCompile2(String sourceFilePath, Map<Info, String> externalizedMap) throws Exception  {
		File mdResourceFile = new File(sourceFilePath);
		if (!sourceFilePath.endsWith(".md")){ //$NON-NLS-1$
			return ;
		}
		if (handledSources.contains(mdResourceFile.getAbsolutePath())){
			return;
		}
		// A path already in handlingSources while being entered again means a dependency cycle.
		if (!handlingSources.add(mdResourceFile.getAbsolutePath())){
			throw new LoopDepenciesException(mdResourceFile);
		}
		generateMdFile(mdResourceFile, externalizer==null ? null: externalizedMap,transfomer);
		handlingSources.remove(sourceFilePath);
		handledSources.add(mdResourceFile.getAbsolutePath());
	}
	private Transformer createTransformer(String outputFolderPath) throws Exception{
		SaxonDelegateExpressionEvaluator delegateExpressionEvaluator = new SaxonDelegateExpressionEvaluator();
		TransformerFactory trFactory = TransformerFactory.newInstance(TransformerFactoryImpl.class.getName(), null);
		// An empty string allows no protocol for external DTDs or stylesheets.
		trFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, ""); //$NON-NLS-1$
		trFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, ""); //$NON-NLS-1$
		Configuration4Generation cfg = new Configuration4Generation();
		cfg.setRecoveryPolicy(0);
		// Prefix and suffix go into the pattern unquoted, so regex metacharacters in them keep
		// their regex meaning. With prefix "ext_" and suffix "_" the pattern is ".*ext_[0-9]+_.*".
		// They must be assigned before this call, as compileMd does.
		cfg.setExternalizedExpressionsRegex(".*"+this.externalizationPrefix+"[0-9]+" + this.externalizationSuffix + ".*"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		((AttributeReader)cfg.getValueResolver()).setEvaluator(delegateExpressionEvaluator);
		cfg.setGenerationMap4ExternalizedAttributes(aggregatedGenMap.getAll());
		((TransformerFactoryImpl) trFactory).setConfiguration(cfg) ;



		URIResolver uriResolver = new URIResolver() {

			@Override
			public Source resolve(String href, String base) throws TransformerException {
				try {
					// Markdown sources resolve relative to the directory of the base URI;
					// normalize collapses "." and ".." segments.
					if (href.endsWith(".md") || href.endsWith(".md.tmp")) {
						URI uri = new URI(OneProcCompilation.formatURI(base.substring(0,base.lastIndexOf("/"))+"/"+href)); //$NON-NLS-1$ //$NON-NLS-2$
						uri = uri.normalize();
						SAXSource src = new SAXSource(new InputSource(new BufferedInputStream(uri.toURL().openStream())));
						src.setSystemId(uri.toString());
						return src;
					}
					URI uri = null;
					if (href.startsWith("file:")) { //$NON-NLS-1$
						uri = new URI(OneProcCompilation.formatURI(href));
					} else {
						// Other relative hrefs are looked up under the runtime home's "build/xsl"
						// folder, with a leading '/' forced so "file:" is followed by an absolute
						// path.
						String s = getTorrimexRuntimeHome() + "/build"; //$NON-NLS-1$
						s= s +"/xsl/" +  href; //$NON-NLS-1$
						if (!s.startsWith("/")){ //$NON-NLS-1$
							s = "/"+s; //$NON-NLS-1$
						}
						uri = new URI("file:" +OneProcCompilation.formatURI(s)); //$NON-NLS-1$
					}
					uri = uri.normalize();
					File f = new File(uri);
					// Returning null leaves resolution to the processor's default behaviour.
					if (!f.exists() || !f.isFile()){
						return null;
					}
					SAXSource src = new SAXSource(new InputSource(new BufferedInputStream(uri.toURL().openStream())));
					src.setSystemId(uri.toString());
					return src;
				} catch (Exception ex) {
					logger.error("Failed to resolve {}:{}",href,base, ex); //$NON-NLS-1$
					return null;
				}
			}
		};

		trFactory .setURIResolver(uriResolver);
		SAXSource xslSource = createXSL();
		// This system id is the base for relative stylesheet hrefs; the resolver drops the last
		// segment, so base "file:/out/foo1" with href "a/b.md" gives "file:/out/a/b.md".
		xslSource.setSystemId("file:"+outputFolderPath+"/foo1"); //$NON-NLS-1$ //$NON-NLS-2$
		Transformer tr = trFactory.newTransformer(xslSource);
		// The evaluator needs a context from this transformer, so it only becomes usable after the
		// transformer exists.
		delegateExpressionEvaluator.setContext(new XPathContextMajor((Controller)tr));

		return tr;
	}
	private Map<String, String> generateMdFile(File mdResourceFile, Map<Info, String> m, Transformer tr) throws Exception {
		File f = new File(mdResourceFile.getAbsolutePath().replace("\\", "/").replace("/wrk1/", "/wrk2/")+".tmp") ; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		GenerationEvaluator evaluator = new GenerationEvaluator(aggregatedGenMap);

		File ff = new File(mdResourceFile.getAbsolutePath().replace("\\", "/").replace("/wrk1/", "/wrk2/")) ; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		if (!ff.getParentFile().exists()){
			ff.getParentFile().mkdirs();
		}

		if (tr == null){
			return aggregatedGenMap.getAll();
		}
		try (InputStream is = new BufferedInputStream(new FileInputStream(f));OutputStream os = new BufferedOutputStream(new FileOutputStream(ff.getAbsolutePath()+".out"))){ //$NON-NLS-1$
			SAXSource src = new SAXSource(new InputSource(is));
			src.setSystemId(f.toURI().toString());
			StreamResult outputTarget = new StreamResult(os);
			if (m != null) {
				for (Entry<Info, String> entry : m.entrySet()) {
					// Externalized attributes are indexed by "nodeId.attributeName" without the
					// entity type. A match registers the value a second time under an "ext." key:
					// node "n1", type "T", attribute "label" gives "ext.n1.T.label" besides
					// "n1.T.label".
					if (externalizedAttributesIndexes.keySet().contains(entry.getKey().getNodeId()+"."+entry.getKey().getAttributeName())){ //$NON-NLS-1$
						evaluator.addEvaluationExpression(entry.getKey().getNodeId(),entry.getKey().getNodePath(),"ext."+entry.getKey().getNodeId()+"."+entry.getKey().getXMLEntityType()+"."+entry.getKey().getAttributeName(), entry.getValue()); //$NON-NLS-1$ //$NON-NLS-2$
					}
					evaluator.addEvaluationExpression(entry.getKey().getNodeId(),entry.getKey().getNodePath(),  entry.getKey().getNodeId()+"."+entry.getKey().getXMLEntityType()+"."+entry.getKey().getAttributeName(), entry.getValue()); //$NON-NLS-1$//$NON-NLS-2$
				}
			}
			tr.setParameter("generationEvaluator", evaluator); //$NON-NLS-1$
			tr.transform(src, outputTarget);
		}catch (Exception ex){
			throw new  Exception(Messages.MdConfigurationCompilation_3+f, ex);
		}
		// The transform writes to a ".out" sibling and only this move puts the final file in
		// place, so a failed transform leaves no output file and doPreCompile will not skip this
		// source next run.
		Files.move(new File(ff.getAbsolutePath()+".out").toPath(), ff.toPath(), StandardCopyOption.REPLACE_EXISTING); //$NON-NLS-1$
		// Only ".xdg.md" outputs take part in the aggregated file.
		if (ff.toPath().toString().endsWith(".xdg.md")){
			xdgAggregator.addXDGPath(ff.toPath());
		}
		return aggregatedGenMap.getAll();
	}

	private SAXSource createXSL() throws IOException {
		ByteArrayOutputStream evalOs = new ByteArrayOutputStream();
		// The stylesheet is a resource beside this class, read fully into memory; the caller sets
		// its system id.
		try(InputStream is = new BufferedInputStream(this.getClass().getResourceAsStream("evalgraph.xsl"))){
			byte[] buf = new byte[2048];
			int sz = -1;
			while ((sz=is.read(buf))!= -1){
				evalOs.write(buf,0,sz);
			}
			evalOs.flush();
			evalOs.close();
		}
		return  new SAXSource(new InputSource(new BufferedInputStream(new ByteArrayInputStream(evalOs.toByteArray()))));
	}

	/**
	 * Recurses through subfolders and collects every ".md" file.
	 */
	private List<File> getMdFilePaths(String folderPath) {
		File f = new File(folderPath);
		List<File> res = new ArrayList<>();
		for (File c : f.listFiles()){
			if (c.isDirectory()){
				res.addAll(getMdFilePaths(c.getAbsolutePath()));
			}else if (c.getName().endsWith(".md")){ //$NON-NLS-1$
				res.add(c);
			}
		}
 		return res;
	}

	private String getTorrimexRuntimeHome() {
		return torrimexRuntimeHome;
	}

}
