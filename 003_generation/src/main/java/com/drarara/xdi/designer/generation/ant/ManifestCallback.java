/*
 * Ant task that writes the package manifest, manifest.xml, for a generation run and can copy every
 * model source it lists into the package. It reads process paths from modelsURI, resolves each one
 * to a cached source id and a display name, and asks the dependencies graph for the models they
 * require. For each process it records the sorted required models and modules. Each required model
 * file is then hashed with MD5 and, when includeSources is set, copied under ___internal___/__src
 * in work2.dir. Package id, user and date come from metadata.xml, and the finished manifest is
 * marshalled with JAXB into ___internal___.
 */
package com.drarara.xdi.designer.generation.ant;

import com.zenriza.engine.core.module.IModuleService;
import com.zenriza.engine.core.module.IModuleService.IBaseModuleInfo;
import com.zenriza.engine.core.module.IModuleService.IModule;
import com.drarara.xdi.designer.core.services.ICacheService;
import com.drarara.xdi.designer.core.services.ICacheService.IDependenciesGraphAnalyzer;
import com.drarara.xdi.designer.core.services.IDesignerVersionProvider;
import com.drarara.xdi.designer.core.services.IModuleRequirmentService;
import com.drarara.xdi.designer.core.services.cache.CacheHelper;
import com.drarara.xdi.designer.core.utils.E4InjectorHelper;
import com.drarara.xdi.designer.generation.ant.PackageManifest.MainProcess;
import com.drarara.xdi.designer.generation.ant.PackageManifest.ModuleRequirment;
import com.drarara.xdi.designer.generation.ant.PackageManifest.SourceEntry;
import com.drarara.xdi.designer.generation.ant.PackageManifest.Type;
import com.drarara.xdi.designer.generation.xsl.gene.process.internal.OneProcCompilation;
import com.drarara.xdi.designer.generation.xsl.global.Functions;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;
import java.util.stream.IntStream;

import javax.inject.Inject;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.emf.common.util.URI;
import org.eclipse.osgi.service.environment.EnvironmentInfo;
import org.osgi.framework.wiring.BundleWiring;

public class ManifestCallback extends Task {

  /**
   * Project property naming the work folder; metadata.xml, manifest.xml and the doc and __src
   * folders are all resolved against it, so it must be set before execute runs.
   */
  private static final String WORK2_PROP = "work2.dir";

  private static final String INTERNAL_FOLDER = "___internal___";

  /**
   * Semicolon-separated entries, each of which must contain a '|'; the part after the first '|' is
   * taken as a platform resource path, so "a|/proj/flows/Main.proc" yields
   * "/proj/flows/Main.proc".
   */
  private String modelsURI;
  
  /**
   * Holds the package id, user and generation date read from the first element of metadata.xml.
   */
  private class MetadataInfo {
    String user;
    String packageId;
    Date date;

    /**
     * Parses date as an XML Schema dateTime; a null or unparsable value falls back to the current
     * time instead of failing the build.
     */
    public MetadataInfo(String packageId,String date,String userName) {
      this.packageId = packageId; 
      this.user = userName;
      try {
        XMLGregorianCalendar gc  = DatatypeFactory.newInstance().newXMLGregorianCalendar(date);
        this.date = gc.toGregorianCalendar().getTime();
      }
      catch(Exception ex) {
        this.date = new Date();
      }
    }
    
    
  }

  /**
   * When false, sources are still hashed for the manifest but are not copied.
   */
  private boolean includeSources = false;

  /**
   * Read only when the required models include the UUID_REGISTRY_UDF entry; its udfModelId.* keys
   * name the UDF models.
   */
  private String inputPropertiesFilePath;
  
  @Inject
  private ICacheService cacheService;

  @Inject
  private EnvironmentInfo environmentInfo;

  @Inject
  private IDesignerVersionProvider designerVersionProvider;

  @Inject
  private IDependenciesGraphAnalyzer depenciesGraph;
  
