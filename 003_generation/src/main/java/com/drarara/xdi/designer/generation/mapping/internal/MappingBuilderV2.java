/*
 * Builds two EMF resources from a mapping model: a metadata (md) tree describing the flow and its
 * steps, and a process (proc) listing its actions. It saves both and returns their URIs. The
 * constructor prepares a private resource set with URI handling, resource factories and packages,
 * and creates both roots empty. build() first generates stage datatype resources and builds an
 * intermediate step model. It converts that model into children of the md root, optionally adds a
 * harvested XDG reference, and saves the md. Finally it builds the process from a
 * template-to-md-node map and saves the proc. Output goes either to the workspace's built files or
 * to plugin URIs that are routed through TemporaryFolderOutputURIConverter.
 */
package com.drarara.xdi.designer.generation.mapping.internal;

import com.zenriza.gmf.proc.ActionProcess;
import com.zenriza.gmf.proc.AltId;
import com.zenriza.gmf.proc.DocumentRoot;
import com.zenriza.gmf.proc.ProcFactory;
import com.zenriza.gmf.proc.ProcPackage;
import com.zenriza.gmf.proc.util.custom.StbProcResourceFactoryImpl;
import com.zenriza.map.Map;
import com.zenriza.map.Template;
import com.drarara.xdi.designer.core.models.BuiltPlatformResourceURIHandler;
import com.drarara.xdi.designer.core.models.EMFResourceOptions;
import com.drarara.xdi.designer.core.models.IndyResourceUtil;
import com.drarara.xdi.designer.core.models.InternalResourceURIConverter;
import com.drarara.xdi.designer.core.services.ICacheService;
import com.drarara.xdi.designer.core.services.XDIModelURIResolver;
import com.drarara.xdi.designer.core.utils.E4InjectorHelper;
import com.drarara.xdi.designer.core.utils.URIUtils;
import com.drarara.xdi.designer.generation.mapping.StageMdGenerator;
import com.drarara.xdi.designer.generation.model.xdg.internal.MappingVisitor;
import com.torrimex.md.MdFactory;
import com.torrimex.md.MdNode;
import com.torrimex.md.MdPackage;
import com.torrimex.md.MdRootNode;
import com.torrimex.md.util.MdFactoryHelper;
import com.torrimex.md.util.StbMdResourceFactoryImpl;

import java.io.File;
import java.util.HashMap;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.URIHandler;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.xml.type.AnyType;
import org.eclipse.emf.ecore.xml.type.XMLTypeFactory;

public class MappingBuilderV2 {

    Map mapModel;
    boolean intoWorkspace;
    ResourceSet resourceSet;

    /**
     * Output resources and their single roots; created once during construction and filled and
     * saved by build().
     */
    Resource mdResource;
    Resource procResource;
    MdRootNode mainMd;
    ActionProcess mainProcess;
    /**
     * When true, outputs are written beside the computed files under names with a ".new" suffix,
     * and ids get a "2" suffix, so a second build can sit next to the first.
     */
    private boolean compareMode;
    private boolean extractXdgMd;


    /**
     * All setup runs here, so build() can follow directly. mapModel's tech must sit in a resource,
     * because its URI fragment is read while the md root is created.
     */
    public MappingBuilderV2(Map mapModel, boolean intoWorkspace, boolean compareMode, boolean extractXdgMd) {
        this.mapModel = mapModel;
        this.intoWorkspace = intoWorkspace;
        this.compareMode = compareMode;
        this.extractXdgMd = extractXdgMd;
        init();
    }

