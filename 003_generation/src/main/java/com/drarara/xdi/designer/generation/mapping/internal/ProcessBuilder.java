package com.drarara.xdi.designer.generation.mapping.internal;

import com.zenriza.gmf.proc.Action;
import com.zenriza.gmf.proc.ActionCode;
import com.zenriza.gmf.proc.ActionProcess;
import com.zenriza.gmf.proc.ActionProcessRef;
import com.zenriza.gmf.proc.ProcFactory;
import com.zenriza.gmf.proc.SubActionProcess;
import com.zenriza.gmf.proc.VisibilityType;
import com.zenriza.map.IContainer;
import com.zenriza.map.IMetaData;
import com.zenriza.map.Template;
import com.zenriza.map.Variable;
import com.zenriza.map.ref.RTemplate;
import com.drarara.xdi.designer.core.collections.BidiMap;
import com.drarara.xdi.designer.core.services.cache.CacheHelper;
import com.drarara.xdi.designer.generation.mapping.Messages;
import com.drarara.xdi.designer.generation.mapping.internal.MdModel.MdStep;
import com.drarara.xdi.designer.generation.mapping.internal.TemplateParser.TPL_TYPE;
import com.drarara.xdi.designer.generation.mapping.internal.TemplateSorter.ProcessGraphStep;
import com.torrimex.md.MdNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.osgi.util.NLS;

/**
 * Builds the process model of one mapping from the templates and variables known to the linked
 * MdModelBuilder. Results collect in the instance fields and are never cleared, so buildProcess is
 * meant to run once per instance.
 */
class ProcessBuilder {
	/**
	 * link between a {@link ProcessGraphStep} and its {@link GraphStepInformation}
	 */
	private Map<ProcessGraphStep, GraphStepInformation> graphInformationsBySteps = new HashMap<>();
	/** link between the {@link Template} and the {@link StepInfo} */
	private Map<Template, StepInfo> infosByTPL  = new HashMap<>();
	/** the list of {@link VariableInfo} that were identified by this builder */
	private List<VariableInfo> variablesInfo = new ArrayList<>();
	private MdModelBuilder builder;
	private ProcModelFactoryHelper factoryHelper = new ProcModelFactoryHelper();
	/**
	 * Holds the last variable action, or the join action when there are several variables. It
	 * stays null without variables.
	 */
	private AtomicReference<ActionCode> lastAction =  new AtomicReference<>();
	List<Action> mainSteps = new ArrayList<>();
	Map<Action, Collection<Action>> links = new HashMap<>();
	/** link between a xdi container and the corresponding {@link SubActionProcess} that represent the integration step */
	BidiMap<IContainer, Action> integrationActionPerTrg = new BidiMap<>();
	/**
	 * creates a {@link ProcessBuilder} for the given {@link MdModelBuilder}
	 * @param modelBuilder the builder to link to, information will be queried here and saved there
	 * @return the newly created builder
	 */
	static ProcessBuilder of(MdModelBuilder modelBuilder) {
		ProcessBuilder res = new ProcessBuilder();
		res.builder = modelBuilder;
		return res;
	}
	
	
	/**
	 * Meaningful only after buildProcess. Returns null when no variable was found.
	 */
	ActionCode getLastVariableAction() {
		return lastAction.get();
	}
	/**
	 * look for {@link Variable} defined in the mapping or by the variable manager
	 */
	private void extractRequiredVariables() {
		Set<String> handledID = new HashSet<>();
		for (Variable v : builder.mapModel.getVariable()) {
			URI uri = null;
			EObject mdRef = v.basicGetRef();
			// A proxy keeps its proxy URI so the reference is not resolved. A resolved object
			// gives its own URI.
			if (mdRef.eIsProxy()) {
				uri = ((InternalEObject) v.basicGetRef()).eProxyURI();
			} else {
				uri = EcoreUtil.getURI(v.basicGetRef());
			}
			URI fromVariableMgr = builder.udfVariableRequired.get(v.getAlias().toString());
			String eltId = CacheHelper.extractEltID(uri.fragment());
			String fileId = CacheHelper.extractFileID(uri.fragment());
			if (fromVariableMgr != null) {
				String id = CacheHelper.extractEltID(fromVariableMgr.fragment());
				// An alias known to both the mapping and the variable manager must resolve to the
				// same element id. Otherwise the build fails rather than picking one.
				if (!id.equals(eltId)) {
					throw new MappingBuildException(
							NLS.bind(Messages.MetadataAndProcessBuilder_2, v.getAlias().toString()));
				}
			}
			// The key is fileId/eltId, so a variable is kept once even under two aliases. Mapping
			// variables are read first, so their alias wins over a variable manager entry for the
			// same element.
			if (handledID.add(fileId + "/" + eltId)) {
				variablesInfo.add(new VariableInfo(v.getAlias().toString(), uri));
			}
		}
		for (Entry<String, URI> e : builder.udfVariableRequired.entrySet()) {
			String eltId = CacheHelper.extractEltID(e.getValue().fragment());
			String fileId = CacheHelper.extractFileID(e.getValue().fragment());
			if (handledID.add(fileId + "/" + eltId)) {
				variablesInfo.add(new VariableInfo(e.getKey(), e.getValue()));
			}
		}
	}
	/**
	 * go through all {@link Template} registered in {@link #builder}, determine the correct {@link StepInfo} for each {@link Template}
	 */
	private void extractTemplateInfo() {
		for (Template tpl : builder.tplSorter.getSortedTemplates()) {
			StepInfo info = null;
			switch (((RTemplate)tpl.getMapReference()).getTemplateType()) {
				case LOAD:
					if (!builder.buildHelper.getMapAPI().hasNoLoad(tpl)) {
						info = extractLoadInfo(tpl);						
					}
					break;
				case REJECT:
					info = extractRejectInfo(tpl);
					break;
				case INTEGRATION:
				case STAGING:
				case SERDE:
					info = extractIntegrationInfo(tpl);
					break;
				default:
					// Other template types get no infosByTPL entry at all. A LOAD with hasNoLoad
					// is stored with a null info.
					continue;
			}
			infosByTPL.put(tpl, info);
		}
		
	}