  @Inject
  private IModuleRequirmentService moduleRequirementService;
  
  @Inject
  private IModuleService moduleService;

  

  public void setInputPropertiesFile(final String inputPropertiesFile) {
    this.inputPropertiesFilePath = inputPropertiesFile;
  }
  

  public void setModelsURI(final String modelsURI) {
    this.modelsURI = modelsURI;
  }

  public void setIncludeSources(final boolean include) {
    this.includeSources = include;
  }

  public ManifestCallback() {
    E4InjectorHelper.inject(this);
  }

  @Override
  public void execute() throws BuildException {

    final List<String> processPaths = new ArrayList<>();

    // processIds maps each source id to its display name; processChecksumIds maps the same id to
    // the checksum.<name> project property, which is null if that property is unset.
    final HashMap<String, String> processIds = new HashMap<>();
    final HashMap<String, String> processChecksumIds = new HashMap<>();

    log(Messages.ManifestCallback_0);
    
    // Every path goes into processPaths, but only paths that have a cached source id become main
    // processes.
    for (final String modelEntry : modelsURI.split(";")) {
      final String[] segs = modelEntry.split("\\|");
      processPaths.add(segs[1]);

      final URI mdURI = URI.createPlatformResourceURI(segs[1], true);
      String id = cacheService.getSourceId(mdURI);
      if (id != null) {
        // A trailing -proc is dropped, so abc-proc becomes abc, which is the id used for every
        // lookup below.
        if (id.endsWith("-proc")) {
          id = id.substring(0, id.lastIndexOf(("-proc")));
        }
        final URI mdResourceUri = cacheService.findResourceURIByFileId(id);
        String name = null;
        // The name comes from the URI fragment when one is present and resolves; otherwise it is
        // the decoded last segment without its extension, so .../My%20Flow.proc gives My Flow.
        if (mdResourceUri.fragment() != null) {
          name = CacheHelper.extractEltName(mdResourceUri.fragment());
        }
        if (name == null) {
          name = URI.decode(mdResourceUri.trimFileExtension().lastSegment());
        }

        processIds.put(id, name);
        processChecksumIds.put(id, getProject().getProperty("checksum." + name));

      }

    }

    final PackageManifest manifest = new PackageManifest();
    manifest.setContainsSources(includeSources);
    manifest.setGenerationDate(new Date());
    manifest.setConfigurationName(getProject().getProperty("conf"));
    

    final MetadataInfo mdInfo = readMetadata();
    manifest.setPackageId(mdInfo.packageId);
    manifest.setUser(mdInfo.user);
    manifest.setType(Type.Package);
    // Replaces the generation date set above with the metadata date, which itself falls back to
    // the current time.
    manifest.setGenerationDate(mdInfo.date);

    manifest.getSystemInfo().setArch(environmentInfo.getOSArch());
    manifest.getSystemInfo().setOs(environmentInfo.getOS());
    manifest.getSystemInfo().setWs(environmentInfo.getWS());
    manifest.getSystemInfo().setDesignerReleaseVersion(designerVersionProvider.getReleaseBuildVersion());
    
    // Union of the models required by all main processes, keyed by model id; this map drives the
    // hashing and copying of sources below.
    final Map<String, URI> requirements = depenciesGraph.getRequiredModelsURI(processIds.keySet());
    
    final Set<String> udfModelIds = new HashSet<String>();

    // The UUID_REGISTRY_UDF entry is removed and replaced by the models named in the input
    // properties file. For the key udfModelId.m42 the id is m42, the text after the first dot. Any
    // failure to read the file stops the build.
    if (requirements.remove("UUID_REGISTRY_UDF") != null) {
        final Properties props = new Properties();
        try (final InputStream fis = new BufferedInputStream(new FileInputStream(new File(this.inputPropertiesFilePath)))) {
            // load a properties file
            props.load(fis);
            for (final Enumeration<Object> keys = props.keys(); keys.hasMoreElements();) {
                final String key = (String) keys.nextElement();
                if (key.startsWith("udfModelId.")) {
                  final String modelID = key.substring(key.indexOf(".") + 1);
                  requirements.put(modelID, cacheService.findResourceURIByFileId(modelID));
                  udfModelIds.add(modelID);
                }
            }            
        }
        catch(final Exception ex) {
            throw new BuildException(String.format(Messages.ManifestCallback_2,this.inputPropertiesFilePath), ex);
        }
    }
    


    // Each main process is added to requirements as well, so its own source is hashed and packaged
    // along with its dependencies.
    for (final Entry<String, String> entry : processIds.entrySet()) {
      requirements.put(entry.getKey(), cacheService.findResourceURIByFileId(entry.getKey()));

      final MainProcess main = new MainProcess();
      main.setProcessId(entry.getKey());
      main.setName(entry.getValue());
      main.setDeliveryChecksum(processChecksumIds.get(entry.getKey()));
      final Map<String, URI> requiredMap = depenciesGraph.getRequiredModelsURI(Collections.singleton(entry.getKey()));

      // Runs the module requirement refresh for this process's models and waits for it to finish
      // before module names are read below. Failures are only logged as warnings, so the manifest
      // is still produced.
      try {
        final Job j = moduleRequirementService.createRefresh(requiredMap.values());
        j.schedule();
        j.join();
      }
      catch(final InterruptedException e) {
        // Restores the interrupt flag that join cleared when it threw.
        Thread.currentThread().interrupt();
        getProject().log(this, "unexpected interruption", e, Project.MSG_WARN);
      }
      catch(final Exception e) {
        getProject().log(this, "unexpected", e, Project.MSG_WARN);
      }

      // UDF models are listed as required by every main process, not only by those that reference
      // the registry.
      final Set<String> required = new HashSet<>(requiredMap.keySet());
      required.addAll(udfModelIds); 
      
      main.getRequiredModels().addAll(required);
      Collections.sort(main.getRequiredModels());
      manifest.getDeliveriesProcesses().add(main);
      
      
      // Keyed by module name, so a module appears once per process even when several models belong
      // to it.
      final HashMap<String, ModuleRequirment> requiredModules = new HashMap<String,ModuleRequirment>();
      for(final URI uri : requiredMap.values()) {
        // Only .md models take part; null URIs, other extensions and URIs whose third segment is
        // indy.build are skipped.
        if(uri == null || !"md".equals(uri.fileExtension()) || uri.segment(2).equals("indy.build")) {
          continue;
        }
        final String moduleName = moduleRequirementService.getSpecifiedModuleName(uri);
        String moduleBaseId = null;
        ModuleRequirment requirment = null;
        if(moduleName != null) {
          requirment = requiredModules.get(moduleName);
          if(requirment == null) {
            // The base id stays null when the module service does not know the module or the
            // module has no base module info.
            final IModule module = moduleService.getModule(moduleName);
            if(module != null) {
              final IBaseModuleInfo baseModule = module.getDescriptor().getBaseModuleInfo();
              if(baseModule != null) {
                moduleBaseId = baseModule.getId();
              }
            }
            requirment = new ModuleRequirment(moduleBaseId,moduleName);
            requiredModules.put(moduleName, requirment);
          }      
        }
      }
      
      // Sorting by module name gives the manifest a stable order.
      requiredModules.values().stream().sorted(Comparator.comparing(ModuleRequirment::getModuleName)).forEach(r -> main.getRequiredModules().add(r));
      
    
    }

    // Documentation is flagged only by the existence of the doc folder; its contents are not
    // checked.
    final File docFolder = Paths.get(getProject().getProperty(WORK2_PROP), INTERNAL_FOLDER, "doc").toFile();
    manifest.setContainsDocumentation(docFolder.exists());

    final File targetSrcFolder = Paths.get(getProject().getProperty(WORK2_PROP), INTERNAL_FOLDER, "__src").toFile();

    // One digest is shared by all copyFile calls, each of which resets it first.
    MessageDigest digest = null;

    try {
      digest = MessageDigest.getInstance("MD5");
    }
    catch(final Exception ex) {
      final String message = Messages.ManifestCallback_3;
      log(message, ex, Project.MSG_ERR);
      throw new BuildException(message, ex);
    }

    for (final Entry<String, URI> requirement : requirements.entrySet()) {

      final URI modelURI = requirement.getValue();

      // The physical location comes from the file index, not from modelURI. A missing or empty
      // result stops the build because there is nothing to hash.
      final String u = Functions.findURIByFileId(requirement.getKey());
      if (u == null || u.isEmpty()) {
        throw new BuildException(String.format(
            "Unable to find URI for %s:%s. There may be an issue within the index.", requirement.getKey(),
            requirement.getValue()));
      }

      java.net.URI srcURI = null;
      // A string starting with file: is parsed as a URI as it is; anything else is treated as a
      // local path and turned into a file URI.
      if (u.startsWith("file:")) {
        srcURI = java.net.URI.create(u);
      }
      else {
        srcURI = new File(u).toURI();
      }

      String srcRelativePath = null;;
      File targetFile = null;

      // Builds the package-relative path. For plugin URIs the first two segments are dropped and
      // the rest goes under __internalResources__, so platform:/plugin/bundle/x/y.md keeps x and
      // y.md. Other URIs keep every segment after the first. Each kept segment passes through
      // unformatURI.
      if (modelURI.isPlatformPlugin()) {
        final String[] srcSegments = IntStream.range(2, modelURI.segmentCount())
            .mapToObj(segmentIndex -> OneProcCompilation.unformatURI(modelURI.segment(segmentIndex)))
            .toArray(size -> new String[size]);
        srcRelativePath = Paths.get("__internalResources__", srcSegments).toString();
        final Path trgPath = Paths.get(targetSrcFolder.toString(), srcRelativePath);
        targetFile = trgPath.toFile();
      }
      else {
        final String[] trgSegments = IntStream.range(1, modelURI.segmentCount())
            .mapToObj(segmentIndex -> OneProcCompilation.unformatURI(modelURI.segment(segmentIndex)))
            .toArray(size -> new String[size]);
        srcRelativePath = Paths.get("", trgSegments).toString();
        final Path trgPath = Paths.get(targetSrcFolder.toString(), trgSegments);
        targetFile = trgPath.toFile();
      }

      final String checksum = copyFile(srcURI, targetFile, digest);

      // The path is relative to __src, and the checksum is recorded even when the file was not
      // copied.
      manifest.getSources().add(new SourceEntry(requirement.getKey(), checksum, srcRelativePath));

    }

    log(Messages.ManifestCallback_4);

    try {
      // Written to ___internal___/manifest.xml under work2.dir; any failure is logged and turned
      // into a BuildException.
      final File f = Paths.get(getProject().getProperty(WORK2_PROP), INTERNAL_FOLDER, "manifest.xml").toFile();
      serializeManifest(manifest, f);
      log(Messages.ManifestCallback_5 + f.getAbsolutePath());
    }
    catch(final Exception ex) {
      final String message = Messages.ManifestCallback_6;
      log(message, ex, Project.MSG_ERR);
      throw new BuildException(message, ex);
    }
  }