    private void init() {
        resourceSet = new ResourceSetImpl();

        // Platform resource URIs whose segment 2 (the first folder under the project, since
        // segment 0 is "resource") is "indy.build" go to the built-file handler if it accepts
        // them; every other URI uses the default handlers.
        resourceSet.setURIConverter(new InternalResourceURIConverter() {
            URIHandler builtFileHandler = new BuiltPlatformResourceURIHandler();

            @Override
            public URIHandler getURIHandler(URI uri) {
                if ( uri.isPlatformResource() &&
                        uri.segment(2).equals("indy.build") &&
                        builtFileHandler.canHandle(uri)) {
                    return builtFileHandler;
                }
                return super.getURIHandler(uri);
            }
        });

        // The converter installed above becomes the delegate of the wrapper, so it has to be set
        // first.
        if (!intoWorkspace) {
            resourceSet.setURIConverter(new TemporaryFolderOutputURIConverter(resourceSet.getURIConverter()));
        }

        resourceSet.getLoadOptions().put(EMFResourceOptions.LOAD_OPTION_NO_EXTERNAIZATION_LOADING, true);

        //enregistrement des resourcefactory
        resourceSet.getResourceFactoryRegistry().getExtensionToFactoryMap().put("proc", new StbProcResourceFactoryImpl());
        // Factories are keyed by file extension, so the ".md" and ".proc" URIs created below,
        // including ".new.md" and ".new.proc", get these implementations.
        resourceSet.getResourceFactoryRegistry().getExtensionToFactoryMap().put("md", new StbMdResourceFactoryImpl());

        //enregistrement des packages
        resourceSet.getPackageRegistry().put("http://www.example.org/proc", ProcPackage.eINSTANCE);
        resourceSet.getPackageRegistry().put("http://www.torrimex.com/md", MdPackage.eINSTANCE);

        // Order matters: createProcResource reads mainMd.getId() for the process's "flow"
        // alternative id, so the md root must already exist.
        createMdResource();
        createProcResource();
    }

    private void createProcResource() {
        URI procURI = null;
        // Example: mapping id "M1" gives "M1-proc", or "M1-proc2" in compare mode.
        String procID = mapModel.getId() + "-proc";
        if (intoWorkspace) {
            procURI = URIUtils.getMappingBuiltProcFile(mapModel.eResource().getURI());
        } else {
            procURI = URI.createPlatformPluginURI("com.zenriza.gmf.map" + "/" + mapModel.getId() + ".proc", true);
        }
        if(compareMode) {
            // The computed file is swapped for a sibling named after the mapping file. For
            // ".../Cust.map" this gives "Cust.new.proc" in the same folder, because the fragment
            // is trimmed before lastSegment is taken.
            procURI = procURI.trimFileExtension()
            .trimSegments(1)
            .appendSegment(mapModel.eResource().getURI().trimFileExtension().trimFragment().lastSegment() + ".new.proc");
            procID += "2";
        }
        procResource = this.resourceSet.createResource(procURI);

        // The process carries two alternative ids that link it back to the mapping id ("mapping")
        // and to the md root id ("flow").
        mainProcess = ProcFactory.eINSTANCE.createActionProcess();
        mainProcess.setId(procID);

        //identifiants alternatifs
        AltId altId = ProcFactory.eINSTANCE.createAltId();
        altId.setOrigin("mapping");
        altId.setValue(mapModel.getId());
        mainProcess.getAltId().add(altId);

        altId = ProcFactory.eINSTANCE.createAltId();
        altId.setOrigin("flow");
        altId.setValue(mainMd.getId());
        mainProcess.getAltId().add(altId);

        DocumentRoot mdDocumentRoot = ProcFactory.eINSTANCE.createDocumentRoot();
        mdDocumentRoot.setProcess(mainProcess);

        // The process goes into the resource through a DocumentRoot, which EMF uses to hold the
        // top-level XML element.
        procResource.getContents().add(mdDocumentRoot);
    }

    private void createMdResource() {
        URI mdURI = null;
        String mdID = mapModel.getId() + "-flow";
        if (intoWorkspace) {
            mdURI = URIUtils.getMappingBuiltMdFile(mapModel.eResource().getURI());
        } else {
            mdURI = URI.createPlatformPluginURI("com.zenriza.gmf.map" + "/" + mapModel.getId() + ".md", true);
        }
        if(compareMode) {
            mdURI = mdURI.trimFileExtension().trimSegments(1)
                .appendSegment(mapModel.eResource().getURI().trimFileExtension().trimFragment().lastSegment() + ".new.md");
            mdID += "2";
        }
        mdResource = this.resourceSet.createResource(mdURI);

        mainMd = MdFactoryHelper.createMdRootNode("com.torrimex.flow");
        mainMd.setId(mdID);

        //identifiant alternatif
        MdNode mdAltId = MdFactoryHelper.createMdNode("com.torrimex.flow.altId");
        // The altId child records where this flow came from: the mapping and its id.
        MdNodeFactory.addStringAttribute(mdAltId, "origin", "mapping");
        MdNodeFactory.addStringAttribute(mdAltId, "value", mapModel.getId());

        mainMd.getNode().add(mdAltId);

        //utilisation de lien entre md pour indiquer vers le tech et le type xdi.
        String uriFragment = "" + mapModel.getTech().eResource().getURIFragment(mapModel.getTech());
        String objectId = null;
        if(uriFragment.contains("?")) {
            objectId = uriFragment.substring(0, uriFragment.indexOf("?"));
        } else {
            objectId = uriFragment;
        }
        if (objectId.contains("#")) {
            objectId = objectId.substring(objectId.indexOf("#")+1);
        }
        File f = E4InjectorHelper.getService(XDIModelURIResolver.class).resolve( E4InjectorHelper.getService(ICacheService.class).findResourceURIByFileId(objectId));
        final String uri = f.toURI().toString();

        // A placeholder AnyType that holds only a proxy URI lets mainMd reference the tech without
        // loading it.
        AnyType dummyTech = XMLTypeFactory.eINSTANCE.createAnyType();
        ((InternalEObject)dummyTech).eSetProxyURI(URI.createURI(uri + "#" + uriFragment));

        mainMd.setRef(dummyTech);

        com.torrimex.md.DocumentRoot mdDocumentRoot = MdFactory.eINSTANCE.createDocumentRoot();
        mdDocumentRoot.setNode(mainMd);

        mdResource.getContents().add(mdDocumentRoot);
    }