	/**
	 * defines the contents of the {@link ActionProcess}, all subprocess are also added to the {@link ActionProcess#getSubProcess()}
	 * internal fields will be updated after calling this method
	 * @param mdNodePerTemplate map that links {@link Template} to {@link MdNode}
	 * @param mainProcess the MAIN process for this mapping
	 */
	public void buildProcess(Map<Template, MdNode> mdNodePerTemplate, ActionProcess mainProcess) {
		// Variables are handled before templates so their actions come first in mainSteps and the
		// join covers only them.
		extractRequiredVariables();
		extractTemplateInfo();
		int count = 0;
		for (VariableInfo v : variablesInfo) {
			// Variable steps use neither template nor md provider, so nulls are passed.
			Result res =  v.createProcModelEntities(null, null);
			// Ids count up per variable, e.g. mapping id "M1" gives "M1-procVAR0", then
			// "M1-procVAR1".
			res.createdActions.get(0).setId(builder.mapModel.getId() + "-procVAR" + count++);
			mainSteps.addAll(res.createdActions);
			lastAction.set((ActionCode) res.createdActions.get(0));
		}
		// A join action exists only when there are at least two variables. Every action in
		// mainSteps so far, which are only variable actions, links to it, and it becomes
		// lastAction. Later steps then hang off one node. With one variable lastAction is that
		// variable's action; with none it stays null.
		if (variablesInfo.size() > 1) {
			ActionCode joinAction = ProcFactory.eINSTANCE.createActionCode();
			joinAction.setTechnology("com.zenriza.engine.actionCodes.EmptyActionCodeI");
			joinAction.setName("");
			joinAction.setId(builder.mapModel.getId() + "-procVARjoin");
			lastAction.set(joinAction);
			mainSteps.stream().forEach(action -> links.computeIfAbsent(action, k -> new LinkedHashSet<>()).add(joinAction));
			mainSteps.add(joinAction);
		}
		for (Template tpl : builder.tplSorter.getSortedTemplates()) {
			StepInfo info = infosByTPL.get(tpl);
			// A null entry means a LOAD template without load. Reject steps are skipped here
			// because each is built inside the integration subprocess of its target.
			if (info == null || info instanceof RejectInfo) {
				continue;
			}
			Result res = info.createProcModelEntities(tpl, mdNodePerTemplate::get);
			mainSteps.addAll(res.createdActions);
			// Links from every step merge into the builder-wide map. LinkedHashSet keeps targets
			// in insertion order.
			res.links.entrySet().stream().forEach(e -> links.computeIfAbsent(e.getKey(), k -> new LinkedHashSet<>()).addAll(e.getValue()));
			graphInformationsBySteps.put(builder.tplSorter.tplToProcessGraphStep.get(tpl), res.sdsContrib);
		}
		// handle subprocess parameters & inputs so that we generate only once the matching parameter
		factoryHelper.handleParameters();
		// The graph is built after all step actions and links exist, and before reduceProcessLevel
		// changes the subprocess nesting.
		ProcessGraphBuilder graphBuilder = ProcessGraphBuilder.of(builder, this);
		graphBuilder.buildGraph();
		for (Action a : mainSteps) {
			if (a instanceof ActionCode) {
				mainProcess.getActionCode().add((ActionCode) a);
			} else if (a instanceof SubActionProcess) {
				mainProcess.getSubProcess().add((SubActionProcess) a);
			} else if (a instanceof ActionProcessRef) {
				mainProcess.getActionProcessRef().add((ActionProcessRef) a);
			}
		}
		// This must run after the actions are attached to mainProcess. reduceProcessLevel takes
		// the parent from eContainer(), which is still null for a detached action.
		for (Action a : mainSteps) {
			reduceProcessLevel(a);
		}
	}