  /**
   * Switches the thread context class loader to the com.zenriza.runtime bundle's loader so that
   * JAXBContext.newInstance resolves through that bundle. The finally block restores the caller's
   * loader even when marshalling fails.
   */
  private void serializeManifest(final PackageManifest manifest, final File outputFile) throws BuildException {
    final ClassLoader ccl = Thread.currentThread().getContextClassLoader();
    try (final OutputStream fos = new BufferedOutputStream(new FileOutputStream(outputFile))) {      
      Thread.currentThread().setContextClassLoader(Platform.getBundle("com.zenriza.runtime").adapt(BundleWiring.class).getClassLoader()); 
      final JAXBContext ctx = JAXBContext.newInstance(PackageManifest.class);
      final Marshaller m = ctx.createMarshaller();
      m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
      m.marshal(manifest, fos);
    }
    catch(final Exception ex) {
      throw new BuildException("Failed to serialize manifest", ex);
    }finally {
      Thread.currentThread().setContextClassLoader(ccl);
    }
    
  }


  /**
   * Reads only the first start element of metadata.xml and takes its packageId, date and userName
   * attributes; any attribute that is absent stays null. DTD support and external entities are
   * turned off on the factory.
   */
  private MetadataInfo readMetadata() throws BuildException {

    final File file = Paths.get(getProject().getProperty(WORK2_PROP), "metadata.xml").toFile();

    XMLStreamReader reader = null;
    final XMLInputFactory inputFactory = XMLInputFactory.newInstance();
    inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
    inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
    
    try (final InputStream is = new BufferedInputStream(new FileInputStream(file))) {
      
      reader = inputFactory.createXMLStreamReader(is);
      String packageId=null;
      String date=null;
      String userName=null;
      while(reader.hasNext()) {
        final int type = reader.next();
        if(type == XMLStreamConstants.START_ELEMENT) {
          for(int i =0; i < reader.getAttributeCount();i++) {
            final String attName = reader.getAttributeLocalName(i);
            if(attName.equals("packageId")) {
              packageId = reader.getAttributeValue(i);
            }else if(attName.equals("date")){
              date = reader.getAttributeValue(i);
            }
            else if(attName.equals("userName")) {
              userName = reader.getAttributeValue(i);
            }
          }
          // Stops at the first element, so nested elements are never examined.
          break;
        }
      }
      return new MetadataInfo(packageId, date, userName);
    }
    catch(final Exception ex) {
      throw new BuildException(String.format("Failed to read %s", file), ex);
    }finally {
      // The stream reader is closed apart from the input stream, and a failure to close it is only
      // logged.
      if(reader != null) {
        try {
          reader.close();
        }
        catch(final XMLStreamException e) {
          getProject().log("Unexpected", e, Project.MSG_ERR);

        }
      }
    }
  }

