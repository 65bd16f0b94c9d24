/*
 * Compares a newly generated model file with an older one by loading both through one shared EMF
 * ResourceSet that knows the "proc" and "md" formats. Each file is flattened into a debug model,
 * written as text into an output folder and checked by a diff analyzer, which throws
 * DiagnosticException on any difference. Md files are walked in document order, and nodes are
 * grouped under whichever step was read most recently. Proc files are walked the same way, and
 * parameters, metadata links and links attach to the last step added. Any other failure during
 * serializing or diffing is wrapped in MappingBuildException.
 */
package com.drarara.xdi.designer.generation.mapping.internal.debug;

import com.zenriza.gmf.proc.ActionCode;
import com.zenriza.gmf.proc.ActionProcess;
import com.zenriza.gmf.proc.ActionProcessRef;
import com.zenriza.gmf.proc.Link;
import com.zenriza.gmf.proc.MetaDataLink;
import com.zenriza.gmf.proc.Parameter;
import com.zenriza.gmf.proc.ProcPackage;
import com.zenriza.gmf.proc.SubActionProcess;
import com.zenriza.gmf.proc.util.custom.StbProcResourceFactoryImpl;
import com.drarara.xdi.designer.core.models.BuiltPlatformResourceURIHandler;
import com.drarara.xdi.designer.core.models.InternalResourceURIConverter;
import com.drarara.xdi.designer.core.services.cache.CacheHelper;
import com.drarara.xdi.designer.generation.mapping.internal.MappingBuildException;
import com.torrimex.md.Attribute;
import com.torrimex.md.DocumentRoot;
import com.torrimex.md.MdLink;
import com.torrimex.md.MdNode;
import com.torrimex.md.MdPackage;
import com.torrimex.md.MdRootNode;
import com.torrimex.md.util.StbMdResourceFactoryImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.URIHandler;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;

public class DebugTool {
	
	/**
	 * Non-static inner class, so creating one needs an enclosing DebugTool instance, as the
	 * compare methods have.
	 */
	public class DiagnosticException extends Exception {
		
		/**
		 * Optional path shown after the message; while it is null, getMessage returns the plain
		 * message.
		 */
		private String mappingModelPath;
		
		public DiagnosticException(String message) {
			super(message);
		}
		
		public void setMappingModelPath(String mappingModelPath) {
			this.mappingModelPath = mappingModelPath;
		}
		
		/**
		 * Joins message and path with one space: "MD file is different" with path "x.md" becomes
		 * "MD file is different x.md".
		 */
		@Override
		public String getMessage() {
			if (mappingModelPath != null) {
				return String.format("%s %s", super.getMessage(), mappingModelPath);
			} else {
				return super.getMessage();
			}
		}
	}
	
	/**
	 * Used only by readMdLink to log failures that it swallows.
	 */
	private Logger logger = LogManager.getLogger(DebugTool.class);
	
	/**
	 * Shared by every load, so both models of a comparison live in the same set; getResource
	 * returns an already loaded resource for a URI it has seen instead of reading it again.
	 */
	private ResourceSet resourceSet;

    public DebugTool() {
        super();
        // Must run before any generate method, since they all read through resourceSet.
        init();
    }
    
