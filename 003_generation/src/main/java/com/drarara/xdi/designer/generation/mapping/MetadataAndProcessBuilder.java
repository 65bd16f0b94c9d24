/*
 * Generates, from one mapping model, a flow metadata tree (md resource) and an executable action
 * process (proc resource), then saves both. All of the work happens in the constructor, which
 * build() calls: it sets up an EMF resource set, generates staging metadata, reads UDF prefixes,
 * numbers every template, builds a parent/child graph of SubDataSet nodes, creates variable
 * actions, and calls addStep for each template with its parents first. Load steps fill shared maps
 * (loaded columns, expressionToLoadField, fieldToSourceStepName) that the integration steps built
 * after them read to name the columns they consume, so that order matters. Afterwards the actions
 * are linked, ordered by container priority, pruned of implied links and flattened before saving.
 */
package com.drarara.xdi.designer.generation.mapping;

import com.zenriza.gmf.proc.Action;
import com.zenriza.gmf.proc.ActionCode;
import com.zenriza.gmf.proc.ActionProcess;
import com.zenriza.gmf.proc.ActionProcessRef;
import com.zenriza.gmf.proc.AltId;
import com.zenriza.gmf.proc.DocumentRoot;
import com.zenriza.gmf.proc.Link;
import com.zenriza.gmf.proc.LinkType;
import com.zenriza.gmf.proc.MandatoryType;
import com.zenriza.gmf.proc.MetaDataLink;
import com.zenriza.gmf.proc.Parameter;
import com.zenriza.gmf.proc.ParameterType;
import com.zenriza.gmf.proc.ProcFactory;
import com.zenriza.gmf.proc.ProcPackage;
import com.zenriza.gmf.proc.SubActionProcess;
import com.zenriza.gmf.proc.VisibilityType;
import com.zenriza.gmf.proc.impl.MetaDataLinkImpl;
import com.zenriza.gmf.proc.util.ProcResourceFactoryImpl;
import com.zenriza.libraries.build.parser.sql.FunctionParser;
import com.zenriza.map.Clause;
import com.zenriza.map.Constraint;
import com.zenriza.map.DataSet;
import com.zenriza.map.Datastore;
import com.zenriza.map.Expression;
import com.zenriza.map.Field;
import com.zenriza.map.Filter;
import com.zenriza.map.IContainer;
import com.zenriza.map.ILogicalField;
import com.zenriza.map.IMetaData;
import com.zenriza.map.IReferencable;
import com.zenriza.map.Inliner;
import com.zenriza.map.InputParameter;
import com.zenriza.map.Join;
import com.zenriza.map.JoinLocation;
import com.zenriza.map.JoinMode;
import com.zenriza.map.Map;
import com.zenriza.map.MapLocation;
import com.zenriza.map.MapModelItem;
import com.zenriza.map.MapPackage;
import com.zenriza.map.Operator;
import com.zenriza.map.Outliner;
import com.zenriza.map.Query;
import com.zenriza.map.QueryField;
import com.zenriza.map.RejectNullValueType;
import com.zenriza.map.SerdeField;
import com.zenriza.map.SetDescriptor;
import com.zenriza.map.TargetFilter;
import com.zenriza.map.Template;
import com.zenriza.map.UDFRef;
import com.zenriza.map.Variable;
import com.zenriza.map.api.BuildHelper;
import com.zenriza.map.api.IMapAPI;
import com.zenriza.map.api.IMetaDataInformationsProvider;
import com.zenriza.map.api.RefRelationHelper;
import com.zenriza.map.compute.graph.builder.FlowGraphBuilder;
import com.zenriza.map.ref.RExpression;
import com.zenriza.map.ref.RSourceItem;
import com.zenriza.map.ref.RTemplate;
import com.zenriza.map.ref.RUsage;
import com.zenriza.map.util.InheritanceHelper;
import com.zenriza.map.util.UDFRequirementFinder;
import com.drarara.xdi.designer.core.collections.BidiMap;
import com.drarara.xdi.designer.core.models.BuiltPlatformResourceURIHandler;
import com.drarara.xdi.designer.core.models.IndyResourceUtil;
import com.drarara.xdi.designer.core.models.InternalResourceURIConverter;
import com.drarara.xdi.designer.core.services.ICacheService;
import com.drarara.xdi.designer.core.services.IRegistryService;
import com.drarara.xdi.designer.core.services.XDIModelURIResolver;
import com.drarara.xdi.designer.core.services.cache.CacheHelper;
import com.drarara.xdi.designer.core.services.registry.UDF;
import com.drarara.xdi.designer.core.utils.E4InjectorHelper;
import com.drarara.xdi.designer.generation.mapping.internal.TemplateParser;
import com.drarara.xdi.designer.generation.mapping.internal.TemporaryFolderOutputURIConverter;
import com.torrimex.md.Attribute;
import com.torrimex.md.MdFactory;
import com.torrimex.md.MdLink;
import com.torrimex.md.MdNode;
import com.torrimex.md.MdPackage;
import com.torrimex.md.MdRootNode;
import com.torrimex.md.util.MdFactoryHelper;
import com.torrimex.md.util.StbMdResourceFactoryImpl;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.xml.namespace.QName;

import org.eclipse.core.runtime.Assert;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.URIHandler;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.emf.ecore.xml.type.XMLTypeFactory;

/**
 * An instance is used once: its constructor runs the whole generation, and the fields below are
 * working state shared by the step builders, part of which is cleared when it ends.
 */
public class MetadataAndProcessBuilder {

	public static final String BUILDER_VERSION = "1";
	/**
	 * Def types of the md nodes emitted for step sources, step fields and extra static field
	 * relations; addLoadNodes derives its filter node type from MD_SOURCE_TYPE by swapping the
	 * ".source" ending for ".filter".
	 */
	private static final String MD_SOURCE_TYPE = "com.torrimex.flow.source";
	private static final String MD_FIELD_TYPE = "com.torrimex.flow.field";
	private static final String MD_ADD_NODE_TYPE = "com.torrimex.flow.extrafield";

	/**
	 * Short codes of attributes that carry an object reference (mdFieldRef, outputStructureRef) or
	 * a boolean flag (output, input) instead of free text.
	 */
	private static final String ATT_MD_FIELD_REF = "mdFieldRef";
	private static final String ATT_OUTPUT_STRUCTURE_REF = "outputStructureRef";
	private static final String ATT_OUTPUT = "output";
	private static final String ATT_INPUT = "input";
	/**
	 * Marker that parseInternalExpression puts in place of escaped commas outside quotes in UDF
	 * expressions, so FunctionParser does not split arguments there; each marker becomes a plain
	 * comma again afterwards.
	 */
	private static final String EMBEDDED_COMMA_REPLACE = "¤¤embeddedComma¤¤"; 

	@Deprecated
	static final String I_TP_RDBMS_INTEGRATING = "I-TP.RDBMS.INTEGRATING";
	@Deprecated
	static final String I_TP_RDBMS_PREPARING = "I-TP.RDBMS.PREPARING";
	@Deprecated
	static final String L_TP_RDBMS_LOADING = "L-TP.RDBMS.LOADING";
	@Deprecated
	static final String L_TP_RDBMS_CLEANING = "L-TP.RDBMS.CLEANING";
	@Deprecated
	static final String C_TP_RDBMS = "C-TP.RDBMS";

	/**
	 * Attribute code naming the set a node belongs to; written for targets with several set
	 * descriptors and for the load source sets of noLoad integrations.
	 */
	final private static String sourceSetAttrCode = "sourceSet";
	
	/**
	 * Assigned in the constructor only after staging metadata and UDF setup; getTemplate,
	 * createStep and getProcessId read it, so nothing that uses them may run earlier.
	 */
	Map map;
	HashMap<DataSet, List<Template>> datasetTemplate = new HashMap<DataSet, List<Template>>();

	/**
	 * Container to the integration, staging or outlining template that produces it; filled for
	 * templates whose name starts with "I" while templates are numbered, and again in
	 * addIntegrationStep, then read for step names and for the SubDataSet graph.
	 */
	HashMap<IContainer, Template> targetTemplate = new HashMap<>();
	HashMap<IContainer, Template> rejectTemplate = new HashMap<>();
	/**
	 * Bidirectional so the constructor can go from an integration action back to its container
	 * when ordering by priority; a present entry also stops addIntegrationStep from building a
	 * second integration for the same target.
	 */
	BidiMap<IContainer, Action> targetIntegrationAction = new BidiMap<>();
	/**
	 * Holds the reject ref made for a target, so only the first REJECT template aimed at a
	 * container gets a ref and a step.
	 */
	HashMap<IContainer, Action> targetRejectAction = new HashMap<>();
	/**
	 * Marks load templates already built, so addLoadStep returns early on a second call for the
	 * same template.
	 */
	HashMap<Template, Action> loadAction = new HashMap<>();


	
	/**
	 * Md nodes made for staging objects; lookups that return null fall back to the model element's
	 * own ref throughout the builder.
	 */
	StageMdGenerator.MdResources stageObjectTypeMdNode = null;
	private ActionProcess mainProcess;
	private MdRootNode mainMd;
	/**
	 * Suffix counter for generated "MD_n" link names; createMdLink(EObject) takes a number even
	 * when the ref already has a link, so the numbers in the output can have gaps.
	 */
	private int count = 0;
	/**
	 * Per-type counters for TemplateInfo.number, each starting at 1; integration and reject
	 * templates share integrationNb.
	 */
	private int loadNb = 1;
	private int stagingNb = 1;
	private int outlinerNb = 1;
	private int integrationNb = 1;
	/**
	 * Referenced object to its link name, so each object gets one MdLink in the root node however
	 * often it is referenced.
	 */
	HashMap<EObject, String> mdLink = new HashMap<EObject, String>();
	HashMap<String, String> mdLinkByID = new HashMap<String, String>();
	int mdCount = 0;
	/**
	 * Expression computed by a load step to "loadStep.column"; an integration step that finds its
	 * expression here refers to that quoted column instead of rewriting the expression.
	 */
	HashMap<Expression, String> expressionToLoadField = new HashMap<Expression, String>();
	/**
	 * Load step name to the aliases of its source containers; a load source is flagged as
	 * filtering only when all of these aliases are filtering sources.
	 */
	HashMap<String, List<String>> loadStepToSourceName = new HashMap<String, List<String>>();
	/**
	 * Keys are fields or expressions, hence Object; the value is the step whose output carries
	 * them.
	 */
	HashMap<Object, String> fieldToSourceStepName = new HashMap<Object, String>();
	/**
	 * Loaded work columns per connection id, shared between the load and staging steps that create
	 * them and the later steps that read them.
	 */
	LoadedFieldContainer loadedFieldContainer = new LoadedFieldContainer();
	/**
	 * Single counter behind every numbered work column, both through LoadedField.setFieldName and
	 * through direct numbering, so each work column number is unique within one build.
	 */
	int fieldCount = 0;
	/**
	 * Clause id to how often it has been used as an md node id, read by getClauseId.
	 */
	java.util.Map<String, Integer> ids = new HashMap<String, Integer>();
	/**
	 * Memo of createSubDataSet, one node per template; its values drive the final linking.
	 */
	HashMap<Template, SubDataSet> tplToSubDataSet = new HashMap<Template, SubDataSet>();

	/**
	 * Template info by step name, used to find the number of a load step that appears as a source.
	 */
	java.util.Map<String, TemplateInfo> templateInfosByName = new HashMap<>();
	java.util.Map<Template, TemplateInfo> templateInfos = new HashMap<>();

	private RefRelationHelper refHelper = new RefRelationHelper();
	private BuildHelper buildHelper;
	IMapAPI api;

	/**
	 * Variable alias to the md node URI a used UDF needs; stays empty when no UDF registry exists,
	 * and loses each entry matched by a map variable so only UDF-only variables remain.
	 */
	private java.util.Map<String, URI> variableManager4UDF = Collections.EMPTY_MAP;

	/**
	 * UDF prefix to "udf:<libId>_", the replacement FunctionParser applies to prefixed function
	 * calls.
	 */
	private HashMap<String, String> udfPrefixReplacement = new HashMap<String, String>();
	private IRegistryService registryService;

	private XDIModelURIResolver modelURIResolver;

	/**
	 * Column names for outliner fields, created while numbering SERDE templates; they name the
	 * columns the outlining step produces.
	 */
	private HashMap<ILogicalField, LoadedField> dummyLoadedFieldPerOutlinerFields = new HashMap<>();
	/**
	 * Per connection, the expression a load step uses for each outliner field it reloads.
	 */
	private OutlinerLoadedFieldTracker outlinerLoadedFieldTracker = new OutlinerLoadedFieldTracker();
	private ResourceSet resourceSet;
	/**
	 * Copied parameter to its template parameter; once all steps exist it is used to point each
	 * copy's ref at the copy of the parameter its original referred to.
	 */
	BidiMap<Parameter, Parameter> duplicatedActionProcessRefParameters = new BidiMap<>();
	/**
	 * Gives the input data sets for each set descriptor when integration fields are collected.
	 */
	FlowGraphBuilder.GraphNavigator navigator;
	Set<String> relationAlreadyExists = new HashSet<>();

	/**
	 * Links an action to a step node under the fixed name "REF".
	 */
	private void addMdREF(Action action, MdNode node) {
		addMdREFOnAction(action, node, "REF");
	}

	/**
	 * Returns the new link so callers can adjust it, as the variable actions do with their
	 * visibility.
	 */
	private MetaDataLink addMdREFOnAction(Action action, EObject node, String name) {
		MetaDataLink mdl = ProcFactory.eINSTANCE.createMetaDataLink();
		mdl.setName(new QName(name));
		action.getMetaDataLink().add(mdl);
		((MetaDataLinkImpl) mdl).setTarget(node);
		return mdl;
	}

	private void addStringAttributeIfNotNull(MdNode node, String code, String value) {
		if (value != null) {
			addStringAttribute(node, code, value);
		}
	}

	/**
	 * Creates a missing attribute with the full code "<defType>.<shortCode>", e.g. a node of def
	 * type "X" asked for "desc" gets "X.desc".
	 */
	private Attribute getOrCreateAttribute(MdNode node, String shortCode) {
		Attribute attr = node.getAttributeByShortCode(shortCode);
		if (attr == null) {
			attr = com.torrimex.md.util.MdFactoryHelper.createAttribute(node.getDefType() + "." + shortCode);
			node.getAttribute().add(attr);
		}
		return attr;
	}

	/**
	 * Replaces the value of an existing attribute, so the last write for a code wins.
	 */
	private void addStringAttribute(MdNode node, String code, String value) {
		Attribute attr = getOrCreateAttribute(node, code);
		attr.setValue(value);

	}

	/**
	 * Appends only values not yet present and keeps existing ones, so repeated calls with
	 * overlapping lists add nothing twice and order follows first appearance.
	 */
	private void addUnboudedStringAttribute(MdNode node, String code, List<String> values) {
		Attribute attr = getOrCreateAttribute(node, code);
		for (String s : values) {
			if (!attr.getValues().contains(s)) {
				attr.getValues().add(s);
			}
		}
	}

	/**
	 * Looks up the template's process step of the given type; an optional ref with no such step
	 * yields null, while a required one is created even without a target name. The ref is appended
	 * to the parent and gets copies of the target process parameters.
	 */
	private ActionProcessRef addProcessRef(Template tpl, ActionProcess parent, String name,
			TemplateParser.TPL_TYPE templateType, boolean optional, String id) {
		EObject target = null;
		if (tpl.getProcess() != null) {
			target = TemplateParser.getTplStepByType(tpl.getProcess(), templateType);
		}

		if (target == null && optional) {
			return null;
		}
		ActionProcessRef process = ProcFactory.eINSTANCE.createActionProcessRef();
		process.setName(name);
		if (target != null) {
			process.setTargetName(target);
		}
		process.setId(id);
		parent.getActionProcessRef().add(process);
		addParamters(process, tpl);
		return process;
	}

	/**
	 * The id is a name-based UUID of the map id, "-" and the step name, so one map gives the same
	 * step ids on every build; the step is appended to the root md node here.
	 */
	private MdNode createStep(String name, String description) {
		MdNode step = com.torrimex.md.util.MdFactoryHelper.createMdNode("com.torrimex.flow.step");
		step.setId( UUID.nameUUIDFromBytes((map.getId()+"-"+name).getBytes()).toString() );
		step.setName(name);
		addStringAttribute(step, "desc", description);
		mainMd.getNode().add(step);
		return step;
	}

