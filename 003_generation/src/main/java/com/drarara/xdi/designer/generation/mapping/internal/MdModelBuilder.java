/*
 * Turns a mapping model into an MdModel of process steps. Each template that has a target gets one
 * MdStep. Type-specific data is added to each step, then its fields, joins, filters and sources.
 * Expressions are then resolved, and variable and UDF metadata references are registered.
 * buildModel fixes this order, because later stages look steps up by template and by process-graph
 * position through isBefore. The stages share several pieces of state: the step maps, the per-type
 * number sequences, the field sequence and clause id generator, the MdSourceTracker that later
 * resolves join sides, and mdLinkFactory, which receives every metadata node passed through
 * delegate.
 */
package com.drarara.xdi.designer.generation.mapping.internal;

import com.zenriza.map.Clause;
import com.zenriza.map.Datastore;
import com.zenriza.map.Expression;
import com.zenriza.map.Filter;
import com.zenriza.map.IContainer;
import com.zenriza.map.ILogicalField;
import com.zenriza.map.IMetaData;
import com.zenriza.map.IReferencable;
import com.zenriza.map.ISerde;
import com.zenriza.map.Inliner;
import com.zenriza.map.Join;
import com.zenriza.map.Map;
import com.zenriza.map.MapPackage;
import com.zenriza.map.Operator;
import com.zenriza.map.Outliner;
import com.zenriza.map.Query;
import com.zenriza.map.SetDescriptor;
import com.zenriza.map.TargetFilter;
import com.zenriza.map.Template;
import com.zenriza.map.UDFRef;
import com.zenriza.map.Variable;
import com.zenriza.map.api.BuildHelper;
import com.zenriza.map.api.IMetaDataInformationsProvider.EvaluationLocation;
import com.zenriza.map.api.RefRelationHelper;
import com.zenriza.map.ref.RItem;
import com.zenriza.map.ref.RTemplate;
import com.zenriza.map.ref.RTemplate.Type;
import com.zenriza.map.ref.RUsage;
import com.zenriza.map.util.UDFRequirementFinder;
import com.drarara.xdi.designer.core.services.IRegistryService;
import com.drarara.xdi.designer.core.services.registry.UDF;
import com.drarara.xdi.designer.core.utils.E4InjectorHelper;
import com.drarara.xdi.designer.generation.mapping.internal.FieldOrderComparator.ExpressionComparator;
import com.drarara.xdi.designer.generation.mapping.internal.FieldOrderComparator.FieldComparator;
import com.drarara.xdi.designer.generation.mapping.internal.IntegrationVisitor.IntegrationData;
import com.drarara.xdi.designer.generation.mapping.internal.IntegrationVisitor.SetData;
import com.drarara.xdi.designer.generation.mapping.internal.LoadVisitor.LoadData;
import com.drarara.xdi.designer.generation.mapping.internal.MdModel.MdField;
import com.drarara.xdi.designer.generation.mapping.internal.MdModel.MdJoin;
import com.drarara.xdi.designer.generation.mapping.internal.MdModel.MdNodeGetter;
import com.drarara.xdi.designer.generation.mapping.internal.MdModel.MdSource;
import com.drarara.xdi.designer.generation.mapping.internal.MdModel.MdSourceMode;
import com.drarara.xdi.designer.generation.mapping.internal.MdModel.MdStep;
import com.torrimex.md.MdFactory;
import com.torrimex.md.MdNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.xpath.XPathExpressionException;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.xml.type.AnyType;
import org.eclipse.emf.ecore.xml.type.XMLTypeFactory;

public class MdModelBuilder {
	/**
	 * Remembers, for each owning step, which MdSource objects were created for each source
	 * container, so that join sides can be looked up after all sources exist.
	 */
	MdSourceTracker mdSourceTracker = new MdSourceTracker();
	TemplateSorter tplSorter;

	/**
	 * One counter per template type; createStep draws each step's number from the counter of its
	 * own type.
	 */
	Sequence loadSequence = new Sequence();
	Sequence integrationSequence = new Sequence();
	Sequence serdeSequence = new Sequence();
	Sequence rejectSequence = new Sequence();
	Sequence stageSequence = new Sequence();
	/**
	 * Shared by every field created for every step, so the values it hands out depend on the order
	 * in which createMdFields visits the steps.
	 */
	Sequence fieldSequence = new Sequence();

	ClauseIdGenerator clauseIdGenerator = new ClauseIdGenerator();
	MdFieldFactory mdFieldFactory = new MdFieldFactory(this);
	BuildHelper buildHelper;
	MdLinkFactory mdLinkFactory;

	Map mapModel;
	/**
	 * Insertion-ordered, and createStep fills it in the name-sorted order of getSortedTemplate, so
	 * plain iteration over steps follows template names.
	 */
	java.util.Map<Template, MdStep> steps = new LinkedHashMap<>();
	/**
	 * Reverse lookup from step to template, used by isBefore and by the LOAD provider search in
	 * computeMdSources.
	 */
	java.util.Map<MdModel.MdStep, Template> stepsByTpl = new HashMap<>();
	java.util.Map<String, MdStep> stepsByName = new HashMap<>();
	/**
	 * Filled by handleVariables with the name and metadata URI of each variable that the
	 * referenced UDFs require.
	 */
	java.util.Map<String, URI> udfVariableRequired = new HashMap<>();