	/**
	 * extracts the {@link LoadInfo} from the given {@link Template}
	 * @param tpl the load template
	 * @return the load info extracted
	 */
	private LoadInfo extractLoadInfo(Template tpl) {
		LoadInfo res = new LoadInfo();
		res.loadRef = TemplateParser.getTplStepByType(tpl.getProcess(), TPL_TYPE.EXECUTE);
		res.loadAsyncRef = TemplateParser.getTplStepByType(tpl.getProcess(), TPL_TYPE.EXECUTE_ASYNCH);
		res.cleanupRef = TemplateParser.getTplStepByType(tpl.getProcess(), TPL_TYPE.CLEANUP);
		res.cleanupAsynchRef = TemplateParser.getTplStepByType(tpl.getProcess(), TPL_TYPE.CLEANUP_ASYNCH);
		res.setupRef = TemplateParser.getTplStepByType(tpl.getProcess(), TPL_TYPE.SETTUP);
		return res;
	}

	/**
	 * extracts the {@link IntegrationInfo} from the given {@link Template}
	 * @param tpl the template, maybe staging, integration or outlining
	 * @return the integration info extracted
	 */
	private IntegrationInfo extractIntegrationInfo(Template tpl) {
		// Only the first target reference is used; at least one is expected.
		IContainer target = (IContainer) builder.buildHelper.getMapAPI().getTargetRef(tpl).get(0);
		IntegrationInfo res = new IntegrationInfo(target);
		String prefix = null;
		switch (((RTemplate)tpl.getMapReference()).getTemplateType()) {
			case INTEGRATION:
				prefix = "Integration";
				break;
			case STAGING:
				prefix = "Staging";
				break;
			case SERDE:
				prefix = "Outlining";
				break;
			default:
				throw new MappingBuildException("unexpected");
		}
		// The first match of an uppercase letter, optional digits and "_" is dropped from the
		// name. For example, an integration template "I1_Orders" gives "IntegrationOrders".
		res.stepName = String.format("%s%s", prefix, tpl.getName().replaceFirst("[A-Z][0-9]*_", ""));
		res.rejectTemplate = findRejectTemplate(target);
		res.integrationRef = TemplateParser.getTplStepByType(tpl.getProcess(), TPL_TYPE.EXECUTE);
		res.integrationAsyncRef = TemplateParser.getTplStepByType(tpl.getProcess(), TPL_TYPE.EXECUTE_ASYNCH);
		res.prepareRef = TemplateParser.getTplStepByType(tpl.getProcess(), TPL_TYPE.PREPARE);
		res.cleanupRef = TemplateParser.getTplStepByType(tpl.getProcess(), TPL_TYPE.CLEANUP);
		res.cleanupAsynchRef = TemplateParser.getTplStepByType(tpl.getProcess(), TPL_TYPE.CLEANUP_ASYNCH);
		res.setupRef = TemplateParser.getTplStepByType(tpl.getProcess(), TPL_TYPE.SETTUP);
		return res;
	}