	private String getProcessId() {
		return map.getId() + "-proc";
	}

	/**
	 * The "target" attribute points at the first target container, or at its staging area for a
	 * load step; without any target the value becomes "$null".
	 */
	private void setStepAttributes(MdNode step, Template tpl, RTemplate.Type type) {
		addStringAttribute(step, "type", type.getStepMdTypeAttributeValue());

		String firstTarget = null;
		if (api.getTargetRef(tpl).size() > 0) {
			for (IContainer eo : api.getTargetRef(tpl)) {
				if (type == RTemplate.Type.LOAD && eo.hasStagingArea()) {
					firstTarget = createMdLink(eo.getStagingArea());
				} else {
					firstTarget = createDatastoreMdLink(eo);
				}
				break;
			}
		}
		addStringAttribute(step, "target", "$" + firstTarget);
		addStringAttribute(step, "desc", tpl.getDescription());

		// Criteria are ";"-separated key=value pairs; turning ";" into line breaks lets Properties
		// read them, e.g. "srcProduct=A;trgProduct=B" gives A and B, and a missing key gives a
		// null value.
		Properties prop = new Properties();
		try {
			prop.load(new ByteArrayInputStream(api.getTemplateCriteria(tpl).replace(';', '\n').getBytes()));
		} catch (IOException e) {
			e.printStackTrace();
		}
		addStringAttribute(step, "srcProduct", prop.getProperty("srcProduct"));
		addStringAttribute(step, "trgProduct", prop.getProperty("trgProduct"));
		addStringAttribute(step, "tplCriteria", api.getTemplateCriteria(tpl));

		// A SERDE template's first target is cast to Outliner, whose output structure is attached
		// by reference.
		if (type == RTemplate.Type.SERDE) {
			Outliner outliner = (Outliner) api.getTargetRef(tpl).get(0);
			getOrCreateAttribute(step, ATT_OUTPUT_STRUCTURE_REF).setRef(outliner.getOutputFieldsReference());
		}
	}

	/**
	 * Rewrites one field or clause expression into the node's "expr" attribute and records which
	 * containers and load steps it reads. Each source field placeholder is replaced by the column
	 * visible on this step: a loaded work column, a tracked outliner column, or a direct md link
	 * such as "alias.%{MD_n}%". Load step names go into loadDatastore and direct containers into
	 * directDatastore, which the caller turns into source nodes. An expression already computed by
	 * a load step becomes its quoted load column.
	 */
	private void setInternalExpression(MdNode node, Object expr, String internalExpression,
			Collection<RSourceItem> sourceRef, Set<String> loadDatastore, Set<IContainer> directDatastore, Object obj,
			boolean noLoad, HashMap<IContainer, String> loadSourceSetName, String targetConnectionId) {

		// A target filter placed on TRG reads the target itself, so it gets throwaway sets and
		// adds no sources to the caller's sets.
		boolean isTrgFilterOnTRG = false;
		if (expr instanceof TargetFilter && ((Clause) expr).getLocation() == JoinLocation.TRG) {
			loadDatastore = new HashSet<>();
			directDatastore = new HashSet<>();
			isTrgFilterOnTRG = true;
		}
		// Non-null when a load step already computed this exact expression.
		String tmp = expressionToLoadField.get(expr);
		List<String> sourceNames = new ArrayList<String>();
		if (tmp == null) {
			if (obj instanceof Expression && ((Expression) obj).isAggregate()) {
				addStringAttribute(node, "aggregate", "true");
			} else if (obj instanceof Filter) {
				if (((Filter) obj).isAggregate()) {
					addStringAttribute(node, "aggregate", "true");
				}
				if (((Filter) obj).isQualify()) {
					addStringAttribute(node, "qualify", "true");
				}
			}
			HashMap<String, String> replacment = new HashMap<String, String>();
			HashMap<String, String> sourceNameRestoration4TargetFilters = new HashMap<>();
			List<String> _list = new ArrayList<String>();
			for (RSourceItem item : sourceRef) {
				Object ob = item.getDataModel();
				if (ob instanceof ILogicalField) {
					ILogicalField src = (ILogicalField) ob;
					LoadedField str = null;
					// True for an outliner field that has its own md ref: a SerdeField with a ref,
					// or the outliner's input field with a ref.
					boolean srcIsOutlinerPhysacalizedField = src.eContainer() instanceof Outliner &&
							( ( src instanceof SerdeField && ( (SerdeField) src).basicGetRef() != null)
							|| ( ((Outliner) src.eContainer()).getInputField() == src && ((IMetaData) src).basicGetRef() != null) );
					// With noLoad nothing was loaded, so datastore fields are read directly;
					// otherwise the loaded column is looked up under the target's connection and
					// then under the source container's staging connection.
					if (noLoad && isGeneratedAsDatastoreField(src)) {
						str = null;
					} else {
						str = loadedFieldContainer.getLoadedField(targetConnectionId, src);
						if(str == null)
							str = loadedFieldContainer.getLoadedField(
									api.getMdEvaluator().evaluateConnectionId( (IContainer) src.eContainer(),IMetaDataInformationsProvider.EvaluationLocation.ON_STAGING),src);
					}
					IContainer ds = (IContainer) src.eContainer();
					// With noLoad the source is named by its container alias, tagged with the load
					// set name computed by addIntegrationNodes when there is one.
					if (noLoad) {
						String ssname = loadSourceSetName.get(ds);
						if (ssname != null) {
							addStringAttribute(node, sourceSetAttrCode, ssname);
						}
						sourceNames.add(ds.getAlias().toString());
						directDatastore.add(ds);
					}

					else {
						// The first matching case names the source: an outliner field with a known
						// step, an outliner field with a loaded column, a field from a step that
						// is also a load source set, a query field with a known step, else the
						// container alias.
						String name = fieldToSourceStepName.get(src);
						if (name != null && src.eContainer() instanceof Outliner) {
							sourceNames.add(name);
							directDatastore.add(ds);
						} else if (src.eContainer() instanceof Outliner && str != null) {
							sourceNames.add(str.datastoreName);
							directDatastore.add(ds);
						} else if (name != null && loadSourceSetName.containsValue(name)) {
							sourceNames.add(name);
							loadDatastore.add(name);
						} else if (name != null && src instanceof QueryField) {
							sourceNames.add(name);
							directDatastore.add(ds);
						} else {
							sourceNames.add(ds.getAlias().toString());
							directDatastore.add(ds);
						}
					}

					// The field was loaded into the work area, so its placeholder becomes the
					// loaded column "step.column"; for outliner fields the load step's tracked
					// expression is used and that load step replaces the outliner as source.
					if (str != null) {
						String fullPath = src.getFullPath();

						if (src.eContainer() instanceof Outliner) {
							String r = outlinerLoadedFieldTracker.getReplacementExpression(str, targetConnectionId);
							replacment.put(fullPath, r);
							loadDatastore.add(fieldToSourceStepName.get(src));
							directDatastore.remove(ds);
						} else {
							replacment.put(fullPath, str.expression());
						}
						// For a join, records which side is read from which step.
						if (obj instanceof Join) {
							Join join = (Join) obj;
							if (src.eContainer() == join.getRight()) {
								addStringAttribute(node, "right", fieldToSourceStepName.get(src));
							} else if (src.eContainer() == join.getLeft()) {
								addStringAttribute(node, "left", fieldToSourceStepName.get(src));
							}
						}
					} else {
						// Not loaded: fields generated as datastore fields, or outliner fields
						// with their own ref, are read in place through their md link, e.g. alias
						// "SRC" and link "MD_3" give "SRC.%{MD_3}%".
						String mdLinkName = null;
						String fullPath = src.getFullPath();
						if (isGeneratedAsDatastoreField(src) || srcIsOutlinerPhysacalizedField) {
							mdLinkName = createFieldMdLink((IMetaData) src);
							if (!_list.contains("$" + mdLinkName)) {
								_list.add("$" + mdLinkName);
							}
							// On a TRG target filter the placeholder becomes a CONCAT_FOR_EVAL_V3
							// call, and the plain field name is remembered so sourceNames can list
							// it instead of that call.
							if (isTrgFilterOnTRG) {
								replacment.put(fullPath, "__internal__::CONCAT_FOR_EVAL_V3"
										+ "(../mdj:pattern($p2),$" + mdLinkName + "/mdj:pattern($p4))");
								sourceNameRestoration4TargetFilters.put(replacment.get(fullPath),
										computedFieldName((IContainer) src.eContainer(), ".", mdLinkName, false));
							} else {
								replacment.put(fullPath, computedFieldName((IContainer) src.eContainer(), ".", mdLinkName, false));

							}

						} else if (src.eContainer() instanceof Outliner) {
							// Other outliner fields use the column name made for them when the
							// outliner template was numbered.
							replacment.put(fullPath, dummyLoadedFieldPerOutlinerFields.get(src).expression());

						}

						if (obj instanceof Join) {
							Join join = (Join) obj;
							if (src.eContainer() == join.getRight()) {
								addStringAttribute(node, "right", getContainerAlias(ds));
							} else if (src.eContainer() == join.getLeft()) {
								addStringAttribute(node, "left", getContainerAlias(ds));
							}
						}

					}
				}
				// Runs on every loop pass; addUnboudedStringAttribute ignores values already
				// present, so repeats add nothing.
				if (_list.size() > 0) {
					addUnboudedStringAttribute(node, "source", _list);
				}
			}
			List<String> replace = new ArrayList<String>();
			// Fills replace with each substitution actually made, in expression order.
			String ret = parseInternalExpression(internalExpression, replacment, replace);

			// Swaps the CONCAT_FOR_EVAL_V3 calls in the list back to plain field names, leaving
			// the expression itself unchanged.
			if (isTrgFilterOnTRG) {
				for (int i = 0; i < replace.size(); i++) {
					String r = sourceNameRestoration4TargetFilters.get(replace.get(i));
					if (r != null) {
						replace.set(i, r);
					}
				}
			}

			if (replace.size() > 0) {
				addUnboudedStringAttribute(node, "sourceNames", replace);
			}
			if (sourceNames.size() > 0) {
				addUnboudedStringAttribute(node, "sourceContainer", sourceNames);
			}
			addStringAttribute(node, "expr", ret);

		} else {
			// The expression is read through its load step, so that step becomes a source and the
			// quoted column becomes the expression.
			loadDatastore.add(fieldToSourceStepName.get(expr));
			List<String> _tmp = new ArrayList<String>();
			_tmp.add(tmp);
			addUnboudedStringAttribute(node, "sourceNames", _tmp);
			addStringAttribute(node, "expr", "'" + tmp + "'");
		}

	}

	/**
	 * Query containers built as queries, and outliners, are named by the step of the template
	 * producing them; otherwise, or when no such template is known, by their alias.
	 */
	private String getContainerAlias(IContainer container) {
		if (isGeneratedAsQuery(container) || container instanceof Outliner) {
			Template _tpl = targetTemplate.get(container);
			if (_tpl != null) {
				TemplateInfo ti = templateInfos.get(_tpl);
				if (ti != null) {
					return ti.getStepName();
				}
			}
		}
		return container.getAlias().toString();
	}

	/**
	 * Step name of the template producing the container, or null when no template produces it.
	 */
	private String getDepStepName(IContainer container) {
		Template _tpl = targetTemplate.get(container);
		if (_tpl != null) {
			TemplateInfo ti = templateInfos.get(_tpl);
			if (ti != null) {
				return ti.getStepName();
			}
		}
		return null;
	}

	/**
	 * Every character other than letters, digits, "_" and "^" becomes "_", e.g. "Order Date" gives
	 * "Order_Date"; the "^" after the first one are literal in the class, so carets stay.
	 */
	private String computeWorkName(String str) {
		return str.replaceAll("[^A-Z^a-z^0-9^_]", "_");
	}

	/**
	 * Builds one join or filter node for a clause. Joins carry left and right step names or
	 * aliases, order, type and a non-default mode; operators add the aliases of their filtering
	 * data set to filteringSources for the caller; other clauses are filters, flagged aggregate,
	 * and qualify only when also aggregate. The expression is then rewritten by
	 * setInternalExpression using the target's staging connection.
	 */
	private MdNode createClauseMdNode(Clause clause, List<String> filteringSources, boolean isMultiSet,
			SetDescriptor descriptor, Set<String> loadDatastore, Set<IContainer> directDatastore, boolean noLoad,
			HashMap<IContainer, String> loadSourceSetName, IContainer target) {
		MdNode mdNode = null;
		if (clause instanceof Join) {
			mdNode = com.torrimex.md.util.MdFactoryHelper.createMdNode("com.torrimex.flow.join");
			addStringAttribute(mdNode, "left", getContainerAlias(((Join) clause).getLeft()));
			addStringAttribute(mdNode, "right", getContainerAlias(((Join) clause).getRight()));
			if (((Join) clause).getOrder() != null) {
				addStringAttribute(mdNode, "order", ((Join) clause).getOrder().toString());
			}
			if (((Join) clause).getJoinType() != null) {
				addStringAttribute(mdNode, "type", ((Join) clause).getJoinType().toString());
			}
			if (((Join) clause).getJoinMode() != JoinMode.DEFAULT) {
				addStringAttribute(mdNode, "mode", ((Join) clause).getJoinMode().toString());
			}

		} else if (clause instanceof Operator) {
			mdNode = com.torrimex.md.util.MdFactoryHelper.createMdNode("com.torrimex.flow.filter");

			for (IContainer filtering : ((Operator) clause).getFilteringDataSet().getContainer()) {
				filteringSources.add(filtering.getAlias().toString());
			}
			addStringAttribute(mdNode, "operator", ((Operator) clause).getType().toString());
		} else {
			mdNode = com.torrimex.md.util.MdFactoryHelper.createMdNode("com.torrimex.flow.filter");
			if (clause instanceof Filter && ((Filter) clause).isAggregate()) {
				if (((Filter) clause).isAggregate()) {
					addStringAttribute(mdNode, "aggregate", "true");
				}
				if (((Filter) clause).isQualify()) {
					addStringAttribute(mdNode, "qualify", "true");
				}
			}

		}
		// getClauseId gives repeated clause ids a "_n" suffix, so a clause emitted in several sets
		// or steps keeps a distinct node id.
		mdNode.setId("md_" + getClauseId(clause.getId()));
		addTag(mdNode, clause.getTag());
		if (isMultiSet) {
			addStringAttributeIfNotNull(mdNode, sourceSetAttrCode, descriptor.getLabel().toString());
		}

		// Version "3" and location "TRG" mark target filters evaluated on the target; every other
		// clause node gets "2".
		String version = "2";
		if (clause instanceof TargetFilter && clause.getLocation() == JoinLocation.TRG) {
			version = "3";
			addStringAttribute(mdNode, "version", version);
			addStringAttribute(mdNode, "location", "TRG");
		}

		// The connection id of the target's staging location decides which loaded columns the
		// expression can see.
		setInternalExpression(mdNode, clause, buildHelper.getInternalExpression(clause),
				buildHelper.getSourceRef(clause), loadDatastore, directDatastore, clause, noLoad, loadSourceSetName,
				api.getMdEvaluator().evaluateConnectionId(target, IMetaDataInformationsProvider.EvaluationLocation.ON_STAGING));

		addStringAttribute(mdNode, "version", version);

		return mdNode;
	}