	/**
	 * Metadata nodes that take precedence over a container's own ref when a step or source target
	 * is chosen.
	 */
	java.util.Map<IMetaData, MdNode> stageObjectTypeMdNode;

	List<Template> templates;
	/**
	 * Process-graph sorter consulted by isBefore and LegacyStepComparator.
	 */
	TemplateSorter templateSorter;

	/**
	 * The only place where buildHelper, mdLinkFactory and the sorters are set, so a builder must
	 * come from here before buildModel is called.
	 */
	static MdModelBuilder of(final Map mapModel, final java.util.Map<IMetaData, MdNode> stageMd) {
		final MdModelBuilder builder = new MdModelBuilder();
		builder.mapModel = mapModel;
		builder.stageObjectTypeMdNode = stageMd;
		builder.mdLinkFactory = new MdLinkFactory();
		builder.buildHelper = new BuildHelper(mapModel.getAPI(), new RefRelationHelper());
		builder.tplSorter = TemplateSorter.of(builder);
		builder.templateSorter = TemplateSorter.of(builder);
		return builder;
	}

	/**
	 * The getter is called twice: once to register the node with mdLinkFactory under no alias, and
	 * once for the return value. It must therefore yield the same object on both calls.
	 */
	EObject delegate(final MdNodeGetter delegate) {
		mdLinkFactory.storeMdRef(delegate.get(), null);
		return delegate.get();
	}

	/**
	 * Computed once and cached: templates that have at least one target ref, sorted by name with
	 * String.compareTo, which is case-sensitive ("B_x" sorts before "a_x"). Later calls return the
	 * cached list.
	 */
	List<Template> getSortedTemplate() {
		if (templates == null) {
			templates = mapModel
					.getTemplate()
					.stream()
					.filter(tpl -> !buildHelper.getMapAPI().getTargetRef(tpl).isEmpty())
					.sorted((o1, o2) -> o1.getName().compareTo(o2.getName()))
					.collect(Collectors.toList());
		}
		return templates;
	}

	/**
	 * Adds type-specific data to a step that createStep already made. LOAD and REJECT steps get
	 * the integration steps of their targets, INTEGRATION gets the update key, STAGING gets the
	 * sub-expression, and SERDE gets the input and output field references. Other types are left
	 * unchanged.
	 */
	private void refineSteps(final Template stepTpl) {
		final RTemplate.Type tplType = buildHelper.getMapAPI().getTemplateType(stepTpl);
		switch (tplType) {
		case LOAD:
		case REJECT:
			addIntegrationAsset(stepTpl);
			break;
		case INTEGRATION:
			addIntegrationAssets(stepTpl);
			break;
		case STAGING:
			addStagingAssets(stepTpl);
			break;
		case SERDE:
			addSerdeAsset(stepTpl);
			break;
		default:
			break;
		}
	}

	/**
	 * Visits steps in LegacyStepComparator order, SERDE steps first and then process-graph order.
	 * Because fieldSequence and clauseIdGenerator are shared, this order decides the numbers that
	 * fields and clauses receive. Each created field is also added to its step directly.
	 */
	private java.util.Map<MdStep, Collection<MdModel.MdField>> createMdFields(
			final LoadVisitor loadVisitor,
			final IntegrationVisitor integrationVisitor,
			final RejectVisitor rejectVisitor) {
		java.util.Map<MdStep, Collection<MdModel.MdField>> mdFieldsPair = new HashMap<>();
		steps
		.entrySet()
		.stream()
		.sorted(new LegacyStepComparator())
		.forEach(e -> {
			final RTemplate.Type t = buildHelper.getMapAPI().getTemplateType(e.getKey());
			if (t == RTemplate.Type.LOAD) {
				mdFieldsPair.put(e.getValue(), createLoadFields(e.getKey(), e.getValue(), loadVisitor.getLoadData(e.getKey())));
			}
			else if (t.isIntegration()) {
				mdFieldsPair.put(e.getValue(), createIntegrationFields(e.getKey(), e.getValue(), integrationVisitor.getIntegrationData(e.getKey())));
			}
			else if (t == RTemplate.Type.REJECT) {
				// REJECT steps receive only the constraints found by the reject visitor, with no
				// fields.
				e.getValue().constraints.addAll(rejectVisitor.getConstraint(e.getKey()));
			}
		});
		return mdFieldsPair;
	}