	/**
	 * extracts {@link RejectInfo} from the given {@link Template}.
	 * Also add an empty contribution to the SDS as the reject is integrated to the integration process.
	 * @param tpl the reject template
	 * @return the reject info extracted
	 */
	private RejectInfo extractRejectInfo(Template tpl) {
		RejectInfo res = new RejectInfo(tpl);
		res.rejectActionRef = TemplateParser.getTplStepByType(tpl.getProcess(), TPL_TYPE.EXECUTE);
		return res;
	}


	/**
	 * searches in {@link #builder} registered {@link Template} the reject template which targets the given {@link IContainer}
	 * @param target the target to search for
	 * @return the template if found, null otherwise.
	 */
	private Template findRejectTemplate(IContainer target) {
		// The first REJECT template whose targets include the container wins. Returns null when
		// there is none.
		Optional<Template> opt = builder.getSortedTemplate().stream().filter(
				t -> ((RTemplate) t.getMapReference()).getTemplateType() == RTemplate.Type.REJECT
				&& builder.buildHelper.getMapAPI().getTargetRef(t).contains(target)
				).findFirst();
		if (opt.isPresent()) {
			return opt.get();
		}
		return null;
	}


	/**
	 * get the {@link GraphStepInformation} linked to elements used in the given {@link ProcessGraphStep}
	 * @param graphStep the step for which information is requested
	 * @return the {@link GraphStepInformation}
	 */
	GraphStepInformation getSDSContrib(ProcessGraphStep graphStep) {
		return graphInformationsBySteps.get(graphStep);
	}

	/**
	 * try to reduce all levels of {@link SubActionProcess} where only 1 {@link ActionProcessRef} is called.
	 * for example :
	 * <li>MAIN
	 * <li>MAIN-procSTEP1
	 * <li>MAIN-procSTEP1-procSTEP1
	 * will become
	 * <li>MAIN
	 * <li>MAIN-procSTEP1
	 * @param action the step to treat
	 */
	private void reduceProcessLevel(Action action) {
		// Only a subprocess holding exactly one action, and that action an ActionProcessRef, is
		// collapsed. With any other count the children are visited instead. A single child that is
		// itself a SubActionProcess is neither collapsed nor visited.
		if (action instanceof SubActionProcess toRemove) {
			ActionProcess parent = (ActionProcess) toRemove.eContainer();
			if (toRemove.getAction().size() == 1) {
				Action firstAction = ((SubActionProcess)action).getAction().get(0);
				if (firstAction instanceof ActionProcessRef child) {
					parent.getActionProcessRef().add(child);
					// Links in the parent that pointed at the subprocess (compared by identity)
					// now point at the promoted child. Without this they would target a removed
					// element.
					parent.getAction().stream().flatMap(a -> a.getLink().stream()).filter(a -> a.getTargetId() == action).forEach(a -> a.setTargetId(child));
					child.getLink().addAll(toRemove.getLink());
					child.setName(toRemove.getName());
					child.getMetaDataLink().addAll(toRemove.getMetaDataLink());
					child.getParameter().addAll(toRemove.getParameter());
					// Removal comes last because the steps above still read links, name, metadata
					// links and parameters from toRemove.
					parent.getSubProcess().remove(toRemove);
				}
			} else {
				for (Action a : ((SubActionProcess)action).getAction()) {
					reduceProcessLevel(a);
				}
			}
		}
	}

