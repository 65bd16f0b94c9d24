/*
 * Converts each MdStep of the mapping model into an MdNode of type "com.torrimex.flow.step" and
 * appends it to a caller-supplied main node. Each step node gets child nodes for its sources,
 * fields, joins, filters and constraints. Any attribute that points at other metadata is written
 * as "$" plus a link name from the builder's mdLinkFactory. The converter is created with of(),
 * which stores the MdModelBuilder whose stepsByTpl, stepsByName, mapModel and mdLinkFactory every
 * conversion reads. appendMdLinks is called on main once all steps are appended.
 */
package com.drarara.xdi.designer.generation.mapping.internal;

import com.zenriza.map.IContainer;
import com.zenriza.map.JoinMode;
import com.zenriza.map.Template;
import com.zenriza.map.ref.RTemplate;
import com.zenriza.map.ref.RTemplate.Type;
import com.drarara.xdi.designer.generation.mapping.internal.MdModel.ExtraStaticFieldDefinition;
import com.drarara.xdi.designer.generation.mapping.internal.MdModel.Location;
import com.drarara.xdi.designer.generation.mapping.internal.MdModel.MdConstraint;
import com.drarara.xdi.designer.generation.mapping.internal.MdModel.MdField;
import com.drarara.xdi.designer.generation.mapping.internal.MdModel.MdFilter;
import com.drarara.xdi.designer.generation.mapping.internal.MdModel.MdJoin;
import com.drarara.xdi.designer.generation.mapping.internal.MdModel.MdSource;
import com.drarara.xdi.designer.generation.mapping.internal.MdModel.MdSourceMode;
import com.drarara.xdi.designer.generation.mapping.internal.MdModel.MdStep;
import com.torrimex.md.MdNode;
import com.torrimex.md.util.MdFactoryHelper;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

class ModelToMdConverter {
    

	/**
	 * Set only by of(); every conversion method reads it, so a converter built with the plain
	 * constructor fails on first use.
	 */
	MdModelBuilder modelBuilder;

	static ModelToMdConverter of(MdModelBuilder modelBuilder) {	  
		ModelToMdConverter converter = new ModelToMdConverter();
		converter.modelBuilder = modelBuilder;
		return converter;
	}

	/**
	 * Filled by createStep with one entry per converted step; appendStepsModel never clears it, so
	 * it accumulates across calls.
	 */
	Map<MdStep, MdNode> mdNodePerStep = new HashMap<>();

	/**
	 * Children are added to each step node in a fixed order: sources, fields, joins, filters, then
	 * constraints. Each step must have a template in stepsByTpl whose map reference is an
	 * RTemplate. appendMdLinks runs once, after every getMdLinkName call made while building the
	 * nodes.
	 */
	public void appendStepsModel(MdNode main, Collection<MdStep> steps) {

		for (MdStep s : steps) {
			
			Template tpl = modelBuilder.stepsByTpl.get(s);
			
			// True only for an integration template that has no load; createField then changes the
			// sourceContainer values it writes for staging step sources.
			boolean noLoad = ((RTemplate)tpl.getMapReference()).getTemplateType().isIntegration() && ! ((RTemplate)tpl.getMapReference()).hasLoad();

			MdNode stepNode = createStep(s);
			
			s.sources.stream().forEach(f -> stepNode.getNode().add(createSource(f)));
			s.fields.stream().forEach(f -> stepNode.getNode().add(createField(f,noLoad)));
			s.joins.stream().forEach(f -> stepNode.getNode().add(createJoin(f)));
			s.filters.stream().forEach(f -> stepNode.getNode().add(createFilter(f)));
			s.constraints.stream().forEach(f -> stepNode.getNode().add(createConstraint(f)));

			main.getNode().add(stepNode);
		}

		modelBuilder.mdLinkFactory.appendMdLinks(main);

	}