	/**
	 * Chooses the data by the type on the template's own map reference: load data for LOAD,
	 * integration data for INTEGRATION, STAGING and SERDE. REJECT steps get no sources.
	 */
	private void createMdSources(final LoadVisitor loadVisitor, final IntegrationVisitor integrationVisitor) {
		for (final Entry<Template, MdModel.MdStep> e : steps.entrySet()) {
			switch (e.getKey().getMapReference().getTemplateType()) {
			case LOAD:
				computeMdSources(e.getValue(), loadVisitor.getLoadData(e.getKey())).forEach(c -> e.getValue().sources.add(c));
				break;
			case INTEGRATION:
			case STAGING:
			case SERDE:
				computeMdSources(e.getValue(), integrationVisitor.getIntegrationData(e.getKey())).forEach(c -> e.getValue().sources.add(c));
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Variables are registered under their alias first. Next, each UDF reference found in the
	 * registry adds a proxy node for its first match; references with no match are skipped. Last,
	 * each variable that the UDFs require is registered by name and recorded in
	 * udfVariableRequired. Needs the registry service from E4InjectorHelper.
	 */
	private void handleVariables() {
		// Handle Variables
		for (final Variable v : mapModel.getVariable()) {
			mdLinkFactory.storeMdRef(v.basicGetRef(), v.getAlias().toString());
		}

		final IRegistryService.IRegistry<UDF> udfRegistry = E4InjectorHelper.getService(IRegistryService.class).getRegistry(UDF.class);
		for (final UDFRef r : mapModel.getUdfRef()) {
			final List<UDF> l = udfRegistry.find(mapModel.getAPI().getUDFIndentifier(r));
			if (l == null || l.isEmpty()) {
				continue;
			}
			final URI mdNodeURI = l.get(0).getMdNodeSourceURI();
			final AnyType udfMdNode = XMLTypeFactory.eINSTANCE.createAnyType();
			((InternalEObject) udfMdNode).eSetProxyURI(mdNodeURI);
			mdLinkFactory.storeMdRef(udfMdNode, null);
		}

		try {
			final UDFRequirementFinder finder = new UDFRequirementFinder(mapModel.getAPI(), udfRegistry, mapModel.getUdfRef());
			for (final Entry<String, URI> e : finder.gatherMdNodes().entrySet()) {
				final MdNode ref = MdFactory.eINSTANCE.createMdNode();
				((InternalEObject) ref).eSetProxyURI(e.getValue());
				mdLinkFactory.storeMdRef(ref, e.getKey());

				udfVariableRequired.put(e.getKey(), e.getValue());
			}
		}
		catch (final Exception ex) {
			throw new MappingBuildException("Failed to find Variables used by UDF", ex);
		}
	}

	/**
	 * Order matters. Steps must all exist before refineSteps, since LOAD and REJECT look up the
	 * steps of integration templates. Joins are created by createMdFields, and their sides can be
	 * resolved only after createMdSources has tracked every source. Expression resolution and
	 * variable handling run on the finished steps.
	 */
	public void buildModel() {
		getSortedTemplate().forEach(this::createStep);
		getSortedTemplate().stream().forEach(this::refineSteps);

		final LoadVisitor loadVisitor = LoadVisitor.of(this);
		final IntegrationVisitor integrationVisitor = IntegrationVisitor.of(this);
		final RejectVisitor rejectVisitor = RejectVisitor.of(this);

		createMdFields(loadVisitor, integrationVisitor, rejectVisitor);
		createMdSources(loadVisitor, integrationVisitor);
		// A join side stays null when no tracked source of that container has the join's source
		// set name.
		for (final Entry<MdStep, Template> e : stepsByTpl.entrySet()) {
			for (final MdJoin j : e.getKey().joins) {
				j.leftSource = findSource4Join(e.getKey(), (IMetaData) j.leftContainer, j.expression.sourceSetName);
				j.rightSource = findSource4Join(e.getKey(), (IMetaData) j.rightContainer, j.expression.sourceSetName);
			}
		}

		ExpressionsResolver.of(this).resolve();
		handleVariables();
	}

	private MdModel.MdSource findSource4Join(final MdStep owner, final IMetaData container, final String sourceSetName) {
		return mdSourceTracker.find(owner, (IContainer) container, sourceSetName);
	}

	/**
	 * A DIRECT source reads the container's metadata itself instead of a step's output. For a
	 * Datastore that is its basic ref. For other metadata it is the stage override or else its own
	 * ref. A container of neither kind gets no target. The optional step supplies only stepName.
	 */
	MdModel.MdSource createMdSourceDirect(final IContainer sourceContainer, final Optional<MdStep> step, final String sourceSetName) {
		final MdModel.MdSource md = new MdModel.MdSource();
		md.sourceMode = MdSourceMode.DIRECT;
		if (sourceContainer instanceof final Datastore d) {
			md.setTargetMd(delegate(d::basicGetRef));
		}
		else if (sourceContainer instanceof final IMetaData sc) {
			// getOrDefault evaluates sc.getRef() and its MdNode cast even when an override exists.
			final EObject ref = stageObjectTypeMdNode.getOrDefault(sc, (MdNode) sc.getRef());
			md.setTargetMd(delegate(() -> ref));
		}

		md.name = sourceContainer.getAlias().toString();
		if (step.isPresent()) {
			md.stepName = step.get().name;
		}
		md.tags = sourceContainer.getTag().stream().map(Object::toString).collect(Collectors.toList());
		md.sourceSetName = sourceSetName;
		return md;
	}

	/**
	 * A STEP source reads from the output of the provider step. Its name equals the step name, so
	 * its result key in computeMdSources is "stepName/sourceSetName".
	 */
	private MdModel.MdSource createMdSource(final MdStep step, final String sourceSetName, final IContainer sourceContainer) {
		final MdModel.MdSource md = new MdModel.MdSource();
		md.sourceMode = MdSourceMode.STEP;
		md.name = step.name;
		md.stepName = step.name;
		md.sourceSetName = sourceSetName;
		md.number = step.number;
		if (sourceContainer != null) {
			md.tags = sourceContainer.getTag().stream().map(Object::toString).collect(Collectors.toList());
		}
		return md;
	}

	/**
	 * For each set descriptor, this collects the containers of logical fields used by the set's
	 * clauses and expressions. The integration target itself is skipped. For each remaining
	 * container it decides between a step source and a direct one, depending on whether the
	 * container is on the same staging connection as the target. Results are keyed by
	 * "name/sourceSetName" in a LinkedHashMap, so a repeated key replaces the earlier source but
	 * keeps its first position.
	 */
	private Collection<MdModel.MdSource> computeMdSources(final MdStep owner, final IntegrationData integrationData) {
		final java.util.Map<String, MdModel.MdSource> res = new LinkedHashMap<>();

		for (final Entry<SetDescriptor, SetData> entry : integrationData.dataPerSet.entrySet()) {
			final java.util.Map<IContainer, Collection<ILogicalField>> sourceContainers = new HashMap<>();
			entry
			.getValue()
			.clauses
			.stream()
			.flatMap(i -> buildHelper.getSourceRef(i).stream())
			.map(RItem::getDataModel)
			.filter(ILogicalField.class::isInstance)
			.forEach(f -> sourceContainers.computeIfAbsent((IContainer) f.eContainer(), k -> new HashSet<>()).add((ILogicalField) f));

			entry
			.getValue()
			.expressionsPerSet
			.stream()
			.flatMap(i -> buildHelper.getSourceRef(i).stream())
			.map(RItem::getDataModel)
			.filter(ILogicalField.class::isInstance)
			.forEach(f -> sourceContainers.computeIfAbsent((IContainer) f.eContainer(), k -> new HashSet<>()).add((ILogicalField) f));

			// Containers of the filtering data sets of Operator clauses; their sources are flagged
			// filteringSource further down.
			final Set<IContainer> filteringSources = entry
					.getValue()
					.clauses
					.stream()
					.filter(Operator.class::isInstance)
					.map(Operator.class::cast)
					.flatMap(o -> o.getFilteringDataSet().getContainer().stream())
					.collect(Collectors.toSet());

			final String sourceSetName = entry.getValue().sourceSetName;
			// Per set, records the containers or provider steps already turned into a source, so a
			// second container served by the same provider adds no duplicate entry.
			Set<Object> handled = new HashSet<>();
			// The target's connection, evaluated on staging, is compared with each source
			// container's connection to tell local sources from ones that must be loaded.
			final String integrationConnectionId = buildHelper
					.getMapAPI()
					.getMdEvaluator()
					.evaluateConnectionId((IContainer) integrationData.template.getMapReference().getTargetRef().get(0), EvaluationLocation.ON_STAGING);
			for (final IContainer c : sourceContainers.keySet()) {
				if (c == integrationData.template.getMapReference().getTargetRef().get(0)) {
					continue;
				}

				MdModel.MdSource md = null;
				final String sourceConnectionId = buildHelper
						.getMapAPI()
						.getMdEvaluator()
						.evaluateConnectionId(c, EvaluationLocation.ON_STAGING);

				boolean isDirectDatastore = false;
				// Same connection, so no load step is needed: the container is read in place or
				// from an earlier staging or serde step.
				if (integrationConnectionId.equals(sourceConnectionId)) {
					// A serde container must be produced by an earlier SERDE step other than the
					// owner; otherwise the build fails. A container repeated within the same set
					// is skipped.
					if (c instanceof ISerde) {
						Optional<MdStep> providerStep = steps
								.entrySet()
								.stream()
								.filter(e -> e.getValue() != owner)
								.filter(e -> e.getKey().getMapReference().getTemplateType() == RTemplate.Type.SERDE)
								.filter(e -> e.getKey().getMapReference().getTargetRef().contains(c))
								.filter(e -> isBefore(e.getValue(), owner))
								.map(java.util.Map.Entry::getValue)
								.findFirst();
						if (providerStep.isPresent() == false) {
							throw new MappingBuildException("unexpected");
						}
						if (!handled.add(c)) {
							md = res.get(providerStep.get().name + "/" + sourceSetName);
							continue;
						}
						else {
							md = createMdSource(providerStep.get(), sourceSetName, c);
						}
					}
					else {
						// Looks for an earlier STAGING or SERDE step that targets the container.
						// When one is found, a Datastore, or a Query not generated as a query, is
						// still read directly, tagged with that step's name. Anything else reads
						// the step's output.
						Optional<MdStep> providerStep = steps
								.entrySet()
								.stream()
								.filter(e -> e.getValue() != owner)
								.filter(e -> e.getKey().getMapReference().getTemplateType() == RTemplate.Type.STAGING
										|| e.getKey().getMapReference().getTemplateType() == RTemplate.Type.SERDE)
								.filter(e -> buildHelper.getMapAPI().getTargetRef(e.getKey()).contains(c))
								.filter(e -> isBefore(e.getValue(), owner))
								.map(Entry::getValue)
								.findFirst();

						if (providerStep.isPresent()) {
							if ((c instanceof Datastore
								|| c instanceof Query q && !Utils.isGeneratedAsQuery(q)
							)) {
								md = createMdSourceDirect(c, providerStep, sourceSetName);
								isDirectDatastore = true;
							}
							else {
								md = createMdSource(providerStep.get(), sourceSetName, c);
							}
						}
						else {
							// No staging or serde provider: the source is direct, and stepName
							// comes from an earlier integration step that writes the container, if
							// there is one.
							providerStep = steps
									.entrySet()
									.stream()
									.filter(e -> e.getKey().getMapReference().getTemplateType().isIntegration())
									.filter(e -> buildHelper.getMapAPI().getTargetRef(e.getKey()).contains(c))
									.filter(e -> isBefore(e.getValue(), owner))
									.map(Entry::getValue)
									.findFirst();

							md = createMdSourceDirect(c, providerStep, sourceSetName);
							isDirectDatastore = true;
						}
					}

					// An explicit container order overrides the source's default order.
					if (c.getOrder() != null) {
						md.order = c.getOrder().intValue();
					}
				}
				else {
					// Different connection: the data must arrive through an earlier LOAD step that
					// references the container and loads into this owner's target. If there is
					// none, an earlier STAGING or SERDE step targeting the container is used.
					Optional<MdStep> providerStep = steps
							.entrySet()
							.stream()
							.filter(e -> e.getKey().getMapReference().getTemplateType() == RTemplate.Type.LOAD)
							.filter(e -> buildHelper.getMapAPI().getRef(e.getKey()).contains(c) && buildHelper
									.getMapAPI()
									.getTargetRef(e.getKey())
									.contains(stepsByTpl.get(owner).getMapReference().getTargetRef().get(0)))
							.filter(e -> isBefore(e.getValue(), owner))
							.map(Entry::getValue)
							.findFirst();
					if (providerStep.isPresent() == false) {
						providerStep = steps
								.entrySet()
								.stream()
								.filter(e -> e.getKey().getMapReference().getTemplateType() == RTemplate.Type.STAGING
										|| e.getKey().getMapReference().getTemplateType() == RTemplate.Type.SERDE)
								.filter(e -> buildHelper.getMapAPI().getTargetRef(e.getKey()).contains(c))
								.filter(e -> isBefore(e.getValue(), owner))
								.map(Entry::getValue)
								.findFirst();
					}
					// With noLoad set, a container generated as a datastore ignores the provider
					// and is read directly. Several containers loaded by one step share one
					// source; later ones are only tracked against the existing entry.
					if (providerStep.isPresent() && (!integrationData.noLoad || !Utils.isGeneratedAsDatastore(c))) {
						if (!handled.add(providerStep.get())) {
							md = res.get(providerStep.get().name + "/" + sourceSetName);
							mdSourceTracker.track(owner, md, c);
							continue;
						}
						md = createMdSource(providerStep.get(), sourceSetName, c);
						if (c.getOrder() != null) {
							md.order = c.getOrder().intValue();
						}
					}
					else {
						if (!handled.add(c)) {
							md = res.get(c.getAlias().toString() + "/" + sourceSetName);
							continue;
						}
						else {
							// The integration-step search runs only when no provider was found. If
							// a provider was skipped because of noLoad, its name still becomes the
							// direct source's stepName.
							if (providerStep.isEmpty()) {
								providerStep = steps
										.entrySet()
										.stream()
										.filter(e -> e.getKey().getMapReference().getTemplateType().isIntegration())
										.filter(e -> buildHelper.getMapAPI().getTargetRef(e.getKey()).get(0) == c)
										.filter(e -> isBefore(e.getValue(), owner))
										.map(Entry::getValue)
										.findFirst();
							}
							md = createMdSourceDirect(c, providerStep, sourceSetName);
							isDirectDatastore = true;
						}
					}
				}
				// CDC is set only on direct sources of containers generated as datastores. It is
				// true only for a Datastore with CDC enabled.
				if (isDirectDatastore && Utils.isGeneratedAsDatastore(c)) {
					md.cdc = c instanceof Datastore ds && ds.isUseCDC();
				}
				if (filteringSources.contains(c)) {
					md.filteringSource = true;
				}

				res.put(md.name + "/" + sourceSetName, md);
				mdSourceTracker.track(owner, md, c);
			}
		}

		return res.values();
	}

	/**
	 * Callers pass the candidate provider first and the owner second. The answer comes from
	 * belongsToPrevious on the owner's process-graph node, given the candidate's node.
	 */
	boolean isBefore(final MdStep currentStep, final MdStep step) {
		final TemplateSorter.ProcessGraphStep current = templateSorter.tplToProcessGraphStep.get(stepsByTpl.get(currentStep));
		final TemplateSorter.ProcessGraphStep tested = templateSorter.tplToProcessGraphStep.get(stepsByTpl.get(step));

		return tested.belongsToPrevious(current);
	}

	/**
	 * The source containers of a load step come from its work fields, its source-side expressions,
	 * and its joins and filters. A Datastore, or a container with a stage override, is read
	 * directly, and a Datastore also carries its CDC flag. Any other container must be the target
	 * of an earlier integration step, or the build fails. Load sources have no source set name.
	 */
	private Set<MdSource> computeMdSources(final MdStep owner, final LoadData data) {
		final java.util.Map<IContainer, Collection<ILogicalField>> sourceContainers = new HashMap<>();
		data.fieldsFromWrk.stream().forEach(f -> sourceContainers.computeIfAbsent((IContainer) f.eContainer(), k -> new HashSet<>()).add(f));
		data.expressionOnSrc
		.stream()
		.flatMap(e -> buildHelper.getSourceRef(e).stream())
		.map(RItem::getDataModel)
		.filter(ILogicalField.class::isInstance)
		.forEach(f -> sourceContainers.computeIfAbsent((IContainer) f.eContainer(), k -> new HashSet<>()).add((ILogicalField) f));

		final List<Clause> clauses = new ArrayList<>();
		clauses.addAll(data.joins);
		clauses.addAll(data.filters);

		for (final Clause c : clauses) {
			buildHelper
			.getSourceRef(c)
			.stream()
			.map(RItem::getDataModel)
			.filter(ILogicalField.class::isInstance)
			.forEach(f -> sourceContainers.computeIfAbsent((IContainer) f.eContainer(), k -> new HashSet<>()).add((ILogicalField) f));
		}

		final Set<MdModel.MdSource> res = new LinkedHashSet<>();
		for (final Entry<IContainer, Collection<ILogicalField>> entry : sourceContainers.entrySet()) {
			// Computed for every container, including direct ones, so a direct source still
			// records the name of the integration step that writes its container.
			final Optional<MdModel.MdStep> providerStep = steps
					.entrySet()
					.stream()
					.filter(e -> isBefore(e.getValue(), owner))
					.filter(e -> e.getKey().getMapReference().getTemplateType().isIntegration()
							&& buildHelper.getMapAPI().getTargetRef(e.getKey()).get(0) == entry.getKey())
					.map(Entry::getValue)
					.findFirst();

			MdModel.MdSource md = null;
			if (entry.getKey() instanceof Datastore || stageObjectTypeMdNode.get(entry.getKey()) != null) {
				md = createMdSourceDirect(entry.getKey(), providerStep, null);
				res.add(md);
				if (entry.getKey() instanceof final Datastore ds) {
					md.cdc = ds.isUseCDC();
				}
			}
			else {
				if (providerStep.isEmpty()) {
					throw new MappingBuildException(String.format("Could not find integration step for IContainer %s", entry.getKey().getAlias()));

				}
				md = createMdSource(providerStep.get(), null, entry.getKey());
				res.add(md);
			}
			mdSourceTracker.track(owner, md, entry.getKey());
		}

		return res;
	}

	/**
	 * Fields are created per target set descriptor, in descriptor order. Within each set, the
	 * target's logical fields are taken in FieldComparator order, and only those whose expression
	 * for that set the visitor selected are kept. Filters, joins, target filters and operator
	 * filters follow for each set, then serde output fields; every field is added to the step.
	 */
	private List<MdModel.MdField> createIntegrationFields(
			final com.zenriza.map.Template tpl,
			final MdStep step,
			final IntegrationData data) {
		final String connectionId = tpl.getAPI()
				.getMdEvaluator().evaluateConnectionId((IContainer) tpl.getMapReference().getTargetRef().get(0), EvaluationLocation.ON_STAGING);
		final List<MdModel.MdField> createdFields = new ArrayList<>();
		final IContainer trg = (IContainer) tpl.getMapReference().getTargetRef().get(0);
		for (final SetDescriptor setDesc : trg.getSetDescriptor()) {
			final SetData setData = data.dataPerSet.get(setDesc);
			final String sourceSetName = setData.sourceSetName;

			// In noLoad mode, when the set name came from noLoad, an expression keeps the set name
			// only if its real source refs include a logical field. Constant-only expressions get
			// null. Joins and operator filters always use the plain set name.
			final Function<IReferencable<? extends RUsage>, String> sourceSetNameFunction = expr -> {
				if (data.noLoad && setData.sourceSetNameFromNoLoad) {
					return expr.getMapReference()
							.getRealSourceRef()
							.stream()
							.anyMatch(r -> r.getDataModel() instanceof ILogicalField) ? sourceSetName : null;
				}
				else {
					return sourceSetName;
				}
			};

			trg
			.getLogicalField()
			.stream()
			.sorted(new FieldComparator(buildHelper.getMapAPI()))
			.forEach(f -> {
				final Expression expr = f.getExpression(setDesc);
				if (!setData.expressionsPerSet.contains(expr)) {
					return;
				}

				final MdField integrationField = mdFieldFactory
						.createIntegrationField(connectionId, data.noLoad, fieldSequence, expr, sourceSetNameFunction, setData.extraStaticFields.get(expr));
				// Only the first set descriptor registers the listener that copies the field's
				// work name into the stage node's "name" attribute, so the node is not given a
				// listener once per set.
				if (f instanceof final IMetaData metaData) {
					final MdNode mdNode = stageObjectTypeMdNode.get(metaData);
					if (setDesc == trg.getSetDescriptor().get(0) && mdNode != null) {
						integrationField.workNameListeners.add(() -> MdNodeFactory.addStringAttribute(mdNode, "name", integrationField.getWorkName()));
					}

				}
				createdFields.add(integrationField);
			});

			setData
			.clauses
			.stream()
			.filter(Filter.class::isInstance)
			.map(Filter.class::cast)
			.map(c -> MdClauseFactory.createFilter(clauseIdGenerator, c, sourceSetNameFunction))
			.forEach(f -> step.filters.add(f));

			setData
			.clauses
			.stream()
			.filter(Join.class::isInstance)
			.map(Join.class::cast)
			.map(c -> MdClauseFactory.createJoin(clauseIdGenerator, c, sourceSetName))
			.forEach(f -> step.joins.add(f));

			setData
			.clauses
			.stream()
			.filter(TargetFilter.class::isInstance)
			.map(TargetFilter.class::cast)
			.map(c -> MdClauseFactory.createTargetFilter(clauseIdGenerator, c, sourceSetNameFunction))
			.forEach(f -> step.filters.add(f));

			setData
			.clauses
			.stream()
			.filter(Operator.class::isInstance)
			.map(Operator.class::cast)
			.map(c -> MdClauseFactory.createFilter(clauseIdGenerator, c, sourceSetName))
			.forEach(f -> step.filters.add(f));
		}

		data
		.serdeUsedOutputFields
		.stream()
		.map(f -> mdFieldFactory.createIntegrationSerdeField(connectionId, fieldSequence, f))
		.forEach(createdFields::add);

		createdFields.stream().forEach(f -> step.fields.add(f));
		return createdFields;
	}

	/**
	 * Source-side expressions come first, then work fields, each sorted by its own comparator and
	 * drawing from the shared fieldSequence. Joins and filters are created with a null set name.
	 */
	private List<MdField> createLoadFields(final Template tpl, final MdStep step, final LoadData loadData) {
		final String locationConnectionId = buildHelper.getMapAPI().getMdEvaluator().evaluateConnectionId((IContainer) tpl.getMapReference().getTargetRef().get(0),
				EvaluationLocation.ON_STAGING);
		final Stream<MdField> streamSrc = loadData
				.expressionOnSrc
				.stream()
				.sorted(new ExpressionComparator(buildHelper.getMapAPI()))
				.map(e -> mdFieldFactory.createLoadFieldOnSrc(locationConnectionId, fieldSequence, e, loadData.extraStaticFields.get(e)));
		final Stream<MdField> streamWrk = loadData
				.fieldsFromWrk
				.stream()
				.sorted(new FieldComparator(buildHelper.getMapAPI()))
				.map(e -> mdFieldFactory.createLoadFieldOnWrk(locationConnectionId, fieldSequence, e));

		final List<MdField> res = Stream.concat(streamSrc, streamWrk).collect(Collectors.toList());
		res.forEach(f -> step.fields.add(f));

		loadData.joins.stream().map(join -> MdClauseFactory.createJoin(clauseIdGenerator, join, null)).forEach(j -> step.joins.add(j));
		loadData.filters.stream().map(f -> MdClauseFactory.createFilter(clauseIdGenerator, f, null)).forEach(f -> step.filters.add(f));

		return res;
	}

	private void addStagingAssets(final Template tpl) {
		final MdStep step = steps.get(tpl);
		// A STAGING step's first target must be a Query, or the cast throws.
		step.stageSetDescriptorExpression = ((Query) buildHelper.getMapAPI().getTargetRef(tpl).get(0)).getSubExpression();
	}

	private void addIntegrationAssets(final Template tpl) {
		final MdStep step = steps.get(tpl);
		final IContainer trgContainer = (IContainer) buildHelper.getMapAPI().getTargetRef(tpl).get(0);
		if (trgContainer instanceof Datastore) {
			final Datastore ds = (Datastore) trgContainer;
			// Only a Datastore target whose update key reference is explicitly set passes it to
			// the step.
			if (ds.eIsSet(MapPackage.eINSTANCE.getDatastore_UpdateKeyRef())) {
				step.setIntegrationUpdateKeyRef(delegate(ds::getUpdateKeyRef));
			}
		}
	}

	/**
	 * Maps each target to its integration template and then to that template's step; targets
	 * without an integration template are dropped. The steps must already exist, which buildModel
	 * guarantees by creating all steps first.
	 */
	private void addIntegrationAsset(final Template tpl) {
		final MdStep step = steps.get(tpl);
		step.integrationSteps = buildHelper
				.getMapAPI()
				.getTargetRef(tpl)
				.stream()
				.map(t -> mapModel.getIntegrationTemplate(t))
				.filter(t -> t != null)
				.map(t -> steps.get(t))
				.collect(Collectors.toList());
	}

	private void addSerdeAsset(final Template tpl) {
		final MdStep step = steps.get(tpl);
		final Object targetRef = buildHelper.getMapAPI().getTargetRef(tpl).get(0);
		if (targetRef instanceof final Outliner outliner) {
			step.setSerdeOutputField(delegate(outliner::getOutputFieldsReference));
		}
		// Both checks read the same first target ref, so a target that is both an Outliner and an
		// Inliner sets both fields.
		final Object inputRef = buildHelper.getMapAPI().getTargetRef(tpl).get(0);
		if (inputRef instanceof final Inliner inliner) {
			step.setSerdeInputField(delegate(inliner::getInputFieldsReference));
		}
	}

	/**
	 * The number comes from the sequence of the template's type, and any other type stops the
	 * build. The target metadata is the staging area for a LOAD whose target has one. Otherwise it
	 * is the stage override, or else the target's own ref.
	 */
	private void createStep(final Template tpl) {
		final MdStep step = new MdStep();
		int number = -1;

		final IContainer tplTrgContainer = (IContainer) buildHelper.getMapAPI().getTargetRef(tpl).get(0);
		final RTemplate.Type tplType = tpl.getMapReference().getTemplateType();
		switch (tplType) {
		case LOAD:
			number = loadSequence.getNext();
			break;
		case REJECT:
			number = rejectSequence.getNext();
			break;
		case INTEGRATION:
			number = integrationSequence.getNext();
			break;
		case STAGING:
			number = stageSequence.getNext();
			break;
		case SERDE:
			number = serdeSequence.getNext();
			break;
		default:
			throw new MappingBuildException(String.format("Unsupported template type %s", tplType.name()));
		}

		EObject targetMd;
		if (tplType == Type.LOAD && tplTrgContainer.hasStagingArea()) {
			targetMd = tplTrgContainer.getStagingArea();
		}
		else {
			EObject node = stageObjectTypeMdNode.get(tplTrgContainer);
			if (node == null) {
				node = ((IMetaData) tplTrgContainer).basicGetRef();
			}
			targetMd = node;
		}

		// The name is the prefix, then the number (left out when 0), then "_" and the template
		// name with its first "<capital><digits>_" match removed. For example "A12_ORDERS" with
		// number 3 gives "<prefix>3_ORDERS". The match can occur anywhere, so "MY_T1_X" becomes
		// "MT1_X".
		step.name = Utils.truncation(String.format("%s%s_%s", tplType.getProcessStepNamePrefix(), number == 0 ? "" : Integer.toString(number), tpl
				.getName()
				.replaceFirst("[A-Z][0-9]*_", "")));
		step.number = number;
		step.templateType = tplType;
		step.setTargetMd(delegate(() -> targetMd));
		steps.put(tpl, step);
		stepsByTpl.put(step, tpl);
		// A later step with the same name replaces the earlier one in this lookup.
		stepsByName.put(step.name, step);
	}

	Collection<MdStep> getSteps() {
		return steps.values();
	}

	/**
	 * If the node's cached "INTERNAL_RESERVED_WORDS" XPath yields a collection that contains
	 * baseName, the name is prefixed with "A_", so "ORDER" becomes "A_ORDER". The collection is
	 * copied so the add test leaves it unchanged. Non-MdNode targets, non-collection results and
	 * XPath failures return the name as is.
	 */
	public static String replaceReservedWords(final String baseName, final EObject targetMd) {
		if (targetMd instanceof final MdNode mdNode) {
			final Object reservedWords;
			try {
				reservedWords = mdNode.evaluateXpathExpressionMdSetCached("INTERNAL_RESERVED_WORDS");
				if (reservedWords instanceof final Collection<?> c) {
					final Set<Object> set = new HashSet<>(c);
					if (set.add(baseName)) {
						return baseName;
					}
					return String.format("A_%s", baseName);
				}
			}
			catch (final XPathExpressionException e) {
			}
		}
		return baseName;
	}

	class MdSourceTracker {
		java.util.Map<MdStep, java.util.Map<IContainer, Collection<MdSource>>> sourcesMap = new HashMap<>();

		/**
		 * One container can map to several sources within a step, one per source set name.
		 */
		void track(final MdStep owner, final MdSource src, final IContainer container) {
			sourcesMap
			.computeIfAbsent(owner, k -> new HashMap<>())
			.computeIfAbsent(container, k -> new HashSet<>())
			.add(src);
		}

		/**
		 * Returns any tracked source whose set name equals the given one, where null matches null,
		 * and returns null when none matches. The owner must have been tracked before.
		 */
		MdModel.MdSource find(final MdStep owner, final IContainer container, final String sourceSetName) {
			final Optional<MdSource> opt = sourcesMap
					.get(owner)
					.getOrDefault(container, Collections.emptySet())
					.stream()
					.filter(src -> Objects.equals(src.sourceSetName, sourceSetName))
					.findAny();
			if (opt.isPresent()) {
				return opt.get();
			}
			return null;
		}
	}

	/**
	 * Puts SERDE steps ahead of every other step and orders steps of the same group by their
	 * position in the process-graph sort. That position is snapshotted in legacySorted when the
	 * comparator is built.
	 */
	private class LegacyStepComparator implements Comparator<Entry<Template, MdStep>> {
		List<Entry<Template, MdStep>> legacySorted;

		public LegacyStepComparator() {
			final List<Template> graphSortedTpl = templateSorter.getSortedTemplates();
			// Templates missing from the graph order get index -1 and therefore sort first.
			legacySorted = steps
					.entrySet()
					.stream()
					.sorted((e1, e2) -> Integer.compare(graphSortedTpl.indexOf(e1.getKey()), graphSortedTpl.indexOf(e2.getKey())))
					.collect(Collectors.toList());
		}

		@Override
		public int compare(final Entry<Template, MdStep> e1, final Entry<Template, MdStep> e2) {
			final Type t1 = buildHelper.getMapAPI().getTemplateType(e1.getKey());
			final Type t2 = buildHelper.getMapAPI().getTemplateType(e2.getKey());

			if (t1 == RTemplate.Type.SERDE) {
				if (t2 != RTemplate.Type.SERDE) {
					return -1;
				}
			}
			else if (t2 == RTemplate.Type.SERDE) {
				return 1;
			}
			// indexOf relies on Entry equality against the snapshot, and each comparison costs a
			// linear scan.
			return Integer.compare(legacySorted.indexOf(e1), legacySorted.indexOf(e2));
		}
	}
}