	/**
	 * Fills an integration, staging or outlining step with source, join, filter and field nodes
	 * for every target and set descriptor of the template. The load sets feeding each source are
	 * named first; then each enabled target field expression becomes a field node, the clauses
	 * over the input data sets become join and filter nodes, and the load steps and containers
	 * those expressions read become source nodes. Nodes are attached at the end in a fixed order.
	 */
	private void addIntegrationNodes(MdNode step, Template tpl, boolean noLoad) {
		List<MdNode> sources = new ArrayList<MdNode>();
		List<MdNode> fields = new ArrayList<MdNode>();
		List<MdNode> filters = new ArrayList<MdNode>();
		HashMap<MdNode, Integer> filterNodeDesignOrder = new HashMap<>();
		List<MdNode> joins = new ArrayList<MdNode>();
		HashMap<IContainer, String> loadSourceSetName = new HashMap<IContainer, String>();
		// Every source of a LOAD template that shares a target with this template is mapped to
		// that load step's name.
		for (Template _tpl : getTemplate()) {
			TemplateInfo ti = templateInfos.get(_tpl);
			if (ti.type == RTemplate.Type.LOAD) {
				for (IContainer container : api.getTargetRef(tpl)) {
					if (api.getTargetRef(_tpl).contains(container)) {
						for (IContainer tplSource : api.getRef(_tpl)) {
							loadSourceSetName.put(tplSource, ti.getStepName());
						}
					}
				}
			}
		}
		// With noLoad, sources are grouped by data set hierarchy and each group is named
		// "L<n>_<first target alias>" in order of first use, e.g. sources A and B of one hierarchy
		// and C of another, with target T, give "L1_T", "L1_T" and "L2_T".
		if (noLoad && api.getTemplateType(tpl).isIntegration()) {
			Set<HashSet<DataSet>> loadSets = new HashSet<HashSet<DataSet>>();
			for (IContainer c : api.getRef(tpl)) {
				HashSet<DataSet> loadSet = new HashSet<DataSet>(
						InheritanceHelper.getDataSetHierarchy(c.getDataset()));
				loadSets.add(loadSet);
			}
			java.util.Map<Set<DataSet>, Integer> loadSetNumbers = new HashMap<Set<DataSet>, Integer>();
			int i = 0;
			for (IContainer c : api.getRef(tpl)) {
				int index = -1;
				for (HashSet<DataSet> loadSet : loadSets) {
					if (loadSet.contains(c.getDataset())) {
						if (loadSetNumbers.get(loadSet) == null) {
							i++;
							loadSetNumbers.put(loadSet, i);
						}
						index = loadSetNumbers.get(loadSet);
						break;
					}
				}
				// Fails the build when a source's data set lies in no collected hierarchy.
				if (index == -1) {
					throw new RuntimeException(Messages.MetadataAndProcessBuilder_0);
				}
				String ssName = "L" + index + "_" + api.getTargetRef(tpl).get(0).getAlias().toString();
				loadSourceSetName.put(c, ssName);
			}

		}
		RTemplate.Type tplType = ((RTemplate) tpl.getMapReference()).getTemplateType();

		List<MdNode> fieldsFromOutlinerOutputs = new ArrayList<>();

		// Each target is handled separately; its fields are sorted by priority, alias and position
		// so numbering and node order are stable.
		for (IContainer target : api.getTargetRef(tpl)) {
			boolean isMultiSet = target.getSetDescriptor().size() > 1;
			List<ILogicalField> sortedFields = new ArrayList<ILogicalField>(target.getLogicalField());
			Collections.sort(sortedFields, new FieldComparator());

			// Outlining: serializers are refused, every outliner field is marked as produced by
			// this step, and each used output field gets a node flagged as output with its md link
			// as base.
			if (tplType == RTemplate.Type.SERDE) {
				if (target instanceof Inliner) {
					throw new IllegalArgumentException(
							"Serializer objects are not supported by the legacy mapping build system.");
				}
				for (ILogicalField f : ((Outliner) target).getLogicalField()) {
					fieldToSourceStepName.put(f, step.getName());
				}
				for (ILogicalField f : ((Outliner) target).getOutputField()) {
					if (api.getUsage(f).isEmpty()) {
						continue;
					}
					MdNode node = MdFactoryHelper.createMdNode(MD_FIELD_TYPE);
					LoadedField lf = dummyLoadedFieldPerOutlinerFields.get(f);
					String workName = null;
					node.setName(workName = lf.getFieldName());
					addStringAttribute(node, "workname", workName);
					fieldsFromOutlinerOutputs.add(node);
					getOrCreateAttribute(node, ATT_MD_FIELD_REF).setRef(((Field) f).basicGetRef());
					getOrCreateAttribute(node, ATT_OUTPUT).setValue(Boolean.TRUE.toString());
					
					String mdLinkName = createFieldMdLink((IMetaData) f);
					addStringAttribute(node, "base", "$" + mdLinkName);
					if ( f instanceof MapModelItem ) {
						addTag(node, ((MapModelItem) f).getTag());
					} 

				}
			}

			// Per set descriptor, so each set collects its own load and direct sources.
			for (SetDescriptor descriptor : target.getSetDescriptor()) {
				Set<String> loadDatastore = new HashSet<String>();
				Set<IContainer> directDatastore = new HashSet<IContainer>();
				Set<DataSet> allSrcDataset = new HashSet<DataSet>();

				allSrcDataset.addAll(navigator.getDataSetInputs(descriptor));

				for (ILogicalField trgField : sortedFields) {
					if (!trgField.isEnable()) {
						continue;
					}
					boolean isStaging = isGeneratedAsQuery(target);

					// Only expressions of this set with a non-blank internal expression produce a
					// node.
					for (Expression expr : trgField.getExpression()) {
						if (expr.getSetDescriptorRef() != descriptor
								|| buildHelper.getInternalExpression(expr) == null
								|| buildHelper.getInternalExpression(expr).trim().isEmpty()) {
							continue;
						}
						MdNode node = MdFactoryHelper.createMdNode(MD_FIELD_TYPE);

						if ( trgField instanceof MapModelItem ) {
							addTag(node, ((MapModelItem) trgField).getTag());
						} 

						if (isMultiSet) {
							addStringAttributeIfNotNull(node, sourceSetAttrCode, descriptor.getLabel().toString());
						}
						if (target instanceof Outliner) {
							if (((Outliner) target).getInputField() == trgField) {
								getOrCreateAttribute(node, ATT_INPUT).setValue(Boolean.toString(true));
							}
						}

						// The field ref prefers the staging md node over the model element's own
						// ref.
						if ((trgField instanceof IMetaData) && ((IMetaData) trgField).basicGetRef() != null) {
							EObject ref = stageObjectTypeMdNode.get(trgField);
							if (ref == null) {
								ref = ((IMetaData) trgField).basicGetRef();
							}
							getOrCreateAttribute(node, ATT_MD_FIELD_REF).setRef(ref);
						}

						fields.add(node);
						// Naming: outlining uses the prepared outliner column; a query built as a
						// query reuses or creates the loaded column on the target's staging
						// connection so later steps can read "step.column"; other targets use the
						// label, numbered "L<n>_" when loaded or staged, e.g. fieldCount 4 and
						// label "AMOUNT" give number 5 and "L5_AMOUNT".
						if (tplType == RTemplate.Type.SERDE) {
							LoadedField lf = dummyLoadedFieldPerOutlinerFields.get(trgField);
							addStringAttribute(node, "number", String.valueOf(lf.number));
							node.setName(lf.getFieldName());
							addStringAttribute(node, "workname", truncation(computeWorkName(lf.getFieldName())));
						} else {
							if (isStaging) {
								LoadedField lf = loadedFieldContainer.getLoadedField(api.getMdEvaluator()
															.evaluateConnectionId(target, IMetaDataInformationsProvider.EvaluationLocation.ON_STAGING), trgField);
								if (lf == null) {
									lf = new LoadedField("L");
									lf.datastoreName = step.getName();
									lf.setFieldName(trgField.getLabel());
									loadedFieldContainer.putLoadedField(
											api.getMdEvaluator().evaluateConnectionId(target, IMetaDataInformationsProvider.EvaluationLocation.ON_STAGING), trgField,
											lf);
								}
								node.setName(lf.getFieldName());
								addStringAttribute(node, "number", String.valueOf(lf.number));
								addStringAttribute(node, "workname", computeWorkName(node.getName()));
								fieldToSourceStepName.put(trgField, step.getName());

							} else {
								node.setName(computeWorkName(trgField.getLabel()));
								if (noLoad || target.hasStagingArea()) {
									int c = ++fieldCount;
									String _name = "L" + c + "_" + node.getName();
									addStringAttribute(node, "number", String.valueOf(c));
									addStringAttribute(node, "workname", truncation(computeWorkName(_name)));
								} else {
									addStringAttribute(node, "workname", computeWorkName(node.getName()));

								}
							}
						}
						// Only fields generated as datastore fields get base and target links.
						String mdTrgFieldName = null;
						if (isGeneratedAsDatastoreField(trgField)) {
							mdTrgFieldName = createFieldMdLink((IMetaData) trgField);
							addStringAttribute(node, "base", "$" + mdTrgFieldName);
							addStringAttribute(node, "target", "$" + mdTrgFieldName);
						}
						addStringAttribute(node, "location", expr.getLocation().toString());
						addStringAttribute(node, "version", "2");
						handleMappedFieldAttributes(trgField, node);
						setInternalExpression(node, expr, buildHelper.getInternalExpression(expr),
								buildHelper.getSourceRef(expr), loadDatastore, directDatastore, expr, noLoad,
								loadSourceSetName, api.getMdEvaluator().evaluateConnectionId(target,
										IMetaDataInformationsProvider.EvaluationLocation.ON_STAGING));
						// Extra static fields get a child relation node naming the field and, when
						// present, its parent.
						if (trgField instanceof Field && ((Field) trgField).isExtraStatic()) {
							MdNode relation = MdFactoryHelper.createMdNode(MD_ADD_NODE_TYPE);
							node.getNode().add(relation);
							if (trgField instanceof IMetaData) {
								String _name = createFieldMdLink((IMetaData) trgField);
								addStringAttribute(relation, "child", "$" + _name);
								if (((Field) trgField).getParent() != null) {
									_name = createFieldMdLink(((Field) trgField).getParent());
									addStringAttribute(relation, "parent", "$" + _name);
								}
							}
						}
					}
				}

				// Clauses over every input data set: its own joins except those to child data
				// sets, the joins to all its ancestors, filters, operators and matching target
				// filters. A clause stays when enabled and either noLoad holds, no source field is
				// read by a LOAD template, or it runs at WRK; target filters must also belong to
				// an input data set, or sit at TRG on the target's own data set. The set drops
				// clauses met through several data sets.
				Set<Clause> clauses = new HashSet<Clause>();
				for (DataSet ds : allSrcDataset) {
					List<Join> _joins = new ArrayList<Join>();
					_joins.addAll(ds.getJoin());
					_joins.removeAll(getJoin4Children(ds));
					clauses.addAll(_joins.stream().filter(j -> {
						return j.isEnable() && (noLoad || !hasFieldCollected(j) || j.getLocation() == JoinLocation.WRK);
					}).collect(Collectors.toSet()));
					clauses.addAll(getAllJoin4Parent(ds).stream().filter(j -> {
						return j.isEnable() && (noLoad || !hasFieldCollected(j) || j.getLocation() == JoinLocation.WRK);
					}).collect(Collectors.toSet()));

					clauses.addAll(ds.getFilter().stream().filter(j -> {
						return j.isEnable() && (noLoad || !hasFieldCollected(j) || j.getLocation() == JoinLocation.WRK);
					}).collect(Collectors.toSet()));
					clauses.addAll(ds.getOperator().stream().filter(j -> {
						return j.isEnable() && (noLoad || !hasFieldCollected(j) || j.getLocation() == JoinLocation.WRK);
					}).collect(Collectors.toSet()));

					clauses.addAll(target.getTargetFilter().stream().filter(j -> {
						return j.isEnable() && ((allSrcDataset.contains(j.getDataSet()) && (noLoad || !hasFieldCollected(j)
								|| j.getLocation() == JoinLocation.WRK)) || (j.getLocation() == JoinLocation.TRG
										&& j.getDataSet() == target.getDataset()));
					}).collect(Collectors.toSet()));
				}

				// Operators fill this with filtering aliases while their nodes are built, so it is
				// complete only after this loop, which runs before the source nodes are made.
				List<String> filteringSources = new ArrayList<String>();
				for (Clause clause : clauses) {
					MdNode mdNode = createClauseMdNode(clause, filteringSources, isMultiSet, descriptor, loadDatastore,
							directDatastore, noLoad, loadSourceSetName, (IContainer) target);

					if (clause instanceof Join) {
						joins.add(mdNode);
					} else {
						filters.add(mdNode);
						filterNodeDesignOrder.put(mdNode, getDesignOrder(clause));
					}
				}
				// One source node per load step read; its number is looked up by step name, so
				// every name here must belong to a known template.
				for (String source : loadDatastore) {
					MdNode mdSource = MdFactoryHelper.createMdNode(MD_SOURCE_TYPE);
					mdSource.setName(source);
					List<String> list = loadStepToSourceName.get(source);
					if (list != null && filteringSources.containsAll(list)) {
						addStringAttribute(mdSource, "filteringSource", "true");
					}
					addStringAttribute(mdSource, "number", templateInfosByName.get(source).getStringNumber());

					sources.add(mdSource);
					if (isMultiSet) {
						addStringAttributeIfNotNull(mdSource, sourceSetAttrCode, descriptor.getLabel().toString());
					}
					addStringAttribute(mdSource, "stepName", source);
				}
				// Direct sources; datastore-like ones get an md link, and a cdc flag when the
				// datastore uses CDC.
				for (IContainer source : directDatastore) {
					MdNode mdSource = MdFactoryHelper.createMdNode(MD_SOURCE_TYPE);
					mdSource.setName(getContainerAlias(source));
					String mdName = null;
					if (filteringSources.contains(source.getAlias().toString())) {
						addStringAttribute(mdSource, "filteringSource", "true");
					}
					if (source.getOrder() != null) {
						addStringAttribute(mdSource, "order", "" + String.valueOf(source.getOrder()));
					}
					if (isGeneratedAsDatastore(source)) {
						mdName = createDatastoreMdLink(source);
						addStringAttribute(mdSource, "target", "$" + mdName);
						if (source instanceof Datastore && ((Datastore) source).isUseCDC()) {
							addStringAttribute(mdSource, "cdc", "true");
						}
					}

					String stepName = getDepStepName(source);
					if (stepName != null) {
						addStringAttribute(mdSource, "stepName", stepName);
					}
					String ssetName = loadSourceSetName.get(source);
					if (ssetName != null) {
						addStringAttribute(mdSource, sourceSetAttrCode, ssetName);
					}

					if (isMultiSet) {
						addStringAttributeIfNotNull(mdSource, sourceSetAttrCode, descriptor.getLabel().toString());
					}
					sources.add(mdSource);
					if (!source.getTag().isEmpty()) {
						addTag(mdSource, source.getTag());
					}
				}
				// A staged target with no sources still gets a placeholder source "noSource"
				// pointing at its staging area.
				if (directDatastore.size() == 0 && loadDatastore.size() == 0) {
					if (target.hasStagingArea()) {
						MdNode mdSource = MdFactoryHelper.createMdNode(MD_SOURCE_TYPE);
						mdSource.setName("noSource");
						sources.add(mdSource);
						String mdName = createMdLink(target.getStagingArea());
						addStringAttribute(mdSource, "target", "$" + mdName);
					}
				}
			}
		}
		// Node order: sources, joins, filters by design order, outliner output fields, then target
		// fields.
		step.getNode().addAll(sources);
		step.getNode().addAll(joins);
		sortFilters(filters, filterNodeDesignOrder);
		step.getNode().addAll(filters);

		// Equal to the list size, so the insertion below appends the outliner output fields right
		// after the filters.
		int outputFieldsInsertionIndex = step.getNode().size();

		step.getNode().addAll(outputFieldsInsertionIndex, fieldsFromOutlinerOutputs);
		step.getNode().addAll(fields);
	}

	/**
	 * Copies the insert, update and update-key flags of Field and SerdeField targets; unset flags
	 * write nothing.
	 */
	private void handleMappedFieldAttributes(ILogicalField trgField, MdNode node) {
		if (trgField instanceof Field) {
			if (((Field) trgField).isInsert()) {
				addStringAttribute(node, "insert", String.valueOf(true));
			}
			if (((Field) trgField).isUpdate()) {
				addStringAttribute(node, "update", String.valueOf(true));
			}
			if (((Field) trgField).isUpdateKey()) {
				addStringAttribute(node, "updatekey", String.valueOf(true));
			}
		} else if (trgField instanceof SerdeField) {
			if (((SerdeField) trgField).isInsert()) {
				addStringAttribute(node, "insert", String.valueOf(true));
			}
			if (((SerdeField) trgField).isUpdate()) {
				addStringAttribute(node, "update", String.valueOf(true));
			}
			if (((SerdeField) trgField).isUpdateKey()) {
				addStringAttribute(node, "updatekey", String.valueOf(true));
			}
		}

	}