	/** information about a xdi variable */
	class VariableInfo implements StepInfo {
		URI refURI;
		String name;

		public VariableInfo(String name, URI refURI) {
			this.name = name;
			this.refURI = refURI;
		}

		@Override
		public Result createProcModelEntities(Template tpl, Function<Template, MdNode> mdRefProvider) {
			Result res = new Result();
			ActionCode action  = ProcFactory.eINSTANCE.createActionCode();
			action.setName(name);
			action.setTechnology("com.zenriza.engine.actionCodes.VariableManagerActionCodeI");
			// The metadata link to the variable is given PARENT visibility.
			factoryHelper.addMdLlink(action, name, refURI).setVisibility(VisibilityType.PARENT);
			res.createdActions.add(action);
			return res;
		}

	}
	/** interface used to create procModel entities based on information in a {@link Template} */
	interface StepInfo {
		/**
		 * create the {@link Action} for the given {@link Template} information
		 * @param tpl the template used to get the procModel Info
		 * @param refMdProvider a provider to query the md node {@link MdNode} related to a {@link Template}
		 * @return the result of the action creation (actions, links between actions and SDS information related to the actions)
		 */
		Result createProcModelEntities(Template tpl, Function<Template, MdNode> refMdProvider);
	}

	/**
	 * holds the result returned by a call to {@link StepInfo#createProcModelEntities(Template, Function)}
	 * this is useful to convert template information to actions and determine the way to nest/link the created actions
	 */
	private static class Result {
		/** the actions created */
		List<Action> createdActions = new ArrayList<>();
		/** links between the actions, this is not automatically set in the action, as the action needs to be set first */
		Map<Action, Collection<Action>> links = new HashMap<>();
		/** sds information about the actions created */
		GraphStepInformation sdsContrib = new GraphStepInformation();
	}

	/**
	 * holds information needed for the creation of a set of {@link ActionProcessRef} for {@link Template} type REJECT
	 */
	class RejectInfo implements StepInfo {
		ActionProcess rejectActionRef;
		
		private RejectInfo(Template rejectTpl) {
			// Reject templates never reach the registration in buildProcess, so an empty
			// contribution is registered here for their graph step.
			graphInformationsBySteps.put(builder.tplSorter.tplToProcessGraphStep.get(rejectTpl), new GraphStepInformation());
		}

		@Override
		public Result createProcModelEntities(Template tpl, Function<Template, MdNode> refMdProvider) {
			Result res = new Result();
			MdStep step =  builder.steps.get(tpl);
			Action reject = factoryHelper.createProcessRef(rejectActionRef,
					step,
					tpl,
					refMdProvider.apply(tpl),
					builder.mapModel.getId(),
					2,
					"",
					step.number);
			res.createdActions.add(reject);
			return res;
		}
	}

	/** holds information needed for the creation of a set of {@link ActionProcessRef} for {@link Template} type LOAD */
	class LoadInfo implements StepInfo {
		ActionProcess loadRef;
		ActionProcess loadAsyncRef;
		ActionProcess cleanupRef;
		ActionProcess cleanupAsynchRef;
		ActionProcess setupRef;