	/**
	 * Optional attributes are written only when set. filteringSource is written whenever it is
	 * non-null, even when false, whereas cdc is written only when true.
	 */
	private MdNode createSource(MdSource s) {
		MdNode md = MdFactoryHelper.createMdNode("com.torrimex.flow.source");
		md.setName(s.name);

		if (s.getTargetMd() != null) {
			String mdLink = modelBuilder.mdLinkFactory.getMdLinkName(s.getTargetMd());
			// A link name such as "L1" is stored as "$L1"; every other link attribute in this
			// class uses the same form.
			MdNodeFactory.addStringAttribute(md, "target" , String.format("$%s", mdLink));
		}

		if (s.tags != null) {
			s.tags.forEach(t -> MdNodeFactory.addValueAttribute(md, "tag" , t));
		}
		if (s.stepName != null) {
			MdNodeFactory.addStringAttribute(md, "stepName" , s.stepName);
		}
		if (s.sourceSetName != null) {
			MdNodeFactory.addStringAttribute(md, "sourceSet" , s.sourceSetName);
		}
		if (s.filteringSource != null) {
			MdNodeFactory.addStringAttribute(md, "filteringSource", Boolean.toString(s.filteringSource));
		}

		if (s.cdc) {
			MdNodeFactory.addStringAttribute(md, "cdc", Boolean.toString(s.cdc));
		}
		
		if (s.number != null) {
			MdNodeFactory.addStringAttribute(md, "number", Integer.toString(s.number));
		}


		return md;
	}


	/**
	 * "type" is always written. "target" is written only when the constraint carries a metadata
	 * reference.
	 */
	private MdNode createConstraint(MdConstraint f) {
		MdNode md = MdFactoryHelper.createMdNode("com.torrimex.flow.constraint");
		md.setName(f.name);
		MdNodeFactory.addStringAttribute(md, "type" , f.type);

		if (f.getMdRef() != null) {
			String mdLink = modelBuilder.mdLinkFactory.getMdLinkName(f.getMdRef());
			MdNodeFactory.addStringAttribute(md, "target" , String.format("$%s", mdLink));
		}

		return md;
	}

	/**
	 * Filter nodes are keyed by id rather than name. f.tags and expression.sourceNames are
	 * iterated without null checks, so both must be non-null.
	 */
	private MdNode createFilter(MdFilter f) {
		MdNode md = MdFactoryHelper.createMdNode("com.torrimex.flow.filter");
		md.setId(f.id);

		if (f.expression.internalExpression != null) {
			MdNodeFactory.addStringAttribute(md, "expr" , f.expression.internalExpression);
		}

		if (f.aggregate) {
			MdNodeFactory.addStringAttribute(md, "aggregate" , Boolean.toString(f.aggregate));
		}

		if (f.qualify) {
			MdNodeFactory.addStringAttribute(md, "qualify" , Boolean.toString(f.qualify));
		}

		f.tags.forEach(t -> MdNodeFactory.addValueAttribute(md, "tag" , t));


		MdNodeFactory.addStringAttribute(md, "version" ,Integer.toString(f.expression.version));

		if (f.expression.sourceSetName != null) {
			MdNodeFactory.addStringAttribute(md, "sourceSet" , f.expression.sourceSetName);
		}

		if (f.operator != null) {
			MdNodeFactory.addStringAttribute(md, "operator" , f.operator);
		}


		if (f.expression.sourceContainer != null) {
			f.expression.sourceContainer.stream().forEach(s -> MdNodeFactory.addValueAttribute(md, "sourceContainer" , s.name));
		}

		if (f.expression.getSource() != null) {
			f.expression.getSource().stream().forEach(s -> {
				String mdLink = modelBuilder.mdLinkFactory.getMdLinkName(s);
				MdNodeFactory.addValueAttribute(md, "source" , String.format("$%s", mdLink));
			});
		}

		// Only the TRG location is written, so any other location is left out of filter nodes.
		// createField, by contrast, writes any non-null location.
		if (f.expression.location == Location.TRG) {
			MdNodeFactory.addStringAttribute(md, "location",f.expression.location.name());
		}


		f.expression.sourceNames.forEach(n -> MdNodeFactory.addValueAttribute(md, "sourceNames" , n));

		return md;
	}