    private void init()  {
        resourceSet = new ResourceSetImpl();
        // Routes platform resource URIs whose second path segment after "resource" is "indy.build"
        // (for example platform:/resource/proj/indy.build/...) to the built-file handler, but only
        // when that handler also accepts the URI; every other URI goes to the default handler.
        resourceSet.setURIConverter(new InternalResourceURIConverter() {
        	
        	URIHandler builtFileHandler = new BuiltPlatformResourceURIHandler();
        	
        	@Override
        	public URIHandler getURIHandler(URI uri) {
        		if (uri.isPlatformResource()
        				&& uri.segment(2).equals("indy.build")
        				&& builtFileHandler.canHandle(uri)) {
        			return builtFileHandler;
        		} else {
        			return super.getURIHandler(uri);
        		}
        	}
        });
        // File extension picks the resource factory, so .proc and .md files get their own custom
        // factories.
        resourceSet.getResourceFactoryRegistry().getExtensionToFactoryMap().put("proc",
            new StbProcResourceFactoryImpl());
        resourceSet.getResourceFactoryRegistry().getExtensionToFactoryMap().put("md",
        	new StbMdResourceFactoryImpl());
        // Registering the packages by namespace URI lets loaded documents resolve their model
        // types.
        resourceSet.getPackageRegistry().put("http://www.example.org/proc",
            ProcPackage.eINSTANCE);
        resourceSet.getPackageRegistry().put("http://www.torrimex.com/md",
        	MdPackage.eINSTANCE);
    }
    
    /**
     * Expects the resource's first content object to be an md DocumentRoot. eAllContents walks
     * depth first in document order, which is what lets each node be grouped under the step,
     * source or field read just before it.
     */
    private DebugMdModel generateMdModel(URI mdModelURI) {
    	Resource resource = resourceSet.getResource(mdModelURI, true);
        MdRootNode root = ((DocumentRoot)resource.getContents().get(0)).getNode();
        TreeIterator<EObject> it = root.eAllContents();
        
        DebugMdModel model = new DebugMdModel();
        
        // The root node is read as a step so that nodes appearing before the first nested step
        // have a step to go into; this root step is not added to model.steps.
        DebugMdModel.Step currentStep = readStep(model, root);
        DebugMdModel.Source currentSource = null;
        DebugMdModel.Field currentField = null;
        
        while (it.hasNext()) {
        	EObject current = it.next();
        	// Compares eClass for identity rather than using instanceof, so only nodes whose class
        	// is exactly MdNode are read.
        	if (current.eClass() == MdPackage.eINSTANCE.getMdNode()) {
        		MdNode mdNode = (MdNode) current;
        		switch(mdNode.getDefType()) {
        			case "com.torrimex.flow.extrafield" :
        				// An extra field seen before any field node has nothing to attach to and
        				// is dropped.
        				if (currentField == null) {
        					break;
        				}
        				// Goes to the last field seen in document order; currentField is not reset
        				// when a new step starts.
        				currentField.extraStaticRelation.add(readExtra(model, mdNode));
        				break;
	        		case "com.torrimex.flow.filter" :
	        			currentStep.filter.add(readFilter(model, mdNode));
	        			break;
	        		case "com.torrimex.flow.source" :
	        			currentSource = readSource(model, mdNode);
	        			currentStep.source.add(currentSource);
	        			break;
	        		case "com.torrimex.flow.join" :
	        			currentStep.join.add(readJoin(model, mdNode));
	        			break;
	        		case "com.torrimex.flow.step" :
	        			// From here on, filters, sources, joins, fields and constraints are added
	        			// to this new step.
	        			currentStep = readStep(model, mdNode);
	        			model.steps.add(currentStep);
	        			break;
	        		case "com.torrimex.flow.field":
	        			currentField = readField(model, mdNode);
	        			currentStep.field.add(currentField);
	        			break;
	        		case "com.torrimex.flow.constraint" :
	        			currentStep.constraint.add(readConstraint(model, mdNode));
	        			break;
	        		default:
	        			break;
        		}
        	} else if (current.eClass() == MdPackage.eINSTANCE.getMdLink()) {
        		// prune stops the iterator from descending into the link's children, so nothing
        		// under a link is read as a node.
        		model.mdLinks.add(readMdLink((MdLink) current));
        		it.prune();
        	}
        }
        return model;
    }
    