  /**
   * Streams the source once, feeding every chunk to the digest. When includeSources is set, each
   * chunk also goes to targetFile, after its parent folders are created.
   */
  private String copyFile(final java.net.URI srcFileURI, final File targetFile, final MessageDigest digest)
      throws BuildException {
    digest.reset();

    BufferedOutputStream bos = null;
    try (final BufferedInputStream bis = new BufferedInputStream(srcFileURI.toURL().openStream())) {

      if (this.includeSources) {
        targetFile.getParentFile().mkdirs();
        bos = new BufferedOutputStream(new FileOutputStream(targetFile));
      }

      final byte[] buffer = new byte[2048];

      int sz = -1;

      while ((sz = bis.read(buffer)) != -1) {
        if (bos != null) {
          bos.write(buffer, 0, sz);
        }
        digest.update(buffer, 0, sz);
      }
    }
    catch(final Exception ex) {
      throw new BuildException(String.format(Messages.ManifestCallback_7,srcFileURI,targetFile,ex));
    }
    finally {
      if (bos != null) {
        try {
          bos.close();
        } catch (final IOException e) {
          getProject().log("Unexpected", e, Project.MSG_WARN);
        }
      }
    }

    // Builds lowercase hex with two digits per byte. Byte 0x0a plus 0x100 is 266, which is hex
    // 10a; dropping the first character leaves 0a, so leading zeros are kept.
    final StringBuilder result = new StringBuilder();
    final byte[] digestBytes = digest.digest();
    for (int i = 0; i < digestBytes.length; i++) {
      result.append(Integer.toString((digestBytes[i] & 0xff) + 0x100, 16).substring(1));
    }

    return result.toString();
  }
}