	/**
	 * Both leftSource and rightSource must be set, since their names are read unconditionally.
	 * mode is omitted for JoinMode.DEFAULT, and order is omitted when null.
	 */
	private MdNode createJoin(MdJoin f) {
		MdNode md = MdFactoryHelper.createMdNode("com.torrimex.flow.join");
		md.setId(f.id);

		if (f.expression.internalExpression != null) {
			MdNodeFactory.addStringAttribute(md, "expr" , f.expression.internalExpression);
		}

		MdNodeFactory.addStringAttribute(md, "left" , f.leftSource.name);
		MdNodeFactory.addStringAttribute(md, "right" , f.rightSource.name);

		if (f.mode != JoinMode.DEFAULT) {
			MdNodeFactory.addStringAttribute(md, "mode" , f.mode.getLiteral());
		}

		if (f.order != null) {
			MdNodeFactory.addStringAttribute(md, "order" ,Integer.toString(f.order));
		}


		f.tags.forEach(t -> MdNodeFactory.addValueAttribute(md, "tag" , t));

		MdNodeFactory.addStringAttribute(md,"type",f.type.getLiteral());

		MdNodeFactory.addStringAttribute(md, "version" ,Integer.toString(f.expression.version));


		if (f.expression.sourceSetName != null) {
			MdNodeFactory.addStringAttribute(md, "sourceSet" , f.expression.sourceSetName);
		}

		if (f.expression.sourceContainer != null) {
			f.expression.sourceContainer.stream().forEach(s -> MdNodeFactory.addValueAttribute(md, "sourceContainer" , s.name));
		}

		if (f.expression.getSource() != null) {
			f.expression.getSource().stream().forEach(s -> {
				String mdLink = modelBuilder.mdLinkFactory.getMdLinkName(s);
				MdNodeFactory.addValueAttribute(md, "source" , String.format("$%s", mdLink));
			});
		}
		

		f.expression.sourceNames.forEach(n -> MdNodeFactory.addValueAttribute(md, "sourceNames" , n));

		return md;
	}

	/**
	 * Keeps at most the first 30 characters; a 35-character name loses its last 5.
	 */
	private String truncate(String name) {
		if (name.length() > 30) {
			return name.substring(0,30);
		} else {
			return name;
		}
	}

	/**
	 * hasNoLoad is the noLoad flag computed for the owning step in appendStepsModel.
	 */
	private MdNode createField(MdField f, boolean hasNoLoad) {
		MdNode md = MdFactoryHelper.createMdNode("com.torrimex.flow.field");
		md.setName(f.name);
		f.tags.forEach(t -> MdNodeFactory.addValueAttribute(md, "tag" , t));
		if ( f.aggregate != null ) {
			MdNodeFactory.addStringAttribute(md, "aggregate" , Boolean.toString(f.aggregate));
		}
		if (f.getBaseMd() != null) {
			String mdLink = modelBuilder.mdLinkFactory.getMdLinkName(f.getBaseMd());
			MdNodeFactory.addStringAttribute(md, "base" , String.format("$%s", mdLink));
		}

		if (f.expression.location != null) {
			MdNodeFactory.addStringAttribute(md, "location",f.expression.location.name());
		}
		if (f.number != null) {
			MdNodeFactory.addStringAttribute(md, "number",Integer.toString(f.number));
		}

		if (f.expression.sourceContainer != null) {
			// without a load, a staging step source is referenced through the alias of the staging target
			Function<MdSource, String> srcContainerSupplier = src -> { 
				// The referenced step is looked up by name. If it is unknown or not STAGING, the
				// plain source name is used. The alias comes from the first element of the step
				// template's target references, which must be an IContainer.
				if (hasNoLoad && src.stepName != null && src.sourceMode==MdSourceMode.STEP) {
					MdStep  stp = modelBuilder.stepsByName.get(src.stepName);
					if ( stp != null && stp.templateType == Type.STAGING ) {
						return ((IContainer)((RTemplate)modelBuilder.stepsByTpl.get(stp).getMapReference()).getTargetRef().get(0)).getAlias().toString();
					}
				}
				return src.name;
			};
			f.expression.sourceContainer.stream().forEach(s -> MdNodeFactory.addValueAttribute(md, "sourceContainer" , srcContainerSupplier.apply(s)));
		}

		if (f.expression.getSource() != null) {
			f.expression.getSource().stream().forEach(s -> {
				String mdLink = modelBuilder.mdLinkFactory.getMdLinkName(s);
				MdNodeFactory.addValueAttribute(md, "source" , String.format("$%s", mdLink));
			});
		}
		if (f.getTargetMd() != null) {
			String mdLink = modelBuilder.mdLinkFactory.getMdLinkName(f.getTargetMd());
			MdNodeFactory.addStringAttribute(md, "target" , String.format("$%s", mdLink));
		}


		if (f.underlyingMdNodeReference!=null) {
			MdNodeFactory.addRefAttribute(md, "mdFieldRef" ,  f.underlyingMdNodeReference);
		}

		if (f.expression.internalExpression != null) {
			MdNodeFactory.addStringAttribute(md, "expr" , f.expression.internalExpression);
		}
		MdNodeFactory.addStringAttribute(md, "workname", f.getWorkName());

		if (f.expression.version!=null) {
			MdNodeFactory.addStringAttribute(md, "version" , Integer.toString(f.expression.version));
		}


		if (f.expression.sourceSetName != null) {
			MdNodeFactory.addStringAttribute(md, "sourceSet" , f.expression.sourceSetName);
		}

		// insert, update and updatekey are written only when true, so false and null are both
		// omitted. Serde input and output, by contrast, are written for false too.
		if (f.insert != null && f.insert) {
			MdNodeFactory.addStringAttribute(md, "insert" , Boolean.toString(f.insert));
		}

		if (f.update != null && f.update) {
			MdNodeFactory.addStringAttribute(md, "update" , Boolean.toString(f.update));
		}

		if (f.updateKey != null  && f.updateKey ) {
			MdNodeFactory.addStringAttribute(md, "updatekey" , Boolean.toString(f.updateKey));
		}

		if (f.serdeInput!=null){
			MdNodeFactory.addStringAttribute(md, "input", Boolean.toString(f.serdeInput));
		}
		if (f.serdeOutput!=null){
			MdNodeFactory.addStringAttribute(md, "output", Boolean.toString(f.serdeOutput));
		}

		f.expression.sourceNames.forEach(n -> MdNodeFactory.addValueAttribute(md, "sourceNames" , n));
		
		// Each extra static relation becomes an "extrafield" child node of the field node. It
		// carries child and parent attributes in the "$link" form.
		for(ExtraStaticFieldDefinition d:f.extraStaticFieldRelations) {
			MdNode relation = MdFactoryHelper.createMdNode("com.torrimex.flow.extrafield");
			md.getNode().add(relation);
			
			MdNodeFactory.addStringAttribute(relation,"child" , "$"+this.modelBuilder.mdLinkFactory.getMdLinkName(d.childRef));
			MdNodeFactory.addStringAttribute(relation,"parent" , "$"+this.modelBuilder.mdLinkFactory.getMdLinkName(d.parentRef));
		}

		return md;
	}