    /**
     * Returns the md URI and then the proc URI. A failure in datatype generation or in either save
     * is rethrown as MappingBuildException.
     */
    public URI[] build() {
        StageMdGenerator gen = new StageMdGenerator(resourceSet);
        StageMdGenerator.MdResources stageObjectTypeMdNode = null;
        try {
            // Stage datatype md resources are created in the same resource set and saved by
            // saveAll before the main md is saved.
            stageObjectTypeMdNode = gen.generateMdResources(mapModel, intoWorkspace);
        } catch (Exception ex) {
            throw new MappingBuildException("Failed to generate datatypes md", ex);
        }

        // Build model
        MdModelBuilder modelBuilder = MdModelBuilder.of(mapModel, stageObjectTypeMdNode);
        modelBuilder.buildModel();
        ModelToMdConverter converter = ModelToMdConverter.of(modelBuilder);
        // The steps become md nodes under mainMd. The converter's mdNodePerStep map is reused
        // below to build the process.
        converter.appendStepsModel(mainMd, modelBuilder.getSteps());

         if(extractXdgMd) {
             MappingVisitor visitor=new MappingVisitor();
             // SafeRunner catches and logs exceptions from the block, so a failed XDG harvest does
             // not abort build; the md is then saved without xdgHarvestRef.
             SafeRunner.run(()->{
                 try {
                    URI xdgURI=visitor.createMdResource(mapModel,resourceSet);
                    AnyType proxy=XMLTypeFactory.eINSTANCE.createAnyType();
                    ((InternalEObject)proxy).eSetProxyURI(xdgURI);
                    MdNodeFactory.addRefAttribute(mainMd,"xdgHarvestRef",proxy);
                 }
                 catch(Exception e) {
                     throw new MappingBuildException(String.format("Failed to harvest XDG from %s",mapModel.eResource().getURI()),e);
                 }
             });
         }




        stageObjectTypeMdNode.saveAll();
        // The same options serve both saves.
        HashMap<String, Object> saveOptions = new HashMap<String, Object>();
        saveOptions.put("ENCODING", "UTF-8");

        ((IndyResourceUtil.IndyResource)mdResource).setId(mainMd.getId());
        try {
            mdResource.save(saveOptions);
        } catch (Exception ex) {
            throw new MappingBuildException("Failed to save md", ex);
        }

        // Build process
        ProcessBuilder processBuilder = ProcessBuilder.of(modelBuilder);
        // Each template is mapped to the md node of its step, going template to step through
        // modelBuilder.steps and step to node through mdNodePerStep. Every step needs a node,
        // because Collectors.toMap rejects null values.
        java.util.Map<Template, MdNode> stepNodePerTpl = modelBuilder.steps.entrySet()
        .stream()
        .collect(Collectors.toMap(
                java.util.Map.Entry::getKey,
                e -> converter.mdNodePerStep.get(e.getValue())
        ));
        processBuilder.buildProcess(stepNodePerTpl, mainProcess);

        try {
            procResource.save(saveOptions);
        } catch (Exception ex) {
            throw new MappingBuildException("Failed to save md", ex);
        }

        // Same order as documented for build: md first, proc second.
        return new URI[] {mdResource.getURI(), procResource.getURI()};
    }

    /**
     * Gives access to the whole set, including the stage datatype resources created during
     * build().
     */
    public ResourceSet getResourceSet() {
        return resourceSet;
    }




}