    /**
     * Loading happens before the try block, so runtime errors while reading either model propagate
     * without being wrapped.
     */
    public void compareMdResult(File outputFolder, URI newMdURI, URI oldMdURI) throws DiagnosticException, MappingBuildException {
		DebugMdModel newModel = generateMdModel(newMdURI);
		DebugMdModel oldModel = generateMdModel(oldMdURI);
		
		// Only md models get this step before serializing; the proc comparison serializes its
		// models unchanged.
		newModel.replacePlaceHolders();
		oldModel.replacePlaceHolders();
		
		try {
			// Fixed file names, so each call replaces the text files written by an earlier
			// comparison in the same folder.
			File legacyFile = new File(outputFolder, "old.md.txt");
			File newFile = new File(outputFolder, "new.md.txt");
			
			MdModelSerializer.serializeModel(newModel, newFile);
			MdModelSerializer.serializeModel(oldModel, legacyFile);
			
			// Both streams are closed by try-with-resources even when hasDiff throws; the new file
			// is passed first and the old file second.
			try (InputStream oldIs = new FileInputStream(legacyFile);
					InputStream newIs = new FileInputStream(newFile)) {
				if (MdDiffAnalizer.hasDiff(newIs, oldIs)) {
					throw new DiagnosticException("MD file is different");
				}
			}
			
		} catch (DiagnosticException | MappingBuildException diagEx) {
			// Rethrown as is so the catch-all below does not wrap them in a generic "unexpected
			// error".
			throw diagEx;
		} catch (Exception e) {
			throw new MappingBuildException("unexpected error", e);
		}
    }
    
    /**
     * Same flow as compareMdResult, with its own serializer, diff analyzer and file names.
     */
    public void compareProcResult(File outputFolder, URI newProcURI, URI oldProcURI) throws DiagnosticException, MappingBuildException {
		DebugProcModel newModel = generateProcModel(newProcURI);
		DebugProcModel oldModel = generateProcModel(oldProcURI);
		
		try {
			File legacyFile = new File(outputFolder, "old.proc.txt");
			File newFile = new File(outputFolder, "new.proc.txt");
			
			ProcModelSerializer.serializeModel(newModel, newFile);
			ProcModelSerializer.serializeModel(oldModel, legacyFile);
			
			try (InputStream oldIs = new FileInputStream(legacyFile);
					InputStream newIs = new FileInputStream(newFile)) {
				if (ProcDiffAnalizer.hasDiff(newIs, oldIs)) {
					throw new DiagnosticException("PROC file is different");
				}
			}
			
		} catch (DiagnosticException | MappingBuildException diagEx) {
			throw diagEx;
		} catch (Exception e) {
			throw new MappingBuildException("unexpected error", e);
		}
    }

    /**
     * Expects the resource's first content is a proc DocumentRoot holding the process. Steps are
     * appended in document order, and parameters, metadata links and links go onto whatever step
     * was appended last. MetaDataLink is tested before Link, so an object that is both is recorded
     * only as a metadata link.
     */
    private DebugProcModel generateProcModel(URI modelURI) {
        Resource resource = resourceSet.getResource(modelURI, true);
        ActionProcess root = ((com.zenriza.gmf.proc.DocumentRoot)resource.getContents().get(0)).getProcess();
        TreeIterator<EObject> it = root.eAllContents();
        
        DebugProcModel model = new DebugProcModel();
        
        while (it.hasNext()) {
            EObject current = it.next();
            if (current instanceof ActionCode) {
                model.steps.add(parseActionCode((ActionCode) current));
            } else if (current instanceof SubActionProcess) {
            	// The parent passed on is the name of the step added just before, or null when
            	// this is the first step.
            	DebugProcModel.ProcStep last = model.getLastStep();
                model.steps.add(parseSubProcess((SubActionProcess) current,
                		last == null ? null : last.name));
            } else if (current instanceof ActionProcessRef) {
                model.steps.add(parseProcessRef((ActionProcessRef) current));
            } else if (current instanceof Parameter) {
                model.getLastStep().params.add(parseProcParam((Parameter) current));
            } else if (current instanceof MetaDataLink) {
                model.getLastStep().mdLinks.add(parseProcMdLink((MetaDataLink) current));
            } else if (current instanceof Link) {
            	// Records an edge from the last step's name to the name of the link's target.
            	model.addLink(model.getLastStep().name, ((Link)current).getTargetId().getName());
            }
        }
        
        return model;
    }