	/**
	 * Map-level filters sort by their index in the map's filter list, container-level ones after
	 * all of them through MAX_VALUE; joins must not come here.
	 */
	private Integer getDesignOrder(Clause clause) {
		Assert.isTrue(!(clause instanceof Join));
		EObject o = clause.eContainer();
		if (o instanceof Map) {
			return ((Map) o).getFilter().indexOf(clause);
		} else if (o instanceof IContainer) {
			return Integer.MAX_VALUE;
		}
		return null;
	}

	/**
	 * Collections.sort is stable, so filters with the same order, such as all container-level
	 * ones, keep the order they were built in.
	 */
	private void sortFilters(List<MdNode> toSort, final HashMap<MdNode, Integer> orderMap) {
		Collections.sort(toSort, new Comparator<MdNode>() {
			@Override
			public int compare(MdNode o1, MdNode o2) {
				Integer i1 = orderMap.get(o1);
				Integer i2 = orderMap.get(o2);
				return i1.compareTo(i2);
			}

		});
	}

	/**
	 * Tags are stored as one multi-valued "tag" attribute of their string forms.
	 */
	private void addTag(MdNode node, EList<QName> tags) {
		List<String> list = new ArrayList<String>();
		for (QName tag : tags) {
			list.add(tag.toString());
		}
		addUnboudedStringAttribute(node, "tag", list);
	}

	/**
	 * Templates with at least one target, sorted by name; template numbering and step creation
	 * follow this order, and a fresh list is built on each call.
	 */
	private List<Template> getTemplate() {
		List<Template> list = new ArrayList<Template>();
		for (Template tpl : map.getTemplate()) {
			if (api.getTargetRef(tpl).isEmpty()) {
				continue;
			}
			list.add(tpl);
		}
		Collections.sort(list, new Comparator<Template>() {
			@Override
			public int compare(Template o1, Template o2) {
				return o1.getName().compareTo(o2.getName());
			}

		});

		return list;
	}