		@Override
		public Result createProcModelEntities(Template tpl, Function<Template, MdNode> refMdProvider) {
			Result res = new Result();
			MdStep step =  builder.steps.get(tpl);
			ActionProcessRef load = factoryHelper.createProcessRef(loadRef,
					step,
					tpl,
					refMdProvider.apply(tpl),
					builder.mapModel.getId(),
					1,
					"Load",
					step.number);
			res.createdActions.add(load);
			// during, after and before feed the SDS builder. before is set only when the template
			// has a setup step.
			res.sdsContrib.during = load;
			if (loadAsyncRef != null) {
				ActionProcessRef loadAsynch = factoryHelper.createProcessRef(loadAsyncRef,
						step,
						tpl,
						refMdProvider.apply(tpl),
						builder.mapModel.getId(),
						4,
						"Load-Asynch",
						step.number);
				res.createdActions.add(loadAsynch);
				// The asynch load is linked to run from the load action.
				res.links.computeIfAbsent(load, k -> new HashSet<>()).add(loadAsynch);
			}
			ActionProcessRef cleanup = factoryHelper.createProcessRef(cleanupRef,
					step,
					tpl,
					refMdProvider.apply(tpl),
					builder.mapModel.getId(),
					2,
					"Cleanup",
					step.number);
			res.createdActions.add(cleanup);
			if (cleanupAsynchRef != null) {
				ActionProcessRef cleanupAsync = factoryHelper.createProcessRef(cleanupAsynchRef,
						step,
						tpl,
						refMdProvider.apply(tpl),
						builder.mapModel.getId(),
						5,
						"Cleanup-Asynch",
						step.number);
				res.createdActions.add(cleanupAsync);				
				res.links.computeIfAbsent(cleanup, k -> new HashSet<>()).add(cleanupAsync);
			}
			res.sdsContrib.after = cleanup;
			if (setupRef != null) {
				ActionProcessRef setup = factoryHelper.createProcessRef(setupRef,
						step,
						tpl,
						refMdProvider.apply(tpl),
						builder.mapModel.getId(),
						3,
						"Setup",
						step.number);
				res.createdActions.add(setup);				
				res.sdsContrib.before = setup;
			}
			return res;
		}
	
	}

	/**
	 * holds information needed for the creation of a set of {@link ActionProcessRef} for {@link Template} of type :
	 * <li> {@link RTemplate.Type#INTEGRATION}
	 * <li> {@link RTemplate.Type#STAGING}
	 * <li> {@link RTemplate.Type#SERDE}
	 */
	class IntegrationInfo implements StepInfo {
		IContainer target;
		String stepName;
		ActionProcess integrationRef;
		ActionProcess integrationAsyncRef;
		ActionProcess cleanupRef;
		ActionProcess cleanupAsynchRef;
		ActionProcess setupRef;
		ActionProcess prepareRef;
		Template rejectTemplate;

		private IntegrationInfo(IContainer target) {
			this.target = target;
		}