    /**
     * refId and visibility are set only when the target or visibility is present and stay null
     * otherwise; the name is turned into text with toString.
     */
    private DebugProcModel.ProcMdLink parseProcMdLink(MetaDataLink p) {
        DebugProcModel.ProcMdLink res = new DebugProcModel.ProcMdLink();
        if (p.getTarget() != null) {
        	res.refId = CacheHelper.extractEltID(p.getTarget());
        }
        res.name = p.getName().toString();
        if (p.getVisibility() != null) {
        	res.visibility = p.getVisibility().getName();
        }
        return res;
    }

    /**
     * ref holds the referenced object's id and is set only when a reference exists.
     */
    private DebugProcModel.ProcParam parseProcParam(Parameter p) {
        DebugProcModel.ProcParam res = new DebugProcModel.ProcParam();
        res.name = p.getName();
        res.value = p.getValue();
        if (p.getRef() != null) {
            res.ref = p.getRef().getId();
        }
        return res;
    }

    /**
     * refURI is whatever CacheHelper.getURIFragment returns for the target taken as a proxy, so
     * the target does not have to be resolved here.
     */
    private DebugProcModel.ProcStep parseProcessRef(ActionProcessRef a) {
        DebugProcModel.ProcStepReference res = new DebugProcModel.ProcStepReference();
        res.id = a.getId();
        res.name = a.getName();
        res.refURI = CacheHelper.getURIFragment(a.getTargetAsProxy());
        return res;
    }

    /**
     * parentId carries a step name, not an id, as supplied by generateProcModel.
     */
    private DebugProcModel.ProcStep parseSubProcess(SubActionProcess a, String parentId) {
        DebugProcModel.SubStep res = new DebugProcModel.SubStep();
        res.id = a.getId();
        res.parent = parentId;
        res.name = a.getName();
        return res;
    }

    /**
     * The action's technology value is stored in the javaclass field.
     */
    private DebugProcModel.ProcStep parseActionCode(ActionCode a) {
        DebugProcModel.ProcActionCode res = new DebugProcModel.ProcActionCode();
        res.id = a.getId();
        res.javaclass = a.getTechnology();
        res.name = a.getName();
        return res;
    }
    
    /**
     * A missing attribute yields null; otherwise the result is only the fragment part of the
     * referenced object's URI, the part after '#'.
     */
    private String getRef(Attribute att) {
    	if (att == null) {
    		return null;
    	}
    	EObject obj = att.getRef();
    	return EcoreUtil.getURI(obj).fragment();
    }
    
    /**
     * A missing attribute yields null rather than an empty list.
     */
    private List<String> getList(Attribute att) {
    	if (att == null) {
    		return null;
    	}
    	return att.getValues();
    }
    
    /**
     * Null or empty input yields null, so the fields set from it stay null instead of holding an
     * empty list; otherwise each value is mapped through model.placeHolder in order, e.g. ["a",
     * "b"] gives two placeholders.
     */
    private List<DebugMdModel.PlaceHolder> toPlaceHolder(DebugMdModel model, List<String> list) {
    	if (list == null || list.isEmpty()) {
    		return null;
    	}
    	return list.stream().map(model::placeHolder)
    		.collect(Collectors.toList());
    }
    