	/**
	 * True when any source field of the clause belongs to a container that a LOAD template reads;
	 * integration steps then keep the clause only with noLoad or at WRK.
	 */
	private boolean hasFieldCollected(Clause clause) {

		for (RSourceItem item : buildHelper.getSourceRef(clause)) {
			for (Template tpl : getTemplate()) {
				TemplateInfo ti = templateInfos.get(tpl);
				if (ti.type == RTemplate.Type.LOAD) {
					if (api.getRef(tpl).contains(item.getDataModel().eContainer())) {
						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * Walks all ancestors recursively, collecting the join from each data set to each of its
	 * parents.
	 */
	private List<Join> getAllJoin4Parent(DataSet dataset) {
		List<Join> list = new ArrayList<Join>();
		for (DataSet parent : dataset.getParent()) {
			Join join = dataset.getJoin4Parent(parent);
			if (join != null) {
				list.add(join);
			}
			list.addAll(getAllJoin4Parent(parent));
		}
		return list;
	}

	/**
	 * Joins from the data set to each direct child; the caller removes these from the data set's
	 * own joins.
	 */
	private List<Join> getJoin4Children(DataSet dataset) {
		List<Join> list = new ArrayList<Join>();
		for (DataSet child : dataset.getChild()) {
			list.add(dataset.getJoin4Child(child));
		}
		return list;
	}

	/**
	 * Prefers the staging md node made for the field over its model ref.
	 */
	private String createFieldMdLink(IMetaData field) {
		MdNode node = stageObjectTypeMdNode.get(field);
		if (node == null) {
			return createMdLink(field.basicGetRef());
		}
		return createMdLink(node);
	}

	/**
	 * Datastores link to their model ref; other containers to their staging node when one exists.
	 */
	private String createDatastoreMdLink(IContainer datastore) {
		Assert.isTrue(datastore instanceof IMetaData);
		if (datastore instanceof Datastore) {
			return createMdLink(((IMetaData) datastore).basicGetRef());
		} else {
			MdNode n = stageObjectTypeMdNode.get(datastore);
			if (n == null) {
				return createMdLink(((IMetaData) datastore).basicGetRef());
			}
			return createMdLink(n);
		}
	}

	/**
	 * Takes the next "MD_n" name, which is used only if the ref has no link yet.
	 */
	private String createMdLink(EObject ref) {
		String name = "MD_" + count++;
		return createMdLink(ref, name);
	}

	/**
	 * Returns the existing name for an already linked ref and ignores _name; otherwise adds an
	 * MdLink to the root md node.
	 */
	private String createMdLink(EObject ref, String _name) {
		String name = mdLink.get(ref);
		if (name == null) {
			MdLink link = MdFactory.eINSTANCE.createMdLink();
			mainMd.getMetaDataLink().add(link);
			link.setTarget(ref);
			link.setName(_name);
			mdLink.put(ref, _name);
			name = _name;
		}
		return name;
	}

	/**
	 * Adds constraint nodes to a reject step: each reject constraint with a ref, then an "NN" node
	 * for each enabled field with a mapped expression whose null rejection is TRUE, or DEFAULT and
	 * mandatory. Targets other than datastores get no nodes.
	 */
	private void addCheckNodes(MdNode step, IContainer target2) {
		if (target2 instanceof Datastore) {
			for (Constraint cons : ((Datastore) target2).getConstraint()) {
				if (cons.isReject() && cons.basicGetRef() != null) {
					MdNode node = MdFactoryHelper.createMdNode("com.torrimex.flow.constraint");
					node.setName(cons.getName());
					String mdName = createMdLink(cons.getRef());
					addStringAttribute(node, "target", "$" + mdName);
					addStringAttribute(node, "type", api.getConstraintType(cons));
					step.getNode().add(node);
				}
			}

			for (Field field : ((Datastore) target2).getField()) {
				boolean enable = false;
				if (field.isEnable() && field.getExpression().size() > 0) {
					for (Expression exp : field.getExpression()) {
						if (exp.isMapped()) {
							enable = true;
							break;
						}
					}
				}
				if (enable) {
					boolean check = false;
					if (field.getRejectNullValue() == RejectNullValueType.TRUE) {
						check = true;
					} else if (field.getRejectNullValue() == RejectNullValueType.DEFAULT) {
						check = api.isMandatory(field);
					}
					if (check) {
						MdNode node = MdFactoryHelper.createMdNode("com.torrimex.flow.constraint");
						node.setName("NN_" + field.getName());
						String mdName = createFieldMdLink(field);
						addStringAttribute(node, "target", "$" + mdName);
						addStringAttribute(node, "type", "NN");
						step.getNode().add(node);
					}

				}
			}
		}

	}

	/**
	 * Fills a load step from the usages of its source fields in this template's targets. Each
	 * usage lands in one bucket: a work field copied as a column into the work area, a source-side
	 * expression computed in the load step, or a clause applied at the source. Work columns are
	 * allocated first, then replacement names are gathered so source expressions and clauses can
	 * be rewritten, and nodes are attached in a fixed order.
	 */
	private void addLoadNodes(MdNode step, Template tpl) {
		List<MdNode> _sources = new ArrayList<MdNode>();
		List<MdNode> _fields = new ArrayList<MdNode>();
		List<MdNode> _filters = new ArrayList<MdNode>();
		HashMap<MdNode, Integer> filterNodeDesignOrder = new HashMap<>();

		List<MdNode> _joins = new ArrayList<MdNode>();
		HashMap<String, String> replacment = new HashMap<String, String>();
		List<String> _loadStepToSourceName = new ArrayList<String>();
		loadStepToSourceName.put(step.getName(), _loadStepToSourceName);
		HashMap<ILogicalField, List> wrkFields = new HashMap<ILogicalField, List>();
		HashMap<RUsage, List> srcFields = new HashMap<RUsage, List>();
		Set<IContainer> sources = new HashSet<IContainer>();
		List<Clause> srcClauses = new ArrayList<Clause>();
		// A source container is listed only when at least one of its fields is used.
		for (IContainer source : api.getRef(tpl)) {
			_loadStepToSourceName.add(source.getAlias().toString());
			for (ILogicalField srcField : source.getLogicalField()) {
				Collection<RUsage> usages = refHelper.getUsage((RSourceItem) ((IReferencable) srcField).getMapReference());
				if (usages.size() > 0) {
					sources.add(source);
					for (RUsage usage : usages) {
						Object us = usage.getDataModel();
						// Expression usages count only when they belong to a target of this
						// template.
						if (us instanceof Expression) {
							ILogicalField trgField = (ILogicalField) ((Expression) us).eContainer();
							if (!api.getTargetRef(tpl).contains(trgField.eContainer())) {
								continue;
							}
							boolean isTrgQueryField = isGeneratedAsQueryField(trgField);
							if (trgField.isEnable() && !((Expression) us).getExpression().isEmpty()) {
								// Work when the target is a query built as a query, or a datastore
								// field feeds an expression at WRK; otherwise source-side when the
								// source is a query built as a query or the expression sits at
								// SRC.
								boolean isWork = isTrgQueryField || (isGeneratedAsDatastoreField(srcField)
										&& ((Expression) us).getLocation() == MapLocation.WRK);
								boolean isSrc = isGeneratedAsQueryField(srcField)
										|| ((Expression) us).getLocation() == MapLocation.SRC;
								if (isWork) {
									List<Object> list = wrkFields.get(srcField);
									if (list == null) {
										list = new ArrayList<Object>();
										wrkFields.put(srcField, list);
									}
									if (!list.contains(trgField)) {
										list.add(trgField);
									}
								} else if (isSrc) {
									List<Object> list = srcFields.get(usage);
									if (list == null) {
										list = new ArrayList<Object>();
										srcFields.put(usage, list);
									}
									if (!list.contains(srcField)) {
										list.add(srcField);
									}
								}
							}
						} else {
							// Clause usages: a WRK clause turns the field into a work field unless
							// it is a target filter of another target or the field is one already;
							// clauses at other locations are kept once for the source side.
							if (!(us instanceof Clause) || !((Clause) us).isEnable()) {
								continue;
							}
							Clause clause = (Clause) us;
							if (clause.getLocation() == JoinLocation.WRK) {
								if ((clause instanceof TargetFilter
										&& !api.getTargetRef(tpl).contains(clause.eContainer()))
										|| wrkFields.containsKey(srcField)) {
									continue;
								}
								List<Object> list = wrkFields.get(srcField);
								if (list == null) {
									list = new ArrayList<Object>();
									wrkFields.put(srcField, list);
								}
								list.add(clause);
							} else if (!srcClauses.contains(clause)) {
								srcClauses.add(clause);
							}
						}
					}
				}
			}
		}
		// Sorted so numbering and node order do not depend on hash order.
		List<RUsage> sortedFieldsUsage = srcFields.keySet().stream().sorted((fu1, fu2) -> new ExpressionComparator()
				.compare(fu1, fu2)).collect(Collectors.toList());

		// Each source-side expression becomes a column "L<n>_<label>" cut to 30 characters, e.g.
		// fieldCount 7 and label "TOTAL" give number 8 and "L8_TOTAL", and expressionToLoadField
		// records "<step>.L8_TOTAL" for later steps.
		HashMap<Expression, MdNode> fieldNodesByExpression = new HashMap<>();
		for (RUsage usage : sortedFieldsUsage) {
			Expression expr = (Expression) usage.getDataModel();
			ILogicalField trgField = (ILogicalField) expr.eContainer();
			if (!api.getTargetRef(tpl).contains(trgField.eContainer())) {
				continue;
			}
			MdNode node = MdFactoryHelper.createMdNode(MD_FIELD_TYPE);
			if (trgField instanceof MapModelItem) {
				addTag(node, ((MapModelItem) trgField).getTag());
			}
			if ((trgField instanceof IMetaData) && ((IMetaData) trgField).basicGetRef() != null) {
				EObject ref = stageObjectTypeMdNode.get(trgField);
				if (ref == null) {
					ref = ((IMetaData) trgField).basicGetRef();
				}
				getOrCreateAttribute(node, ATT_MD_FIELD_REF).setRef(ref);
			}
			String name = computeWorkName( trgField.getLabel());

			int c = ++fieldCount;
			addStringAttribute(node, "number", String.valueOf(c));
			String _name = "L" + c + "_" + name;
			node.setName(truncation(_name));
			addStringAttribute(node, "workname", node.getName());
			String mdTrgFieldName = null;
			if (isGeneratedAsDatastoreField(trgField)) {
				mdTrgFieldName = createFieldMdLink((IMetaData) trgField);
			}

			expressionToLoadField.put(expr, step.getName() + "." + node.getName());
			fieldToSourceStepName.put(expr, step.getName());

			addStringAttribute(node, "base", "$" + mdTrgFieldName);
			addStringAttribute(node, "target", "$" + mdTrgFieldName);
			addStringAttribute(node, "location", "SRC");
			addStringAttribute(node, "version", "2");
			if (expr.isAggregate()) {
				addStringAttribute(node, "aggregate", "true");
			}
			List<String> _list = new ArrayList<String>();
			for (RSourceItem item : buildHelper.getSourceRef(expr)) {
				Object obj = item.getDataModel();
				if (obj instanceof ILogicalField && isGeneratedAsDatastoreField(obj)) {
					String mdLinkName = createFieldMdLink((IMetaData) obj);
					if (!_list.contains("$" + mdLinkName)) {
						_list.add("$" + mdLinkName);
					}
					if (obj instanceof Field && ((Field) obj).isExtraStatic()) {
						if (((Field) obj).getParent() != null) {
							MdNode relation = MdFactoryHelper.createMdNode(MD_ADD_NODE_TYPE);
							node.getNode().add(relation);
							addStringAttribute(relation, "child", "$" + mdLinkName);
							String __name = createFieldMdLink(((Field) obj).getParent());
							addStringAttribute(relation, "parent", "$" + __name);
						}
					}
				}
			}
			if (_list.size() > 0) {
				addUnboudedStringAttribute(node, "source", _list);
			}
			fieldNodesByExpression.put(expr, node);
			_fields.add(node);
		}

		// Work columns are allocated on the connection of the first target's staging location; an
		// existing column is reused, and outliner fields reuse their prepared column and are
		// tracked with this load step's name.
		List<ILogicalField> sortedWrkFields = wrkFields.keySet().stream().sorted((srcField1, srcField2) -> new FieldComparator().compare(srcField1, srcField2)).collect(Collectors.toList());
		for (ILogicalField srcField : sortedWrkFields) {
			String connectionId = api.getMdEvaluator().evaluateConnectionId((IContainer) ((RTemplate) tpl.getMapReference()).getTargetRef().get(0), IMetaDataInformationsProvider.EvaluationLocation.ON_STAGING);
			LoadedField lf = loadedFieldContainer.getLoadedField(connectionId, srcField);
			if (lf == null) {
				if (srcField.eContainer() instanceof Outliner) {
					lf = dummyLoadedFieldPerOutlinerFields.get(srcField);
					loadedFieldContainer.putLoadedField(connectionId, srcField, lf);
					outlinerLoadedFieldTracker.track(lf, connectionId,
							(templateInfos.get(tpl).getStepName() + "." + lf.getFieldName()));
				} else {
					lf = new LoadedField("L");
					lf.datastoreName = step.getName();
					String name = computeWorkName(srcField.getLabel());
					lf.setFieldName(name);
					loadedFieldContainer.putLoadedField(connectionId, srcField, lf);
				}
			}
		}


		// Replacements for source-side clauses; outliner columns read here are also listed as
		// source containers of each clause node.
		List<String> srcClauseOutlinerSources = new ArrayList<>();
		for (Clause clause : srcClauses) {
			for (RSourceItem item : buildHelper.getSourceRef(clause)) {
				Object src = item.getDataModel();
				if (src instanceof ILogicalField && ((ILogicalField) src).eContainer() instanceof Outliner) {
					String conId = api.getMdEvaluator().evaluateConnectionId((IContainer) ((RTemplate) tpl.getMapReference()).getTargetRef().get(0), IMetaDataInformationsProvider.EvaluationLocation.ON_STAGING);
					LoadedField str = loadedFieldContainer.getLoadedField(conId, (ILogicalField) src);
					if (str != null) {
						srcClauseOutlinerSources.add(str.datastoreName);
						replacment.put(((ILogicalField) src).getFullPath(), str.expression());
					}
				} else if (isGeneratedAsDatastoreField(src)) {
					String mdLinkName = createFieldMdLink((IMetaData) src);
					String fullPath = ((ILogicalField) src).getFullPath();
					IContainer ds = (IContainer) ((ILogicalField) src).eContainer();
					String sep = ds.getAPI().getMdEvaluator().evaluateFieldSeparator(ds, IMetaDataInformationsProvider.EvaluationLocation.ON_REF);
					replacment.put(fullPath, computedFieldName(ds, sep, mdLinkName, false));
				} else if (isGeneratedAsQueryField(src)) {
					LoadedField str = loadedFieldContainer.getLoadedField(api.getMdEvaluator().evaluateConnectionId(
							(IContainer) ((RTemplate) tpl.getMapReference()).getTargetRef().get(0), IMetaDataInformationsProvider.EvaluationLocation.ON_STAGING),
							(ILogicalField) src);
					if (str == null) {
						str = loadedFieldContainer.getLoadedField(api.getMdEvaluator().evaluateConnectionId(
								(IContainer) ((ILogicalField) src).eContainer(), IMetaDataInformationsProvider.EvaluationLocation.ON_STAGING), (ILogicalField) src);
					}
					if (str != null) {
						String fullPath = ((ILogicalField) src).getFullPath();
						replacment.put(fullPath, str.expression());
						sources.add((IContainer) ((ILogicalField) src).eContainer());

					}
				}
			}
		}

		// Replacements for the fields read by source-side expressions; loaded columns are searched
		// on the target connection, then on the source container's own staging connection, and
		// their containers become sources.
		for (RUsage usage : srcFields.keySet()) {
			for (Object src : srcFields.get(usage)) {
				if (isGeneratedAsDatastoreField(src)) {
					String mdLinkName = createFieldMdLink((IMetaData) src);
					String fullPath = ((ILogicalField) src).getFullPath();
					IContainer ds = (IContainer) ((ILogicalField) src).eContainer();
					String sep = ds.getAPI().getMdEvaluator().evaluateFieldSeparator(ds, IMetaDataInformationsProvider.EvaluationLocation.ON_REF);
					replacment.put(fullPath, computedFieldName(ds, sep, mdLinkName, false));
				} else if (isGeneratedAsQueryField(src)
						|| (src instanceof ILogicalField && ((ILogicalField) src).eContainer() instanceof Outliner)) {
					LoadedField str = loadedFieldContainer.getLoadedField(api.getMdEvaluator().evaluateConnectionId(
							(IContainer) ((RTemplate) tpl.getMapReference()).getTargetRef().get(0), IMetaDataInformationsProvider.EvaluationLocation.ON_STAGING),
							(ILogicalField) src);
					if (str == null) {
						str = loadedFieldContainer.getLoadedField(api.getMdEvaluator().evaluateConnectionId(
								(IContainer) ((ILogicalField) src).eContainer(), IMetaDataInformationsProvider.EvaluationLocation.ON_STAGING), (ILogicalField) src);
					}
					if (str != null) {
						String fullPath = ((ILogicalField) src).getFullPath();
						replacment.put(fullPath, str.expression());
						sources.add((IContainer) ((ILogicalField) src).eContainer());

					}
				}
			}
		}
		// Work field nodes carry their allocated column name and number and how the value is read:
		// the outliner column, an md link expression, or the loaded query column.
		for (ILogicalField srcField : sortedWrkFields) {
			MdNode node = MdFactoryHelper.createMdNode(MD_FIELD_TYPE);
			if (srcField instanceof MapModelItem) {
				addTag(node, ((MapModelItem) srcField).getTag());
			}
			if ((srcField instanceof IMetaData) && ((IMetaData) srcField).basicGetRef() != null) {
				EObject ref = stageObjectTypeMdNode.get(srcField);
				if (ref == null) {
					ref = ((IMetaData) srcField).basicGetRef();
				}
				getOrCreateAttribute(node, ATT_MD_FIELD_REF).setRef(ref);
			}
			String connectionId = api.getMdEvaluator().evaluateConnectionId((IContainer) ((RTemplate) tpl.getMapReference()).getTargetRef().get(0), IMetaDataInformationsProvider.EvaluationLocation.ON_STAGING);
			LoadedField lf = loadedFieldContainer.getLoadedField(connectionId, srcField);
			node.setName(lf.getFieldName());
			addStringAttribute(node, "number", String.valueOf(lf.number));
			addStringAttribute(node, "workname", node.getName());
			fieldToSourceStepName.put(srcField, step.getName());
			if (srcField.eContainer() instanceof Outliner) {
				addStringAttribute(node, "expr", "'" + lf.expression() + "'");
				addUnboudedStringAttribute(node, "sourceNames", Collections.singletonList(lf.expression()));
				addUnboudedStringAttribute(node, "sourceContainer", Collections.singletonList(lf.datastoreName));

				String mdSrcFieldName = createFieldMdLink((IMetaData) srcField);
				addStringAttribute(node, "base", "$" + mdSrcFieldName);
			} else if (isGeneratedAsDatastoreField(srcField)) {
				String mdSrcFieldName = createFieldMdLink((IMetaData) srcField);
				addStringAttribute(node, "base", "$" + mdSrcFieldName);
				List<String> list = new ArrayList<String>();
				list.add("$" + mdSrcFieldName);
				addUnboudedStringAttribute(node, "source", list);
				IContainer datastore = (IContainer) srcField.eContainer();
				String sep = datastore.getAPI().getMdEvaluator().evaluateFieldSeparator(datastore, IMetaDataInformationsProvider.EvaluationLocation.ON_REF);
				addStringAttribute(node, "expr",
						computedFieldName(datastore, sep, mdSrcFieldName, true));
			} else if (isGeneratedAsQueryField(srcField)) {
				addStringAttribute(node, "expr", "'" + lf.expression() + "'");
			}
			addStringAttribute(node, "location", "WRK");
			addStringAttribute(node, "version", "2");
			_fields.add(node);
		}

		// Expressions are rewritten only now, once the replacement map holds every source;
		// outliner sources are overridden with their prepared column.
		for (Expression expr : fieldNodesByExpression.keySet()) {
			List<String> replace = new ArrayList<String>();
			for (RSourceItem s : ((RExpression) expr.getMapReference() )
					.getRealSourceRef()) {
				if (s.getDataModel() instanceof ILogicalField) {
					ILogicalField src = (ILogicalField) s.getDataModel();
					if (src.eContainer() instanceof Outliner) {
						replacment.put(src.getFullPath(), dummyLoadedFieldPerOutlinerFields.get(src).expression());
					}
				}
			}
			String ret = parseInternalExpression(buildHelper.getInternalExpression(expr), replacment, replace);
			if (replace.size() > 0) {
				addUnboudedStringAttribute(fieldNodesByExpression.get(expr), "sourceNames", replace);
				// Outliner and query sources are listed by the names of their SERDE steps,
				// datastores by alias, without duplicates.
				List<String> sourceContainers = new ArrayList<>();
				for (RSourceItem s : ((RExpression) expr.getMapReference()).getRealSourceRef()) {
					EObject container = s.getDataModel().eContainer();
					if (container instanceof Outliner || container instanceof Query) {
						IContainer outliner = (IContainer) s.getDataModel().eContainer();
						for (Template t : map.getTemplateForTarget(outliner)) {
							if (api.getTemplateType(t) == RTemplate.Type.SERDE) {
								sourceContainers.add(templateInfos.get(t).getStepName());
							}
						}
					} else if (container instanceof Datastore) {
						sourceContainers.add(((Datastore) container).getAlias().toString());
					}

				}
				if (!sourceContainers.isEmpty()) {
					addUnboudedStringAttribute(fieldNodesByExpression.get(expr), "sourceContainer",
							sourceContainers.stream().distinct().collect(Collectors.toList()));
				}
			}
			addStringAttribute(fieldNodesByExpression.get(expr), "expr", ret);
		}
		// One source node per container read, named by its producing step for outliners and
		// otherwise by getContainerAlias.
		for (IContainer source : sources) {
			String mdName = createDatastoreMdLink(source);
			MdNode mdSource = MdFactoryHelper.createMdNode(MD_SOURCE_TYPE);
			String stepName = getDepStepName(source);
			if (stepName != null) {
				addStringAttribute(mdSource, "stepName", stepName);
			}
			if (source.getOrder() != null) {
				addStringAttribute(mdSource, "order", "" + String.valueOf(source.getOrder()));
			}
			_sources.add(mdSource);
			if (source instanceof Outliner) {
				mdSource.setName(stepName);
			} else {
				mdSource.setName(getContainerAlias(source));
			}
			// Only containers generated as datastores, and not as queries, point at their md link.
			if (!isGeneratedAsQuery(source) && isGeneratedAsDatastore(source)) {
				addStringAttribute(mdSource, "target", "$" + mdName);
				if (source instanceof Datastore && ((Datastore) source).isUseCDC()) {
					addStringAttribute(mdSource, "cdc", "true");
				}
			}
		}

		// Source-side clause nodes, built like those of createClauseMdNode but rewritten with this
		// step's replacement map and always at version "2".
		for (Clause clause : srcClauses) {
			MdNode mdNode = null;
			if (clause instanceof Join) {
				mdNode = MdFactoryHelper.createMdNode("com.torrimex.flow.join");
				addStringAttribute(mdNode, "left", getContainerAlias(((Join) clause).getLeft()));
				addStringAttribute(mdNode, "right", getContainerAlias(((Join) clause).getRight()));
				if (((Join) clause).getOrder() != null) {
					addStringAttribute(mdNode, "order", ((Join) clause).getOrder().toString());
				}
				if (((Join) clause).getJoinType() != null) {
					addStringAttribute(mdNode, "type", ((Join) clause).getJoinType().toString());
				}
				if (((Join) clause).getJoinMode() != JoinMode.DEFAULT) {
					addStringAttribute(mdNode, "mode", ((Join) clause).getJoinMode().toString());
				}
			} else {
				mdNode = MdFactoryHelper.createMdNode(MD_SOURCE_TYPE.replace(".source", ".filter"));
				if (clause instanceof Filter) {
					if (((Filter) clause).isAggregate()) {
						addStringAttribute(mdNode, "aggregate", "true");
					}

					if (((Filter) clause).isQualify()) {
						addStringAttribute(mdNode, "qualify", "true");
					}
				}
			}
			mdNode.setId("md_" + getClauseId(clause.getId()));
			addTag(mdNode, clause.getTag());
			addStringAttribute(mdNode, "version", "2");
			List<String> replace = new ArrayList<String>();
			String ret = parseInternalExpression(buildHelper.getInternalExpression(clause), replacment, replace);
			if (replace.size() > 0) {
				addUnboudedStringAttribute(mdNode, "sourceNames", replace);
			}
			List<String> _list = new ArrayList<String>();
			for (RSourceItem item : buildHelper.getSourceRef(clause)) {
				Object obj = item.getDataModel();
				if (isGeneratedAsDatastoreField(obj)) {
					String mdLinkName = createFieldMdLink((IMetaData) obj);

					if (!_list.contains("$" + mdLinkName)) {
						_list.add("$" + mdLinkName);
					}
				}
			}
			if (!srcClauseOutlinerSources.isEmpty()) {
				addUnboudedStringAttribute(mdNode, "sourceContainer", srcClauseOutlinerSources);
			}
			if (_list.size() > 0) {
				addUnboudedStringAttribute(mdNode, "source", _list);
			}
			addStringAttribute(mdNode, "expr", ret);
			if (clause instanceof Join) {
				_joins.add(mdNode);
			} else {
				_filters.add(mdNode);
				filterNodeDesignOrder.put(mdNode, getDesignOrder(clause));
			}

		}
		// Same node order as integration steps: sources, joins, sorted filters, fields.
		step.getNode().addAll(_sources);
		step.getNode().addAll(_joins);
		sortFilters(_filters, filterNodeDesignOrder);
		step.getNode().addAll(_filters);
		step.getNode().addAll(_fields);
	}

	/**
	 * Quoted when b is set, e.g. alias "SRC", separator "." and column "MD_3" give "SRC.%{MD_3}%"
	 * or "'SRC.%{MD_3}%'".
	 */
	private String computedFieldName(IContainer ds, String sep, String colName, boolean b) {
		String s = "%{" + colName + "}%";
		s = getContainerAlias(ds) + sep + s;
		if (b) {
			s = "'" + s + "'";
		}
		return s;
	}

	/**
	 * The first use returns the id itself, later uses "id_2", "id_3" and so on.
	 */
	private String getClauseId(String id) {
		Integer position = ids.get(id);
		if (position == null) {
			position = 1;
		} else {
			position = position + 1;
		}
		ids.put(id, position);
		if (position == 1) {
			return id;
		}
		return id + "_" + position;
	}

	// Replaces the ${fullPath}$ placeholders found in the expression, then resolves UDF prefixes
	private String parseInternalExpression(String expression, HashMap<String, String> replace,
			List<String> replace2) {
		// States: 0 copies text, 1 follows a "$", 2 collects a placeholder name after "${", 3
		// follows its "}" and expects the closing "$". E.g. "${A.X}$+1" with A.X mapped to
		// "L1.L3_X" gives "L1.L3_X+1" and adds "L1.L3_X" to replace2; unknown names are written
		// back as "${name}$".
		int mode = 0;
		String ret = "";
		String var = "";
		String prec = "";
		for (char c : expression.toCharArray()) {
			if (mode == 0 && c == '$') {
				mode = 1;
				prec += c;
			} else if (mode == 1) {
				if (c == '{') {
					mode = 2;
					prec = "";
				} else {
					ret += prec + c;
					prec = "";
					mode = 0;
				}
			} else {
				if (mode == 2 && c == '}') {
					mode = 3;
					prec += c;
				} else if (mode == 3) {
					if (c == '$') {
						mode = 0;
						String tmp = replace.get(var);
						if (tmp != null) {
							ret += tmp;
							replace2.add(tmp);
						} else {
							ret += "${" + var + "}$";
						}
						var = "";
						prec = "";
					} else {
						mode = 2;
						ret += prec + c;

					}
				} else if (mode == 2) {
					var += c;
				} else if (mode == 0) {
					ret += c;
				}
			}
		}

		// Only expressions starting with a known UDF prefix followed by "::" get their escaped
		// commas protected.
		Optional<String> isUdfFound = udfPrefixReplacement
				.keySet()
				.stream()
				.filter(key -> expression.startsWith(key + "::"))
				.findFirst();

		if (isUdfFound.isPresent()) {
			
			// After splitting on quotes, even indexes are the parts outside quoted text, so only
			// there does "\," become the marker.
			String[] elementArray = ret.split("'");
			for ( int i=0; i < elementArray.length; i=i+2) {
				elementArray[i] = elementArray[i].replace("\\,",EMBEDDED_COMMA_REPLACE);
			}
			ret = String.join("'", elementArray);
		}

		// FunctionParser applies the prefix replacements; the markers then turn into plain commas.
		String parsedExpression = FunctionParser.INSTANCE.parse(ret, udfPrefixReplacement);
		return parsedExpression.replace(EMBEDDED_COMMA_REPLACE,",");
	}

	public SubDataSet createSubDataSet(Template tpl) {
		SubDataSet sds = tplToSubDataSet.get(tpl);
		if (sds != null) {
			return sds;
		}
		sds = new SubDataSet();
		sds.tpl = tpl;
		tplToSubDataSet.put(tpl, sds);
		for (IContainer container : api.getRef(tpl)) {
			Template integration = null;
			integration = targetTemplate.get(container);
			if (integration != null && integration != tpl) {
				SubDataSet t = createSubDataSet(integration);
				t.addChildren(sds);
			}
			DataSet ds = container.getDataset();
			List<DataSet> parents = ds.getParent();
			if (parents.size() > 0) {
				for (DataSet parent : parents) {
					for (IContainer _container : parent.getContainer()) {
						Template _integration = targetTemplate.get(_container);
						if (_integration != null && _integration != tpl) {
							SubDataSet t = createSubDataSet(_integration);
							t.addChildren(sds);
						}
					}
				}
			}
		}

		for (IContainer container : api.getTargetRef(tpl)) {
			Template integration = null;
			integration = targetTemplate.get(container);
			if (integration != null && integration != tpl) {
				SubDataSet t = createSubDataSet(integration);
				sds.addChildren(t);
			}
		}
		return sds;
	}

	/**
	 * Graph node of one template, holding the actions that run before it (Setup), during it (main
	 * work) and after it (Cleanup). Parents and children sit in TreeSets ordered by template name
	 * through compareTo.
	 */
	static class SubDataSet implements Comparable<SubDataSet> {

		@Override
		public String toString() {
			return tpl.getName();
		}

		Action before;
		boolean beforeIsLinked = false;
		boolean afterIsLinked = false;
		Action during;
		Action after;
		Template tpl;
		/**
		 * Set by addStep once the template's actions exist, so each template is built only once.
		 */
		boolean done = false;
		Set<SubDataSet> children = new TreeSet<SubDataSet>();
		Set<SubDataSet> parents = new TreeSet<SubDataSet>();

		/**
		 * Ignores self links and records both directions together.
		 */
		void addChildren(SubDataSet sds) {
			if (sds != this) {
				children.add(sds);
				sds.parents.add(this);
			}
		}

		@Override
		public int compareTo(SubDataSet o) {
			return this.toString().compareTo(o.toString());
		}

		/**
		 * Set by addLoadStep from the template; setBefore skips parents flagged here when
		 * searching for a before action.
		 */
		public boolean noLoad;

	}

	/**
	 * Runs the whole generation; the instance is discarded afterwards.
	 */
	public static void build(Map map, boolean intoWorkspace) throws Exception {
		new MetadataAndProcessBuilder(map, intoWorkspace);
	}

	/**
	 * intoWorkspace chooses between build files beside the mapping and platform plugin URIs
	 * redirected into a temporary folder.
	 */
	MetadataAndProcessBuilder(Map map
, boolean intoWorkspace) throws Exception {
		registryService = E4InjectorHelper.getService(IRegistryService.class);
		modelURIResolver = E4InjectorHelper.getService(XDIModelURIResolver.class);
		this.api = map.getAPI();
		buildHelper = new BuildHelper(this.api, refHelper);
		resourceSet = new ResourceSetImpl();
		// Platform resource URIs whose third segment is the build folder checked here, and that
		// the built-file handler accepts, go to that handler; all others use the default.
		InternalResourceURIConverter ua = new InternalResourceURIConverter() {
			URIHandler builtFileHandler = new BuiltPlatformResourceURIHandler();

			@Override
			public URIHandler getURIHandler(URI uri) {
				if (uri.isPlatformResource() && uri.segment(2).equals("indy.build")
						&& builtFileHandler.canHandle(uri)) {
					return builtFileHandler;
				}
				return super.getURIHandler(uri);
			}

			@Override
			public OutputStream createOutputStream(URI uri, java.util.Map<?, ?> options) throws IOException {
				OutputStream res = super.createOutputStream(uri, options);
				return res;
			}
		};
		resourceSet.setURIConverter(ua);

		// Outside the workspace, output is redirected through a temporary folder converter
		// wrapping the one set above.
		if (!intoWorkspace) {
			resourceSet.setURIConverter(new TemporaryFolderOutputURIConverter(resourceSet.getURIConverter()));
		}
		resourceSet.getResourceFactoryRegistry().getExtensionToFactoryMap().put("proc", new ProcResourceFactoryImpl());
		resourceSet.getResourceFactoryRegistry().getExtensionToFactoryMap().put("md", new StbMdResourceFactoryImpl());
		resourceSet.getPackageRegistry().put("http://www.example.org/proc", ProcPackage.eINSTANCE);
		resourceSet.getPackageRegistry().put("http://www.torrimex.com/md", MdPackage.eINSTANCE);

		// Staging metadata is generated and saved first because createFieldMdLink and
		// createDatastoreMdLink link to its nodes.
		StageMdGenerator gen = new StageMdGenerator(resourceSet);
		stageObjectTypeMdNode = gen.generateMdResources(map, intoWorkspace);
		stageObjectTypeMdNode.saveAll();

		// Without a UDF registry the prefix map stays empty and no UDF variables are required.
		IRegistryService.IRegistry<UDF> reg = registryService.getRegistry(UDF.class);
		if (reg != null) {
			udfPrefixReplacement = new HashMap<String, String>();
			for (UDF u : reg.getAll()) {
				String prefix = ((UDF.UDFKey) u.getRegistrationKey()).getPrefix();
				// A blank prefix falls back to "udf"; the library id is the file id from the md
				// node URI fragment with "-" turned into "_", e.g. prefix "math" and id "ab-12"
				// give "udf:ab_12_".
				if (prefix == null || prefix.trim().isEmpty()) {
					prefix = "udf";
				}
				String libId = CacheHelper.extractFileID(u.getMdNodeSourceURI().fragment());
				libId = libId.replace("-", "_");
				udfPrefixReplacement.put(prefix, "udf:" + libId + "_");
			}
			UDFRequirementFinder finder = new UDFRequirementFinder(api, reg, map.getUdfRef());
			variableManager4UDF = finder.gatherMdNodes();
		}

		// getTemplate and createStep need map, so it is set before numbering.
		this.map = map;
		navigator = FlowGraphBuilder.createGraphNavigator((Map) map);

		// Numbers each template and keeps its base name; integration and reject templates with the
		// same base name share one number, taken by whichever comes first.
		java.util.Map<String, TemplateInfo> tmpRejectOrIntegration = new HashMap<String, TemplateInfo>();
		for (Template tpl : getTemplate()) {
			TemplateInfo t = new TemplateInfo();
			String name = tpl.getName();
			// Drops the first "<capital><digits>_", e.g. "I2_CUSTOMER" becomes "CUSTOMER".
			t.name = name.replaceFirst("[A-Z][0-9]*_", "");
			// Load templates are recognised by prefix first, then any name starting with "I" by
			// its reference type, then reject templates; a name matching none keeps type null and
			// number 0.
			if (name.startsWith(RTemplate.Type.LOAD.getMappingTemplateNamePrefix())) {
				t.number = loadNb++;
				t.type = RTemplate.Type.LOAD;
			} else if (name.startsWith("I")) {
				for (IContainer cont : api.getTargetRef(tpl)) {
					targetTemplate.put(cont, tpl);
				}

				RTemplate.Type type = ((RTemplate) tpl.getMapReference()).getTemplateType();
				t.type = type;
				switch (type) {
				case INTEGRATION:
					TemplateInfo rejectTpl = (TemplateInfo) tmpRejectOrIntegration.get(t.name);
					if (rejectTpl != null) {
						t.number = rejectTpl.number;
					} else {
						t.number = integrationNb++;
					}
					tmpRejectOrIntegration.put(t.name, t);
					break;
				case STAGING:
					t.number = stagingNb++;
					break;
				case SERDE:
					t.number = outlinerNb++;
					break;
				default:
					break;
				}
			} else if (name.startsWith(RTemplate.Type.REJECT.getMappingTemplateNamePrefix())) {
				t.type = RTemplate.Type.REJECT;
				TemplateInfo integrationTpl = (TemplateInfo) tmpRejectOrIntegration.get(t.name);
				if (integrationTpl != null) {
					t.number = integrationTpl.number;
				} else {
					t.number = integrationNb++;
				}
				tmpRejectOrIntegration.put(t.name, t);
			}
			// Truncated only after matching, so the shared-number lookup uses the full base name.
			t.name = truncation(t.name);
			templateInfos.put(tpl, t);

			templateInfosByName.put(t.getStepName(), t);

			// For outlining templates, prepares the column name of every used or mapped outliner
			// field: output fields with prefix "O", other fields with "L" unless they carry their
			// own md ref, which leaves them unprefixed; each takes a number from fieldCount.
			RTemplate refTpl = (RTemplate) tpl.getMapReference();
			if (refTpl.getTemplateType() == RTemplate.Type.SERDE) {
				if (refTpl.getTargetRef().get(0) instanceof Inliner) {
					throw new IllegalArgumentException(
							"The legacy mapping build does not support mapping with Serializer objects.");
				}
				Outliner outliner = (Outliner) refTpl.getTargetRef().get(0);
				for (ILogicalField f : outliner.getLogicalField()) {
					if (!api.getUsage(f).isEmpty() || f.isMapped()) {
						if (outliner.getOutputField().contains(f)) {
							LoadedField lf = new LoadedField("O");
							String workName = computeWorkName(f.getLabel());
							lf.datastoreName = t.getStepName();
							lf.setFieldName(workName);
							dummyLoadedFieldPerOutlinerFields.put(f, lf);
						} else {
							LoadedField lf = new LoadedField(
									(f instanceof IMetaData && ((IMetaData) f).basicGetRef() != null) ? null : "L");
							String workName = computeWorkName(f.getLabel());
							lf.datastoreName = t.getStepName();
							lf.setFieldName(workName);
							dummyLoadedFieldPerOutlinerFields.put(f, lf);

						}
					}
				}
			}

		}
		tmpRejectOrIntegration.clear();
		// The whole graph is built before any step, since addStep builds parents first.
		for (Template tpl : getTemplate()) {
			createSubDataSet(tpl);
		}
		this.mainProcess = ProcFactory.eINSTANCE.createActionProcess();
		ActionCode varActionCode = null;
		int i = 0;


		// The root md node and the process cross-reference each other through alt ids.
		this.mainMd = MdFactoryHelper.createMdRootNode("com.torrimex.flow");
		this.mainMd.setId(map.getId() + "-flow");
		AltId altId = ProcFactory.eINSTANCE.createAltId();
		altId.setOrigin("mapping");
		altId.setValue(map.getId());
		mainProcess.setId(map.getId() + "-proc");
		mainProcess.getAltId().add(altId);

		altId = ProcFactory.eINSTANCE.createAltId();
		altId.setOrigin("flow");
		altId.setValue(mainMd.getId());
		mainProcess.getAltId().add(altId);

		MdNode mdAltId = MdFactoryHelper.createMdNode("com.torrimex.flow.altId");
		addStringAttribute(mdAltId, "origin", "mapping");
		addStringAttribute(mdAltId, "value", map.getId());
		mainMd.getNode().add(mdAltId);
		Resource resource;
		Resource mdResource;
		resource = intoWorkspace
				? resourceSet.createResource(com.drarara.xdi.designer.core.utils.URIUtils.getMappingBuiltProcFile(map.eResource().getURI()))
				: resourceSet.createResource(URI.createPlatformPluginURI("com.zenriza.gmf.map/" + map.getId() + ".proc", true));

		DocumentRoot documentRoot = ProcFactory.eINSTANCE.createDocumentRoot();
		documentRoot.setProcess(this.mainProcess);
		resource.getContents().add(documentRoot);
		mdResource = intoWorkspace
				? resourceSet.createResource(com.drarara.xdi.designer.core.utils.URIUtils.getMappingBuiltMdFile(map.eResource().getURI()))
				: resourceSet.createResource(URI.createPlatformPluginURI("com.zenriza.gmf.map/" + map.getId() + ".md", true));

		// Map input parameters become process input parameters, with the type matched by literal
		// name.
		for (InputParameter p : map.getInputParameter()) {
			Parameter procP = ProcFactory.eINSTANCE.createParameter();
			procP.setName(p.getName().toString());
			procP.setInput(true);
			procP.setValue(p.getValue());
			procP.setLabel(p.getLabel());
			procP.setType(ParameterType.getByName(p.getType().getLiteral()));
			this.mainProcess.getParameter().add(procP);

		}

		this.mainMd.setRef(map.getTech());

		com.torrimex.md.DocumentRoot mdDocumentRoot = com.torrimex.md.MdFactory.eINSTANCE.createDocumentRoot();
		mdDocumentRoot.setNode(this.mainMd);
		mdResource.getContents().add(mdDocumentRoot);

		this.mainProcess.setId(getProcessId());
		int indexV = 0;
		// Each variable becomes a variable manager action code. The first is kept in
		// varActionCode; at the second, an empty join action is added after it and becomes
		// varActionCode, and every later variable links to that join, e.g. V0, V1 and V2 all lead
		// to the join, which then runs before the first steps.
		for (Variable var : map.getVariable()) {
			ActionCode action = ProcFactory.eINSTANCE.createActionCode();
			action.setName(var.getAlias().toString());
			action.setTechnology("com.zenriza.engine.actionCodes.VariableManagerActionCodeI");
			String name = createMdLink(var.basicGetRef(), var.getAlias().toString());
			addMdREFOnAction(action, (EObject) var.basicGetRef(), name).setVisibility(VisibilityType.PARENT);
			this.mainProcess.getActionCode().add(action);
			action.setId(getProcessId() + "VAR" + indexV++);
			if (varActionCode == null) {
				varActionCode = action;
			} else {
				if (i == 1) {
					ActionCode empty = ProcFactory.eINSTANCE.createActionCode();
					empty.setTechnology("com.zenriza.engine.actionCodes.EmptyActionCodeI");
					empty.setName("");
					empty.setId(getProcessId() + "VARjoin");
					mainProcess.getActionCode().add(empty);
					link(varActionCode, empty);
					varActionCode = empty;
				}
				link(action, varActionCode);
			}
			i++;
			URI u = null;
			if (var.basicGetRef() != null) {
				if (var.basicGetRef().eIsProxy()) {
					u = ((InternalEObject) var.basicGetRef()).eProxyURI();
				} else {
					u = EcoreUtil.getURI(var.basicGetRef());
				}
			}
			// A variable that a UDF also needs must name the same element id as the UDF's
			// requirement, or the build fails; matched entries are removed from the map.
			URI cur = variableManager4UDF.get(var.getAlias().toString());
			if (cur != null) {
				String id1 = CacheHelper.extractEltID(cur.fragment());
				String id2 = CacheHelper.extractEltID(u.fragment());
				if (!id1.equals(id2)) {
					throw new Exception(Messages.bind(Messages.MetadataAndProcessBuilder_2, var.getAlias().toString()));
				}
				variableManager4UDF.remove(var.getAlias().toString());
			}
		}
		// Variables needed only by UDFs get actions pointing at proxy md nodes, chained the same
		// way.
		for (String vName : variableManager4UDF.keySet()) {
			ActionCode action = ProcFactory.eINSTANCE.createActionCode();
			action.setName(vName);
			action.setTechnology("com.zenriza.engine.actionCodes.VariableManagerActionCodeI");
			MdNode ref = MdFactory.eINSTANCE.createMdNode();
			((InternalEObject) ref).eSetProxyURI(variableManager4UDF.get(vName));
			String name = createMdLink(ref, vName);
			addMdREFOnAction(action, ref, name).setVisibility(VisibilityType.PARENT);
			action.setId(getProcessId() + "VAR" + indexV++);
			this.mainProcess.getActionCode().add(action);
			if (varActionCode == null) {
				varActionCode = action;
			} else {
				if (i == 1) {
					ActionCode empty = ProcFactory.eINSTANCE.createActionCode();
					empty.setTechnology("com.zenriza.engine.actionCodes.EmptyActionCodeI");
					empty.setName("");
					empty.setId(getProcessId() + "VARjoin");
					mainProcess.getActionCode().add(empty);
					link(varActionCode, empty);
					varActionCode = empty;
				}
				link(action, varActionCode);
			}
			i++;

		}
		// Builds steps in name order; addStep builds each template's parents first.
		for (Template tpl : getTemplate()) {
			addStep(tpl);
		}

		// Points each copied parameter's ref at the copy made for the parameter its original
		// referred to; getFrom maps an original back to its copy.
		for (Object k : duplicatedActionProcessRefParameters.keySet()) {
			Parameter origin = (Parameter) ((BidiMap) duplicatedActionProcessRefParameters).getTo(k);
			if (origin.getRef() != null) {
				Parameter ref = duplicatedActionProcessRefParameters.getFrom(origin.getRef());
				(((Parameter) k)).setRef(ref);
			}
		}

		// Wires each graph node: variable actions before the first steps, each parent's main
		// action before the child's, then the after and before chains.
		for (SubDataSet sds : tplToSubDataSet.values()) {
			if (varActionCode != null) {
				attachActionToFirstStep(sds, varActionCode);
			}
			if (sds.parents.size() > 0) {
				for (SubDataSet parent : sds.parents) {
					if (parent.during != null) {
						link(parent.during, sds.during);
					}
				}
			}
			if (sds.after != null ) {
				setAfter(sds, sds.after);
				sds.afterIsLinked = true;
			}
			if (sds.before != null ) {
				setBefore(sds, sds.before);
				sds.beforeIsLinked = true;
			}
		}

		// Orders integrations by container priority: a lower priority order runs before a higher
		// one. A link is skipped when the higher container already precedes the lower one through
		// existing integration links, which inverseLink records as target data set to source data
		// sets, so no cycle forms.
		java.util.Map<IContainer, Integer> m = new HashMap<IContainer, Integer>();
		java.util.Map<DataSet, List<DataSet>> inverseLink = new HashMap<DataSet, List<DataSet>>();
		for (Action action : mainProcess.getAction()) {
			IContainer cont = targetIntegrationAction.getFrom(action);

			if (cont != null) {
				for (Link link : action.getLink()) {
					Action target = link.getTargetId();
					IContainer cont2 = targetIntegrationAction.getFrom(target);
					if (cont2 != null) {
						List<DataSet> list = inverseLink.get(cont2.getDataset());
						if (list == null) {
							list = new ArrayList<DataSet>();
							inverseLink.put(cont2.getDataset(), list);
						}
						if (!list.contains(cont.getDataset())) {
							list.add(cont.getDataset());
						}
					}
				}

				int bi = cont.getPriorityOrder();
				m.put(cont, bi);
			}
		}

		List<IContainer> containers = new ArrayList<IContainer>(m.keySet());
		for (IContainer cont : containers) {
			int order = m.get(cont);
			for (IContainer cont2 : containers) {
				if (cont != cont2) {
					int order2 = m.get(cont2);
					if (order2 > order) {
						Action min = targetIntegrationAction.get(cont);
						Action max = targetIntegrationAction.get(cont2);
						boolean _b = hasAlreadyContraflowLink(null, cont.getDataset(), cont2.getDataset(),
								inverseLink);
						if (!_b) {
							link(min, max);
						}

					}
				}
			}
		}
		// Incoming links per action, the input for the reachability test below.
		java.util.Map<Action, Set<Link>> sourceLink = new HashMap<Action, Set<Link>>();
		for (Action action : mainProcess.getAction()) {
			for (Link link : action.getLink()) {
				Action child = link.getTargetId();
				Set<Link> _link = sourceLink.get(child);
				if (_link == null) {
					_link = new HashSet<Link>();
					sourceLink.put(child, _link);
				}
				_link.add(link);
			}
		}
		// Links already implied by a longer path are redundant and removed
		Set<Link> toRemove = new HashSet<Link>();

		// Links are only collected here and removed afterwards, so each test sees the full graph.
		for (Action parent: mainProcess.getAction()) {
			for (Link link: parent.getLink()) {
				if (existsLongerWay(parent, link, sourceLink)) {
					toRemove.add(link);
				}
			}
		}

		for (Link link: toRemove) {
			((Action)link.eContainer()).getLink().remove(link);
		}

		// Flattens sub processes that wrap a single ref.
		for (Action action : mainProcess.getAction()) {
			reduceProcessLevel(action);
		}

		// Every UDF used by the map gets a link to its md node through a proxy.
		if (reg != null) {
			for (UDFRef r : map.getUdfRef()) {
				List<UDF> l = reg.find(api.getUDFIndentifier(r));
				if (l != null && l.size() > 0) {
					URI mdNodeURI = l.get(0).getMdNodeSourceURI();
					org.eclipse.emf.ecore.xml.type.AnyType udfMdNode = XMLTypeFactory.eINSTANCE.createAnyType();
					((InternalEObject) udfMdNode).eSetProxyURI(mdNodeURI);
					createMdLink(udfMdNode);

				}
			}
		}

		// The object id is the tech fragment before any "?" and after any "#", e.g. "a#b?c" gives
		// "b"; the cache resolves it to a file whose URI, with the full fragment, becomes the
		// proxy ref of the root node.
		String uriFragment = "" + map.getTech().eResource().getURIFragment(map.getTech());
		String objectId = null;
		if (uriFragment.contains("?")) {
			objectId = uriFragment.substring(0, uriFragment.indexOf("?"));
		}
		else {
			objectId = uriFragment;
		}
		if (objectId.contains("#")) {
			objectId = objectId.substring(objectId.indexOf("#") + 1);
		}
		ICacheService cacheService = E4InjectorHelper.getService(ICacheService.class);

		File f =  modelURIResolver.resolve(cacheService.findResourceURIByFileId(objectId));
		String uri = f.toURI().toString();

		org.eclipse.emf.ecore.xml.type.AnyType dummyTech = XMLTypeFactory.eINSTANCE.createAnyType();
		((InternalEObject) dummyTech).eSetProxyURI(URI.createURI(uri + "#" + uriFragment));
		mainMd.setRef(dummyTech);

		// The md resource is saved with its id before the process, which is saved with a URI
		// handler for its references.
		try {

			HashMap<String, Object> saveOptions = new HashMap<String, Object>();
			saveOptions.put(XMLResource.OPTION_ENCODING, "UTF-8");
			((IndyResourceUtil.IndyResource) mdResource).setId(this.mainMd.getId());
			mdResource.save(saveOptions);
			saveOptions.put(XMLResource.OPTION_URI_HANDLER, new IndyResourceUtil.IndyURIHandler());
			resource.save(saveOptions);


		} finally {
			// Clears these build maps even when saving fails.
			loadAction.clear();
			relationAlreadyExists.clear();
			targetTemplate.clear();
			fieldToSourceStepName.clear();
			templateInfos.clear();
			templateInfosByName.clear();
			tplToSubDataSet.clear();
		}
	}

	// A sub process holding a single process ref is replaced by that ref
	private void reduceProcessLevel(Action action) {
		// The lone ref moves to the parent, links among the parent's actions that pointed at the
		// sub process are redirected to it, and it takes over the sub process's outgoing links,
		// name, md links and parameters before the sub process is removed; sub processes with more
		// actions are searched recursively.
		if (action instanceof SubActionProcess) {
			SubActionProcess toRemove = (SubActionProcess) action;
			ActionProcess parent = (ActionProcess) toRemove.eContainer();
			if (toRemove.getAction().size() == 1) {
				Object _child = ((SubActionProcess) action).getAction().get(0);
				if (_child instanceof ActionProcessRef) {
					ActionProcessRef child = ((ActionProcessRef) _child);

					parent.getActionProcessRef().add(child);
					for (Action _act: parent.getAction()) {
						for (Link link: _act.getLink()) {
							if (link.getTargetId() == action) {
								link.setTargetId(child);
							}
						}
					}
					child.getLink().addAll(toRemove.getLink());

					child.setName(toRemove.getName());
					child.getMetaDataLink().addAll(toRemove.getMetaDataLink());
					child.getParameter().addAll(toRemove.getParameter());

					parent.getSubProcess().remove(toRemove);
					
				}
			} else {
				for (Action _act: ((SubActionProcess) action).getAction()) {
					reduceProcessLevel(_act);
				}
			}
		}

	}

	/**
	 * True when the link's target is also reachable from parent through another chain of links,
	 * which makes the link implied.
	 */
	private boolean existsLongerWay(Action parent, Link link, java.util.Map<Action, Set<Link>> sourceLinks) {
	Set<Link> already = new HashSet<>();
		already.add(link);
		int i = reachActions(parent, link.getTargetId(), sourceLinks, already);
		if (i > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Walks incoming links backwards from child depth first; already is shared across the walk, so
	 * each link is followed at most once and the search ends on cycles.
	 */
	private int reachActions(Action parent, Action child, java.util.Map<Action, Set<Link>> sourceLinks, Set<Link> already) {
		Set<Link> sourceLink = sourceLinks.get(child);
		if (sourceLink != null) {
			for (Link _link: sourceLink) {
				if (already.contains(_link)) {
					continue;
				}
				already.add(_link);
				if (_link.eContainer() == parent) {
					return 1;
				}
				int i = reachActions(parent, (Action) _link.eContainer(), sourceLinks, already);
				if (i > 0) {
					return i;
				}

			}
		}
		return 0;
	}

	/**
	 * Links the variable action to the before action, else the main action, of a graph node.
	 * Parents are tried first; a node returns true only when it linked itself, and a node whose
	 * parent returned true links nothing and returns false.
	 */
	private boolean attachActionToFirstStep(SubDataSet sds, ActionCode varActionCode) {
		boolean ok = false;
		if (sds.parents.size() > 0) {
			for (SubDataSet parent : sds.parents) {
				if (attachActionToFirstStep(parent, varActionCode)) {
					ok = true;
				}
			}
		}
		if (ok == false) {
			if (sds.before != null) {
				link(varActionCode, sds.before);
				return true;
			} else {
				if (sds.during != null) {
					link(varActionCode, sds.during);
					return true;
				}
			}
		} else {
			return false;
		}
		return false;
	}

	
	
	/**
	 * Builds a load step once: Load (id 1) becomes the main action, with an optional Load-Asynch
	 * (4) after it; Cleanup (2) becomes the after action with an optional Cleanup-Asynch (5); an
	 * optional Setup (3) becomes the before action. A template with noLoad gets no step.
	 */
	private void addLoadStep(Template tpl, SubDataSet sds) {
		if (loadAction.get(tpl) != null) {
			return;
		}
		
		sds.noLoad = hasNoLoad(tpl);
		if (sds.noLoad) {
			return;
		}

		TemplateInfo ti = (TemplateInfo) templateInfos.get(tpl);


		String name = ti.getStepName();

		MdNode step = createStep(name, tpl.getDescription());
		setStepAttributes(step, tpl, RTemplate.Type.LOAD);
		createIntegrationStepAttribute(tpl, step);
		addStringAttribute(step, "number", templateInfos.get(tpl).getStringNumber());
		addLoadNodes(step, tpl);

		ActionProcessRef process = addProcessRef(tpl, mainProcess, ti.getProcessName("Load"), TemplateParser.TPL_TYPE.EXECUTE, false,
				ti.getProcessId(1));
		ActionProcessRef _loadAsync = addProcessRef(tpl, mainProcess, ti.getProcessName("Load-Asynch"),
				TemplateParser.TPL_TYPE.EXECUTE_ASYNCH, true, ti.getProcessId(4));
		if (_loadAsync != null) {
			addMdREF(_loadAsync, step);
			link(process, _loadAsync);
		}
		loadAction.put(tpl, process);

		sds.during = process;

		addMdREF(process, step);

		process = addProcessRef(tpl, mainProcess, ti.getProcessName("Cleanup"), TemplateParser.TPL_TYPE.CLEANUP, false,
				ti.getProcessId(2));

		ActionProcessRef _cleanupAsync = addProcessRef(tpl, mainProcess, ti.getProcessName("Cleanup-Asynch"),
				TemplateParser.TPL_TYPE.CLEANUP_ASYNCH, true, ti.getProcessId(5));
		if (_cleanupAsync != null) {
			addMdREF(_cleanupAsync, step);
			link(process, _cleanupAsync);
		}
		if (process != null) {
			sds.after = process;
			addMdREF(process, step);
		}

		process = addProcessRef(tpl, mainProcess, ti.getProcessName("Setup"), TemplateParser.TPL_TYPE.SETTUP, true,
				ti.getProcessId(3));
		if (process != null) {
			addMdREF(process, step);
			sds.before = process;
		}

	}

	/**
	 * For load and reject steps, lists the step names of the integrations of each target.
	 */
	private void createIntegrationStepAttribute(Template tpl, MdNode step) {
		Attribute attr = getOrCreateAttribute(step, "integrationStepName");
		RTemplate.Type type = api.getTemplateType(tpl);
		Map map = (Map) tpl.eContainer();
		if (type == RTemplate.Type.LOAD || type == RTemplate.Type.REJECT) {
			for (IContainer c : api.getTargetRef(tpl)) {
				Template t = map.getIntegrationTemplate(c);
				if (t != null) {
					TemplateInfo i = templateInfos.get(t);
					if (i != null) {
						attr.getValues().add(i.getStepName());
					}
				}
			}
		}
	}

	/**
	 * Links each nearest ancestor's before action ahead of this before action, and the before
	 * action of each node below that has a main action ahead of this node's main action.
	 */
	private void setBefore(SubDataSet current, Action before) {

		List<SubDataSet> firstBefore = setBefore_retrieveBeforeParent(current);
		for (SubDataSet parent : firstBefore) {
			link(parent.before, before);
		}

		List<SubDataSet> lastChildren = setBefore_retrieveDuringChildren(current);
		for (SubDataSet child : lastChildren) {
			link(child.before, current.during);
		}
	}

	/**
	 * Parents flagged noLoad are dropped along with their ancestors; parents without a before
	 * action are replaced by their own nearest ancestors with one.
	 */
	private List<SubDataSet> setBefore_retrieveBeforeParent(SubDataSet current) {
		Set<SubDataSet> parents = new HashSet<SubDataSet>(current.parents);
		for (SubDataSet parent : current.parents) {
			if (parent.noLoad) {
				parents.remove(parent);
			}
		}

		List<SubDataSet> list = new ArrayList<SubDataSet>();
		for (SubDataSet parent : parents) {
			if (parent.before != null) {
				list.add(parent);
			} else {
				list.addAll(setBefore_retrieveBeforeParent(parent));
			}
		}
		return list;
	}

	/**
	 * This node and every descendant that has a main action.
	 */
	private List<SubDataSet> setBefore_retrieveDuringChildren(SubDataSet action) {
		List<SubDataSet> list = new ArrayList<SubDataSet>();
		if (action.during != null) {
			list.add(action);
		}
		if (action.children.size() > 0) {
			for (SubDataSet child : action.children) {
				list.addAll(setBefore_retrieveDuringChildren(child));
			}
		}
		return list;

	}

	/**
	 * Makes the after action wait: children's after actions precede it, descending into children
	 * that have none; a node without children, or already linked, chains its own after action, or
	 * its main action when the after action is the one passed in. E.g. a leaf called with its own
	 * Cleanup links its main action to that Cleanup.
	 */
	private void setAfter(SubDataSet current, Action after) {

		if (current.children.size() > 0 && !current.afterIsLinked) {
			for (SubDataSet child : current.children) {
				if (child.after != null) {
					link(child.after, after);
				} else {
					setAfter(child, after);
				}
			}
		} else {
			if (current.after != null && current.after != after ) {
				link(current.after, after);
			} else {
				link(current.during, after);
			}
		}

	}

	/**
	 * Recursing into parents first means producers are built before the steps that read their
	 * columns.
	 */
	private void addStep(Template tpl
	) throws Exception {
		SubDataSet sds = tplToSubDataSet.get(tpl);
		if (sds == null || sds.done) {
			return;
		}

		for (SubDataSet parent : sds.parents) {
			addStep(parent.tpl);
		}

		RTemplate.Type tplType = ((RTemplate) tpl.getMapReference()).getTemplateType();
		if (tplType == null) {
			throw new Exception(String.format("Unable to detect template type for %s", tpl.toString()));
		}
		switch (tplType) {
		case LOAD:
			addLoadStep(tpl, sds);
			break;
		case INTEGRATION:
		case STAGING:
		case SERDE:
			addIntegrationStep(tpl, sds);
			break;
		default:
			break;
		}
		sds.done = true;
	}

	private boolean hasNoLoad(Template tpl) {
		return api.hasNoLoad(tpl);
	}

	/**
	 * Builds, for each target without an integration yet, a sub process holding Prepare (optional,
	 * id 1), the reject ref of the first REJECT template on that target (id 2) and Integration (id
	 * 3), chained in that order. Optional Integration-Asynch (6), Cleanup (4) with Cleanup-Asynch
	 * (7), and Setup (5) go into the main process; Cleanup becomes the after action and Setup the
	 * before action.
	 */
	private void addIntegrationStep(Template tpl, SubDataSet sds) throws Exception {
		for (IContainer target : api.getTargetRef(tpl)) {
			Action action = targetIntegrationAction.get(target);
			if (action != null) {
				continue;
			}
			targetTemplate.put(target, tpl);

			SubActionProcess integration = ProcFactory.eINSTANCE.createSubActionProcess();
			AltId altId = ProcFactory.eINSTANCE.createAltId();
			altId.setOrigin("container");
			altId.setValue(target.getId());
			integration.getAltId().add(altId);

			altId = null;
			altId = ProcFactory.eINSTANCE.createAltId();
			String id = null;
			// Containers without metadata get an alt id with no origin and a null value.
			if (target instanceof IMetaData) {
				altId.setOrigin("mdNode");
				id = CacheHelper.extractEltID(((IMetaData) target).basicGetRef());
			}
			altId.setValue(id);
			integration.getAltId().add(altId);

			mainProcess.getSubProcess().add(integration);
			sds.during = integration;

			TemplateInfo ti = (TemplateInfo) templateInfos.get(tpl);
			String name = ti.getStepName();
			integration.setId(ti.getProcessId());
			MdNode step = createStep(name, tpl.getDescription());

			RTemplate.Type templateType = ((RTemplate) tpl.getMapReference()).getTemplateType();
			if (templateType == null) {
				throw new Exception(String.format("Unable to detect template type for %s", tpl.toString()));
			}
			setStepAttributes(step, tpl, templateType);

			if (api.getTargetRef(tpl).size() > 0) {
				IContainer trgContainer = api.getTargetRef(tpl).get(0);
				if (trgContainer instanceof Datastore && ((Datastore) trgContainer)
						.eIsSet(MapPackage.eINSTANCE.getDatastore_UpdateKeyRef())) {
					String mdLinkName = createMdLink(((Datastore) trgContainer).getUpdateKeyRef());
					addStringAttribute(step, "trgUpdateKeyProviderRef", "$" + mdLinkName);
				}
			}

			// Only integrations read noLoad; staging and outlining steps always use loaded
			// columns.
			boolean noLoad = false;
			String number = templateInfos.get(tpl).getStringNumber();
			addStringAttribute(step, "number", number);
			switch (templateType) {
			case INTEGRATION:
				integration.setName(ti.getProcessName("Integration"));
				noLoad = hasNoLoad(tpl);
				break;
			case STAGING:
				integration.setName(ti.getProcessName("Staging"));
				break;
			case SERDE:
				integration.setName(ti.getProcessName("Outlining"));
				break;
			default:
				break;
			}
			addIntegrationNodes(step, tpl, noLoad);

			boolean isMultiSet = target.getSetDescriptor().size() > 1;
			if (isMultiSet && target.getSubExpression() != null && !target.getSubExpression().isEmpty()) {
				addStringAttribute(step, "setExpression", target.getSubExpression());
			}

			mainMd.getNode().add(step);
			ActionProcessRef prepare = null;
			prepare = addProcessRef(tpl, integration, ti.getProcessName("Prepare"), TemplateParser.TPL_TYPE.PREPARE, true,
					ti.getProcessId(1));

			ActionProcessRef reject = null;
			MdNode _rejectStep = null;
			// The reject step reuses this integration's number and description.
			for (Template tpl2 : getTemplate()) {
				TemplateInfo ti2 = (TemplateInfo) templateInfos.get(tpl2);
				String rejectName = ti2.getStepName();
				if (ti2.type != RTemplate.Type.REJECT) {
					continue;
				}

				for (IContainer target2 : api.getTargetRef(tpl2)) {
					if (target2 != target) {
						continue;
					}
					if (targetRejectAction.get(target) == null) {
						rejectTemplate.put(target, tpl2);

						reject = addProcessRef(tpl2, integration, ti2.getProcessName(), TemplateParser.TPL_TYPE.EXECUTE, false,
								ti2.getProcessId(2));
						_rejectStep = createStep(rejectName, tpl.getDescription());
						createIntegrationStepAttribute(tpl2, _rejectStep);
						addCheckNodes(_rejectStep, target2);
						setStepAttributes(_rejectStep, tpl2, RTemplate.Type.REJECT);
						addStringAttribute(_rejectStep, "number", number);

						targetRejectAction.put(target, reject);
					}
				}
			}

			ActionProcessRef _integration = addProcessRef(tpl, integration, ti.getProcessName("Integration"),
					TemplateParser.TPL_TYPE.EXECUTE, false, ti.getProcessId(3));

			ActionProcessRef _integrationAsync = addProcessRef(tpl, mainProcess, ti.getProcessName("Integration-Asynch"),
					TemplateParser.TPL_TYPE.EXECUTE_ASYNCH, true, ti.getProcessId(6));
			if (_integrationAsync != null) {
				addMdREF(_integrationAsync, step);
				link(integration, _integrationAsync);
			}

			targetIntegrationAction.put(target, integration);
			addMdREF(integration, step);

			// Chain: prepare, reject, integration; missing refs are left out of the chain.
			if (reject != null) {
				addMdREF(reject, _rejectStep);
				if (prepare != null) {
					link(prepare, reject);
				}
				link(reject, _integration);
			} else {
				if (prepare != null) {
					link(prepare, _integration);
				}
			}

			ActionProcessRef cleaning = addProcessRef(tpl, mainProcess, ti.getProcessName("Cleanup"), 
					TemplateParser.TPL_TYPE.CLEANUP, true, ti.getProcessId(4));

			if (cleaning != null) {
				addMdREF(cleaning, step);

				sds.after = cleaning;


				ActionProcessRef _cleanUpAsync = addProcessRef(tpl, mainProcess, ti.getProcessName("Cleanup-Asynch"),
						TemplateParser.TPL_TYPE.CLEANUP_ASYNCH, true, ti.getProcessId(7));

				if (_cleanUpAsync != null) {
					addMdREF(_cleanUpAsync, step);
					link(cleaning, _cleanUpAsync);

				}
			}

			ActionProcessRef before = addProcessRef(tpl, mainProcess, ti.getProcessName("Setup"),
					TemplateParser.TPL_TYPE.SETTUP, true, ti.getProcessId(5));
			if (before != null) {
				addMdREF(before, step);
				sds.before = before;
			}
		}

	}

	/**
	 * Copies every parameter of the process containing the target, climbing out of sub processes;
	 * a template parameter with the same name overrides the value. A ref without a target gets no
	 * parameters.
	 */
	private void addParamters(ActionProcessRef process, Template tpl) {
		ActionProcess ref = (ActionProcess) process.getTargetName();
		while (ref instanceof SubActionProcess) {
			ref = (ActionProcess) ref.eContainer();
		}
		if (ref == null) {
			return;
		}
		for (Parameter param : ref.getParameter()) {
			Parameter copy = ProcFactory.eINSTANCE.createParameter();
			com.zenriza.map.Parameter oParam = tpl.getParameter(param.getName());
			copy.setName(param.getName());
			copy.setType(param.getType());
			copy.setMetaInf(param.getMetaInf());
			copy.setFault(param.isFault());
			copy.setInput(param.isInput());
			copy.setLabel(param.getLabel());
			copy.setOutput(param.isOutput());
			if (oParam != null) {
				copy.setValue(oParam.getValue());
			} else {
				copy.setValue(param.getValue());
			}
			process.getParameter().add(copy);
			duplicatedActionProcessRefParameters.put(copy, param);
		}
	}

	/**
	 * Null ends are ignored and a second link to the same target is not added; new links are
	 * mandatory and of type OKKO.
	 */
	private void link(Action source, Action target) {
		if (source == null || target == null) {
			return;
		}

		for (Link lnk : source.getLink()) {
			if (lnk.getTargetId() == target) {
				return;
			}
		}
		Link link = ProcFactory.eINSTANCE.createLink();
		link.setMandatory(MandatoryType.MANDATORY);
		link.setGenerationType(LinkType.OKKO);
		link.setTargetId(target);
		source.getLink().add(link);
	}

	/**
	 * True when search is reached from source by following inverseLink, meaning search already
	 * runs before source; start remembers the first data set so the walk stops if it comes back to
	 * it.
	 */
	private boolean hasAlreadyContraflowLink(DataSet start, DataSet source, DataSet search,
			java.util.Map<DataSet, List<DataSet>> inverseLink) {
		if (source == search) {
			return true;
		}
		if (start == source) {
			return false;
		}
		if (start == null) {
			start = source;
		}
		List<DataSet> list = inverseLink.get(source);
		if (list != null) {
			for (DataSet action : list) {
				boolean _b = hasAlreadyContraflowLink(start, action, search, inverseLink);
				if (_b) {
					return true;
				}
			}

		}
		return false;
	}

	
	

	/**
	 * Names longer than 30 characters keep their first 30, e.g. a 35-character name loses its last
	 * 5.
	 */
	private String truncation(String name) {
		if (name.length() > 30) {
			return name.substring(0, 30);
		}
		return name;
	}

	/**
	 * True for datastores and for queries with at least one query field carrying an md ref.
	 */
	private boolean isGeneratedAsDatastore(IContainer container) {
		if (container instanceof Datastore) {
			return true;
		}
		if (container instanceof Query) {
			for (ILogicalField f : container.getLogicalField()) {
				if (f instanceof QueryField) {
					if (((IMetaData) f).basicGetRef() != null) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * True only for queries none of whose query fields carry an md ref, the complement of
	 * isGeneratedAsDatastore for queries.
	 */
	private boolean isGeneratedAsQuery(IContainer container) {
		if (container instanceof Query) {
			for (ILogicalField f : container.getLogicalField()) {
				if (f instanceof QueryField) {
					if (((IMetaData) f).basicGetRef() != null) {
						return false;
					}
				}
			}
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Outliner fields count when they are a SerdeField with their own ref or the outliner is
	 * datastore-like; query fields follow their query; every Field counts; anything else does not.
	 */
	private boolean isGeneratedAsDatastoreField(Object field) {
		if (((EObject) field).eContainer() instanceof Outliner) {
			if (field instanceof SerdeField && ((SerdeField) field).basicGetRef() != null) {
				return true;
			}
			return this
					.isGeneratedAsDatastore((IContainer) ((ILogicalField) field).eContainer() );
		} else if (field instanceof QueryField || field instanceof Field) {
			if (field instanceof QueryField) {
				return this
						.isGeneratedAsDatastore((IContainer) ((ILogicalField) field).eContainer() );
			} else {
				return true;
			}
		}
		return false;
	}

	/**
	 * Query fields of queries not generated as datastores.
	 */
	private boolean isGeneratedAsQueryField(Object field) {
		if (field instanceof QueryField) {
			return !this.isGeneratedAsDatastore((IContainer) ((QueryField) field).eContainer() );
		}

		return false;
	}


	/**
	 * Step and process names of one template: the prefix is the type's step-name prefix followed
	 * by the number, which is omitted when 0. With prefix "P", number 2, name "CUST" and map id
	 * "M": step "P2_CUST", process name "P2-CUST-Load" and process id "M-proc3_P2" for nu 3.
	 */
	class TemplateInfo {
		public RTemplate.Type type;

		String getStringNumber() {
			return String.valueOf(number);
		}

		public String getPrefix() {
			String ret = String.format("%s%s", type.getProcessStepNamePrefix(),
					number == 0 ? "" : getStringNumber());
			return ret;
		}

		public String getProcessName() {
			return getProcessName(null);
		}

		public String getProcessName(String suffix) {
			return getPrefix() + "-" + name + (suffix == null ? "" : "-" + suffix);
		}

		public String getStepName() {
			return truncation(getPrefix() + "_" + name);
		}

		public String getProcessId() {
			return getProcessId(-1);
		}

		public String getProcessId(int nu) {
			return MetadataAndProcessBuilder.this.getProcessId() 
					+ String.valueOf(nu == -1 ? "" : nu)
					+ "_" + getPrefix();
		}

		String name;
		int number;
	}

	/**
	 * Name of a column produced in a work area: prefix, number and name, e.g. prefix "L", number 5
	 * and name "AMT" give "L5_AMT" and expression "<step>.L5_AMT"; a null prefix leaves the name
	 * alone, and every name is cut to 30 characters.
	 */
	class LoadedField {

		private String prefix;

		public String expression() {
			return datastoreName + "." + getFieldName();
		}

		String datastoreName;
		String name;
		int number;

		LoadedField(String prefix) {
			this.prefix = prefix;
		}

		public String getFieldName() {
			String tmp = null;
			if (prefix != null) {
				tmp = prefix + number + "_" + name;
			} else {
				tmp = name;
			}

			return truncation( tmp);
		}

		/**
		 * Takes the next shared fieldCount number, so a column is numbered when its name is set
		 * and must be named before getFieldName is used.
		 */
		public void setFieldName(String name) {
			this.number = ++fieldCount;
			this.name = name;
		}
	}

	/**
	 * Loaded columns per connection id, so one field can be loaded under different names for
	 * different connections.
	 */
	class LoadedFieldContainer {
		HashMap<String, HashMap<ILogicalField, LoadedField>> fieldToLoadField;

		LoadedFieldContainer() {
			fieldToLoadField = new HashMap<>();
		}

		public LoadedField getLoadedField(String connectionId, ILogicalField field) {
			LoadedField res = null;
			HashMap<ILogicalField, LoadedField> m = fieldToLoadField.get(connectionId);
			if (m != null) {
				res = m.get(field);
			}
			return res;
		}

		public void putLoadedField(String connectionId, ILogicalField field, LoadedField loadedField) {
			fieldToLoadField.putIfAbsent(connectionId, new HashMap<>());
			HashMap<ILogicalField, LoadedField> m = fieldToLoadField.get(connectionId);
			m.put(field, loadedField);
			Assert.isTrue(m.get(field) != null);
		}

	}

	class OutlinerLoadedFieldTracker {
		public OutlinerLoadedFieldTracker() {
			trackedLoadedFieldPerConnection = new HashMap<>();
		}

		HashMap<String, HashMap<LoadedField, String>> trackedLoadedFieldPerConnection;

		/**
		 * The same field tracked twice on one connection must map to the same expression.
		 */
		void track(LoadedField loadedField, String connectionId, String fieldExpressionFromLoadNode) {
			trackedLoadedFieldPerConnection.putIfAbsent(connectionId, new HashMap<>());
			String old = trackedLoadedFieldPerConnection.get(connectionId).put(loadedField, fieldExpressionFromLoadNode);
			Assert.isTrue(old == null || old.equals(fieldExpressionFromLoadNode), "Unexpected replacement");
		}

		String getReplacementExpression(LoadedField lf, String connectionId) {
			return trackedLoadedFieldPerConnection.get(connectionId).get(lf);
		}
	}

	/**
	 * Orders fields by container priority order, then container alias, then the position given by
	 * the API, falling back to the index in the container's field list; equal aliases are asserted
	 * to mean the same container.
	 */
	class FieldOrder {

		int compareFields(ILogicalField o1, ILogicalField o2) {
			if (o1 == o2) {
				return 0;
			}
			IContainer c1 = (IContainer) o1.eContainer();
			IContainer c2 = (IContainer) o2.eContainer();
			Integer integrationSequence1 = c1.getPriorityOrder();
			Integer integrationSequence2 = c2.getPriorityOrder();

			int res = Integer.compare(integrationSequence1, integrationSequence2);

			if (res == 0 && integrationSequence1.equals(integrationSequence2)) {
				res = c1.getAlias().toString().compareTo(c2.getAlias().toString());
				if (res == 0) {
					Assert.isTrue(c1 == c2);
					BigInteger _i1 = api.getPosition(o1);
					BigInteger _i2 = api.getPosition(o2);
					if (_i1 == null || _i2 == null) {
						Integer i1 = c1.getLogicalField().indexOf(o1);
						Integer i2 = c2.getLogicalField().indexOf(o2);
						return i1.compareTo(i2);
					} else {
						return _i1.compareTo(_i2);
					}
				}
			}
			return res;

		}
	}

	/**
	 * Two expressions of the same field are ordered by the index of their set descriptor first;
	 * otherwise by field order.
	 */
	class ExpressionComparator extends FieldOrder implements Comparator<RUsage> {
		@Override
		public int compare(RUsage o1, RUsage o2) {
			Expression e1 = (Expression) o1.getDataModel();
			Expression e2 = (Expression) o2.getDataModel();
			if (e1 == e2) {
				return 0;
			}
			if (e1.eContainer() == e2.eContainer()) {
				
				Integer i1 = ((IContainer)e1.eContainer().eContainer()).getSetDescriptor().indexOf(e1.getSetDescriptorRef());  
				Integer i2 = ((IContainer)e2.eContainer().eContainer()).getSetDescriptor().indexOf(e2.getSetDescriptorRef());
				int res = i1.compareTo(i2);
				if ( res != 0) {
					return res;
				}
			}
			return this.compareFields((ILogicalField) e1.eContainer(), (ILogicalField) e2.eContainer());
		}
	}

	/**
	 * Field order as a Comparator, used to sort target fields and work fields.
	 */
	class FieldComparator extends FieldOrder implements Comparator<ILogicalField> {

		@Override
		public int compare(ILogicalField o1, ILogicalField o2) {
			return this.compareFields(o1, o2);

		}
	}

}