	/**
	 * The node is registered in mdNodePerStep before any attribute is set.
	 */
	private MdNode createStep(MdStep s) {
		MdNode node = MdFactoryHelper.createMdNode("com.torrimex.flow.step");
		mdNodePerStep.put(s, node);

		// A name-based UUID of the map model id, "-" and the step name, e.g. from the bytes of
		// "M1-S1". The same model and step name always give the same id, so two steps with one
		// name in a model would share an id.
		node.setId(UUID.nameUUIDFromBytes((modelBuilder.mapModel.getId() + "-"+s.name).getBytes()).toString());
		node.setName(s.name);
		MdNodeFactory.addStringAttribute(node, "number" , Integer.toString(s.number));

		if ( s.integrationSteps != null ) {
			s.integrationSteps.forEach(is -> MdNodeFactory.addValueAttribute(node, "integrationStepName" , is.name));
		}
		if ( s.getIntegrationUpdateKeyRef() != null ) {
			String mdLink = modelBuilder.mdLinkFactory.getMdLinkName(s.getIntegrationUpdateKeyRef());
			MdNodeFactory.addStringAttribute(node, "trgUpdateKeyProviderRef", String.format("$%s", mdLink));
		}
		if (s.getSerdeOutputFieldRef() != null) {
				MdNodeFactory.addRefAttribute(node,"outputStructureRef" , s.getSerdeOutputFieldRef());
		}
		if (s.getSerdeInputFieldRef() != null) {
			MdNodeFactory.addRefAttribute(node,"inputStructureRef" , s.getSerdeInputFieldRef());
		}
		
		if (s.getTargetMd() != null) {
			String mdLink = modelBuilder.mdLinkFactory.getMdLinkName(s.getTargetMd());
			MdNodeFactory.addStringAttribute(node,"target" , String.format("$%s", mdLink));
		}
		
		// Always written; its value comes from the step's template type.
		MdNodeFactory.addStringAttribute(node,"type" , s.templateType.getStepMdTypeAttributeValue());
		
		// Written only when all three conditions hold: an expression is present, the step is
		// STAGING, and the first target container has more than one set descriptor. A size of 2
		// writes it; a size of 1 omits it.
		if (s.stageSetDescriptorExpression != null && 
				s.templateType == Type.STAGING &&
				((IContainer)((RTemplate)modelBuilder.stepsByTpl.get(s).getMapReference()).getTargetRef().get(0)).getSetDescriptor().size()>1) {
			MdNodeFactory.addStringAttribute(node,"setExpression", s.stageSetDescriptorExpression);
		}

		return node;
	}
}