    /**
     * Only the target update key goes through placeHolder; the other values are stored as read,
     * and the output structure is kept as a URI fragment.
     */
    private DebugMdModel.Step readStep(DebugMdModel model, MdNode mdNode) {
    	DebugMdModel.Step step = new DebugMdModel.Step();
    	step.name = mdNode.getName();
    	step.number = mdNode.getAttributeValueByShortCode("number");
    	step.outputStructureReference = getRef(mdNode.getAttributeByShortCode("outputStructureRef"));
    	step.setExpression = mdNode.getAttributeValueByShortCode("setExpression");
    	step.integrationStepNames = getList(mdNode.getAttributeByShortCode("integrationStepName"));
    	step.targetUpdateKeyRef = model.placeHolder(mdNode.getAttributeValueByShortCode("trgUpdateKeyProviderRef"));
    	step.type = mdNode.getAttributeValueByShortCode("type");
    	return step;
    }
    
    private DebugMdModel.Source readSource(DebugMdModel model, MdNode mdNode) {
    	DebugMdModel.Source res = new DebugMdModel.Source();
    	res.filteringSource =  mdNode.getAttributeValueByShortCode("filteringSource");
    	res.isCDC = mdNode.getAttributeValueByShortCode("cdc");
    	res.name = mdNode.getName();
    	res.number = mdNode.getAttributeValueByShortCode("number");
    	res.order = mdNode.getAttributeValueByShortCode("order");
    	res.sourceSetName = mdNode.getAttributeValueByShortCode("sourceSet");
    	res.stepName = mdNode.getAttributeValueByShortCode("stepName");
    	res.tags = getList(mdNode.getAttributeByShortCode("tag"));
    	res.target = model.placeHolder(mdNode.getAttributeValueByShortCode("target"));
    	return res;
    }
    
    /**
     * base, expression, target and the source, source-name and target lists go through
     * placeholders; the remaining attributes are copied as raw strings.
     */
    private DebugMdModel.Field readField(DebugMdModel model, MdNode mdNode) {
    	DebugMdModel.Field res = new DebugMdModel.Field();
    	res.base = model.placeHolder(mdNode.getAttributeValueByShortCode("base"));
    	res.expression = model.placeHolder(mdNode.getAttributeValueByShortCode("expr"));
    	res.insert = mdNode.getAttributeValueByShortCode("insert");
    	res.location = mdNode.getAttributeValueByShortCode("location");
    	res.mdNodeFieldReference = getRef(mdNode.getAttributeByShortCode("mdFieldRef"));
    	res.name = mdNode.getName();
    	res.number = mdNode.getAttributeValueByShortCode("number");
    	res.outlinerInput = mdNode.getAttributeValueByShortCode("input");
    	res.outlinerOutput = mdNode.getAttributeValueByShortCode("output");
    	res.sourceContainers = getList(mdNode.getAttributeByShortCode("sourceContainer"));
    	res.sourceNames = toPlaceHolder(model, getList(mdNode.getAttributeByShortCode("sourceNames")));
    	res.sources = toPlaceHolder(model, getList(mdNode.getAttributeByShortCode("source")));
    	res.sourceSetName = mdNode.getAttributeValueByShortCode("sourceSet");
    	res.tags = getList(mdNode.getAttributeByShortCode("tag"));
    	res.target = model.placeHolder(mdNode.getAttributeValueByShortCode("target"));
    	res.targets = toPlaceHolder(model, getList(mdNode.getAttributeByShortCode("targets")));
    	res.update = mdNode.getAttributeValueByShortCode("update");
    	res.updateKey = mdNode.getAttributeValueByShortCode("updatekey");
    	res.version = mdNode.getAttributeValueByShortCode("version");
    	res.workName = mdNode.getAttributeValueByShortCode("workname");
    	return res;
    }
    
