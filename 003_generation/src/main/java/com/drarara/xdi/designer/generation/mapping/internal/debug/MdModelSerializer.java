/*
 * Writes a DebugMdModel to a UTF-8 text file that MdDiffAnalizer can compare line by line.
 * serializeModel opens the file, binds the writer field and walks the model. Each step, source,
 * field, join, filter and constraint gets a "-Kind:" header line, followed by "name:value" lines
 * at growing indentation. Properties are found by reflection through getFields and written by
 * serializeSimpleProperties. Nearly every collection is sorted before writing, so equal models
 * give identical text regardless of in-memory order.
 */
package com.drarara.xdi.designer.generation.mapping.internal.debug;

import com.drarara.xdi.designer.core.services.cache.CacheHelper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

class MdModelSerializer {

	
	/**
	 * Set by serializeModel before serialize runs; every write method uses it.
	 */
	BufferedWriter writer;
	

	
	/**
	 * Joins with an order sort first, ascending; joins without an order come after them. Equal or
	 * doubly missing orders fall back to the expression's readValue. Orders 2, none, 1 therefore
	 * come out as 1, 2, none.
	 */
	static class JoinComparator implements Comparator<DebugMdModel.Join>{
		@Override
		public int compare(DebugMdModel.Join s1, DebugMdModel.Join s2) {
			if (s1.order!=null && s2.order!=null) {
				int i  = s1.order.compareTo(s2.order);
				if (i!=0) {
					return i;
				}
			} else if (s1.order!=null || s2.order!=null) {
				return s1.order!=null ? -1 : 1;
			}
			return s1.expression.readValue.compareTo(s2.expression.readValue);
		}
		
	}

	
	/**
	 * Marks fields that getFields leaves out of the output.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target({ ElementType.FIELD })
	public @interface Ignored {
	}

	static void serializeModel(DebugMdModel model, File outputFile) throws Exception {
		try (BufferedWriter writer = new BufferedWriter(new FileWriter(outputFile, StandardCharsets.UTF_8));) {
			MdModelSerializer serializer = new MdModelSerializer();
			serializer.writer = writer;
			serializer.serialize(model);
		}
	}

	
	/**
	 * Only fields declared on the class itself are returned. Collection fields are kept only when
	 * their element type is String or PlaceHolder, which assumes they are declared with a generic
	 * type. The fields are sorted by name so line order is stable.
	 */
	private List<Field> getFields(Class c){
		return Arrays.asList(c.getDeclaredFields()).stream()
				.filter(f -> !Collection.class.isAssignableFrom(f.getType()) || (((ParameterizedType)f.getGenericType()).getActualTypeArguments()[0] == String.class) || (((ParameterizedType)f.getGenericType()).getActualTypeArguments()[0] == DebugMdModel.PlaceHolder.class))
				.filter(f -> !f.isAnnotationPresent(Ignored.class))
				.sorted((f1,f2)->f1.getName().compareTo(f2.getName()))
				.collect(Collectors.toList());
	}
	
	private void serialize(DebugMdModel model) throws Exception {
		for (DebugMdModel.Step s : model.steps.stream().sorted((s1,s2) -> s1.name.compareTo(s2.name)).collect(Collectors.toList())) {
			writer.write("-Step:" + s.name);
			writer.newLine();
			serializeSimpleProperties(s, getFields(DebugMdModel.Step.class), 2);
			
			for (DebugMdModel.Source src : s.source.stream().sorted((s1,s2) -> s1.name.compareTo(s2.name)).collect(Collectors.toList())) {
				writeOffset(2);
				writer.write("-Source:" + src.name);
				writer.newLine();
				serializeSimpleProperties(src, getFields(DebugMdModel.Source.class), 4);
			}
			
			for (DebugMdModel.Field f : s.field.stream().sorted((s1,s2) -> s1.name.compareTo(s2.name)).collect(Collectors.toList())) {
				writeOffset(2);
				writer.write("-Field:" + f.name);
				writer.newLine();
				serializeSimpleProperties(f, getFields(DebugMdModel.Field.class), 4);
				// Extra static relations are written in list order, not sorted.
				for (DebugMdModel.ExtraStatic e : f.extraStaticRelation) {
					writeOffset(4);
					writer.write("-ExtraStaticRelation:");
					writer.newLine();
					serializeSimpleProperties(e, getFields(DebugMdModel.ExtraStatic.class), 6);
				}
			}
			
			// Joins whose expression has no readValue are not written.
			for (DebugMdModel.Join join : s.join.stream().filter(j -> j.expression.readValue != null).sorted(new JoinComparator()).collect(Collectors.toList())) {
				writeOffset(2);
				writer.write("-Join:");
				writer.newLine();
				serializeSimpleProperties(join, getFields(DebugMdModel.Join.class), 4);
			}
			
			// Filters are dropped on a null readValue but sorted by replacedValue.
			for (DebugMdModel.Filter f : s.filter.stream().filter(j -> j.expression.readValue != null).sorted((s1,s2) -> s1.expression.replacedValue.compareTo(s2.expression.replacedValue)).collect(Collectors.toList())) {
				writeOffset(2);
				writer.write("-Filter:");
				writer.newLine();
				serializeSimpleProperties(f, getFields(DebugMdModel.Filter.class), 4);
			}
			
			// Constraints without a name sort after the named ones.
			for (DebugMdModel.Constraint cns : s.constraint.stream().sorted((s1,s2) -> s1.name==null?(s2.name==null?0:1):(s2.name==null?-1:s1.name.compareTo(s2.name))).collect(Collectors.toList())) {
				writeOffset(2);
				writer.write("-Constraint:");
				writer.newLine();
				serializeSimpleProperties(cns, getFields(DebugMdModel.Constraint.class), 4);
			}
		}
		
		// Links are reduced to the element id extracted from their reference URI. Links yielding
		// no id are dropped.
		for (String l : model.mdLinks.stream().map(l -> CacheHelper.extractEltID(l.referenceURI)).filter(s -> s!=null).sorted(Comparable::compareTo).collect(Collectors.toList())) {
			writer.write("-MdLink: ");
			writer.write(l);
			writer.newLine();
		}
	}
	
	private void writeOffset(int offset) throws IOException {
		for (int i=0;i<offset;i++) {
			writer.write(" ");
		}
	}
	
	private void serializeSimpleProperties(Object bean, List<Field> fields, int offset) throws Exception {
		for (Field f : fields) {
			Object res = f.get(bean);
			// The first test alone admits every non-null value, so only null fields are skipped.
			if (res!=null || (res instanceof DebugMdModel.PlaceHolder && !((DebugMdModel.PlaceHolder) res).isNull())) {
				writeOffset(offset);
				writer.write(f.getName() + ":");
				if (Collection.class.isAssignableFrom(f.getType())) {
					// Items are joined as "[x,y]" after sorting, the list form that MdDiffAnalizer
					// parses back.
					String w = (String) ((Collection) res).stream().map(o -> o.toString()).sorted().collect(Collectors.joining(",", "[", "]"));
					writer.write(w);					
				}else {
					writer.write(res.toString());					
				}
				writer.newLine();
			}
		}
	}
	
}