		@Override
		public Result createProcModelEntities(Template tpl, Function<Template, MdNode> refMdProvider) {
			Result res = new Result();
			MdStep step =  builder.steps.get(tpl);
			SubActionProcess integrationSub = ProcFactory.eINSTANCE.createSubActionProcess();
			integrationSub.setName(factoryHelper.formatStepName(step, tpl, ((RTemplate)tpl.getMapReference()).getTemplateType().getStepMdTypeAttributeValue()));
			// For example, mapping id "M1", a step prefix "I" and step number 3 give "M1-proc_I3".
			integrationSub.setId(String.format("%s-proc_%s%d", builder.mapModel.getId(), ((RTemplate)tpl.getMapReference()).getTemplateType().getProcessStepNamePrefix(), step.number));
			factoryHelper.addMdLlink(integrationSub, "REF", EcoreUtil.getURI(refMdProvider.apply(tpl)));
			// The subprocess is recorded per target container so it can be found from the
			// container later.
			integrationActionPerTrg.put(target, integrationSub);
			res.createdActions.add(integrationSub);
			//those are used in the SDS, so we keep track of them
			res.sdsContrib.during = integrationSub;
			// The container id, and the md node element id when the target is IMetaData, are
			// stored as alternate ids of the subprocess.
			factoryHelper.addAltId(integrationSub, "container", target.getId());
			if (target instanceof IMetaData) {
				factoryHelper.addAltId(integrationSub, "mdNode", CacheHelper.extractEltID(((IMetaData)target).basicGetRef()));
			}
			//		integration process
			// prepare
			// reject
			// integration
			// integration asynch
			ActionProcessRef prepare = null;
			if (prepareRef != null) {
				prepare = factoryHelper.createProcessRef(prepareRef,
						step,
						tpl,
						null,
						builder.mapModel.getId(),
						1,
						"Prepare",
						step.number);
				// Prepare, reject and integration are nested in integrationSub. The asynch,
				// cleanup and setup actions are returned as top-level actions.
				integrationSub.getActionProcessRef().add(prepare);
			}
			ActionProcessRef reject = null;
			if (rejectTemplate != null) {
				// This relies on extractTemplateInfo having stored a RejectInfo for this template.
				// The reject action goes only inside integrationSub, not into createdActions, so
				// it never joins mainSteps.
				Result rejectRes= infosByTPL.get(rejectTemplate).createProcModelEntities(rejectTemplate, refMdProvider);
				reject = (ActionProcessRef) rejectRes.createdActions.get(0);
				integrationSub.getActionProcessRef().add(reject);
			}
			ActionProcessRef integration = factoryHelper.createProcessRef(integrationRef,
					step,
					tpl,
					null,
					builder.mapModel.getId(),
					3,
					"Integration",
					step.number);
			integrationSub.getActionProcessRef().add(integration);
			if (integrationAsyncRef != null) {
				ActionProcessRef integrationAsync = factoryHelper.createProcessRef(integrationAsyncRef,
						step,
						tpl,
						refMdProvider.apply(tpl),
						builder.mapModel.getId(),
						1,
						"Integration-Asynch",
						step.number);
				res.createdActions.add(integrationAsync);
				res.links.computeIfAbsent(integration, k -> new HashSet<>()).add(integrationAsync);
			}
			// The chain inside the subprocess is prepare -> reject -> integration, leaving out
			// whichever of prepare or reject is absent.
			if (reject != null) {
				if (prepare != null) {
					res.links.computeIfAbsent(prepare, k -> new HashSet<>()).add(reject);
				}
				res.links.computeIfAbsent(reject, k -> new HashSet<>()).add(integration);
			} else
				if (prepare != null) {
					res.links.computeIfAbsent(prepare, k -> new HashSet<>()).add(integration);
				}
			// Without a cleanup step, cleanupAsynchRef is ignored and sdsContrib.after stays null.
			if (cleanupRef != null) {
				ActionProcessRef cleanup = factoryHelper.createProcessRef(cleanupRef,
						step,
						tpl,
						refMdProvider.apply(tpl),
						builder.mapModel.getId(),
						4,
						"Cleanup",
						step.number);
				res.createdActions.add(cleanup);
				res.sdsContrib.after = cleanup;
				if (cleanupAsynchRef != null) {
					ActionProcessRef cleanupAsynch = factoryHelper.createProcessRef(cleanupAsynchRef,
							step,
							tpl,
							refMdProvider.apply(tpl),
							builder.mapModel.getId(),
							7,
							"Cleanup-Asynch",
							step.number);
					res.createdActions.add(cleanupAsynch);
					res.links.computeIfAbsent(cleanup, k -> new HashSet<>()).add(cleanupAsynch);
				}
			} 
			if (setupRef != null) {
				ActionProcessRef setup = factoryHelper.createProcessRef(setupRef,
						step,
						tpl,
						refMdProvider.apply(tpl),
						builder.mapModel.getId(),
						5,
						"Setup",
						step.number);
				res.createdActions.add(setup);
				res.sdsContrib.before = setup;

			}
			return res;
		}

	}

	/** class used to save information that will be used by sds builder to determine "during" "before" and "after" */
	static class GraphStepInformation {
		/** during, the actions executed during the step */
		Action during;
		/** before, some actions might be executed before during */
		Action before;
		/** after, some actions might be executed after during */
		Action after;
		/** set to false by default, true when this step received a link from its "before" element, this is used to establish 
		 *  link between multiple steps so that with multiple target, the before is possible only for the first step.
		 *  setting it is the responsibility of the SDS builder
		 * **/
		boolean beforeIsLinked = false;
		/** same as {@link #beforeIsLinked} but for after and the {@link #after} element */
		boolean afterIsLinked = false;
	}
}