    private DebugMdModel.Join readJoin(DebugMdModel model, MdNode mdNode) {
    	DebugMdModel.Join res = new DebugMdModel.Join();
    	res.expression = model.placeHolder(mdNode.getAttributeValueByShortCode("expr"));
    	res.left = mdNode.getAttributeValueByShortCode("left");
    	res.mode = mdNode.getAttributeValueByShortCode("mode");
    	res.order = mdNode.getAttributeValueByShortCode("order");
    	res.right = mdNode.getAttributeValueByShortCode("right");
    	res.sourceContainers = getList(mdNode.getAttributeByShortCode("sourceContainer"));
    	res.sourceNames = toPlaceHolder(model, getList(mdNode.getAttributeByShortCode("sourceNames")));
    	res.sources = toPlaceHolder(model, getList(mdNode.getAttributeByShortCode("source")));
    	res.sourceSetName = mdNode.getAttributeValueByShortCode("sourceSet");
    	res.tags = getList(mdNode.getAttributeByShortCode("tag"));
    	res.type = mdNode.getAttributeValueByShortCode("type");
    	res.version = mdNode.getAttributeValueByShortCode("version");
    	return res;
    }
    
    private DebugMdModel.Filter readFilter(DebugMdModel model, MdNode mdNode) {
    	DebugMdModel.Filter res = new DebugMdModel.Filter();
    	res.aggregate = mdNode.getAttributeValueByShortCode("aggregate");
    	// Filters placed at "TRG" use placeHolder4TrgField for their expression and all others use
    	// placeHolder; equals is called on the literal, so a missing location takes the else
    	// branch.
    	if ("TRG".equals(mdNode.getAttributeValueByShortCode("location"))) {
    		res.expression = model.placeHolder4TrgField(mdNode.getAttributeValueByShortCode("expr"));
    	} else {
    		res.expression = model.placeHolder(mdNode.getAttributeValueByShortCode("expr"));
    	}
    	res.location = mdNode.getAttributeValueByShortCode("location");
    	res.operator = mdNode.getAttributeValueByShortCode("operator");
    	res.qualify = mdNode.getAttributeValueByShortCode("qualify");
    	res.sourceContainers = getList(mdNode.getAttributeByShortCode("sourceContainer"));
    	res.sourceNames = toPlaceHolder(model, getList(mdNode.getAttributeByShortCode("sourceNames")));
    	res.sources = toPlaceHolder(model, getList(mdNode.getAttributeByShortCode("source")));
    	res.sourceSetName = mdNode.getAttributeValueByShortCode("sourceSet");
    	res.tags = getList(mdNode.getAttributeByShortCode("tag"));
    	res.version = mdNode.getAttributeValueByShortCode("version");
    	return res;
    }
    
    private DebugMdModel.Constraint readConstraint(DebugMdModel model, MdNode mdNode) {
    	DebugMdModel.Constraint res = new DebugMdModel.Constraint();
    	res.name = mdNode.getName();
    	res.target = model.placeHolder(mdNode.getAttributeValueByShortCode("target"));
    	res.type = mdNode.getAttributeValueByShortCode("type");
    	return res;
    }
    
    private DebugMdModel.ExtraStatic readExtra(DebugMdModel model, MdNode mdNode) {
    	DebugMdModel.ExtraStatic res = new DebugMdModel.ExtraStatic();
    	res.child = model.placeHolder(mdNode.getAttributeValueByShortCode("child"));
    	res.parent = model.placeHolder(mdNode.getAttributeValueByShortCode("parent"));
    	return res;
    }
    
    /**
     * A proxy target is not resolved; its fragment is read from the proxy URI. A resolved target's
     * fragment comes from EcoreUtil.getURI. Any exception, such as a NullPointerException from a
     * null target, is logged, and the link is still returned with referenceURI left unset.
     */
    private DebugMdModel.MdLink readMdLink(MdLink current) {
    	DebugMdModel.MdLink res = new DebugMdModel.MdLink();
    	res.name = current.getName();
    	try {
    		if (current.getTarget().eIsProxy()) {
    			res.referenceURI = ((InternalEObject)current.getTarget()).eProxyURI().fragment();
    		} else {
    			res.referenceURI = EcoreUtil.getURI(current.getTarget()).fragment();
    		}
    	} catch (Exception ex) {
    		logger.error("unexpected", ex);
    	}
    	return res;
    }
}
