/*
 * Writes a DebugProcModel to a UTF-8 text file for line-by-line comparison by ProcDiffAnalizer.
 * For each step, sorted by name, it writes a typed header and the step's reflected properties,
 * then its metadata links and parameters, each sorted by name. It ends with the source-to-target
 * links. getFields chooses which fields appear and serializeSimpleProperties formats them, both
 * sorting so equal models give identical text. The writer field must be set before serialize runs,
 * which serializeModel does.
 */
package com.drarara.xdi.designer.generation.mapping.internal.debug;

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
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

class ProcModelSerializer {

	BufferedWriter writer;

	@Retention(RetentionPolicy.RUNTIME)
	@Target({ ElementType.FIELD })
	public @interface Ignored {
	}

	static void serializeModel(DebugProcModel model, File outputFile) throws Exception {
		try (BufferedWriter writer = new BufferedWriter(new FileWriter(outputFile, StandardCharsets.UTF_8));) {
			ProcModelSerializer serializer = new ProcModelSerializer();
			serializer.writer = writer;
			serializer.serialize(model);
		}
	}

	private List<Field> getFields(Class c) {
		// Collection fields pass only when their element type is String.
		Predicate<Field> filter = f -> !Collection.class.isAssignableFrom(f.getType())
				|| (((ParameterizedType) f.getGenericType()).getActualTypeArguments()[0] == String.class);
		Stream<Field> fields = Arrays.asList(c.getDeclaredFields()).stream().filter(filter)
				.filter(f -> !f.isAnnotationPresent(Ignored.class));
		// getDeclaredFields omits inherited fields, so the fields declared on ProcStep are added
		// for its subclasses.
		if (DebugProcModel.ProcStep.class.isAssignableFrom(c)) {
			fields = Stream.concat(fields,
					Arrays.asList(DebugProcModel.ProcStep.class.getDeclaredFields()).stream().filter(filter));
		}
		return fields.sorted((f1, f2) -> f1.getName().compareTo(f2.getName())).collect(Collectors.toList());
	}

	private void serialize(DebugProcModel model) throws Exception {
		for (DebugProcModel.ProcStep s : model.steps.stream().sorted((s1, s2) -> s1.name.compareTo(s2.name))
				.collect(Collectors.toList())) {
			String stepType = null;
			// The first matching subtype wins. A step that is none of the three is written as
			// "Process".
			if (s instanceof DebugProcModel.ProcStepReference) {
				stepType = "ProcessRef";
			} else if (s instanceof DebugProcModel.ProcActionCode) {
				stepType = "ActionCode";
			} else if (s instanceof DebugProcModel.SubStep) {
				stepType = "Subprocess";
			} else {
				stepType = "Process";
			}
			writer.write(String.format("-%s:%s", stepType, s.name));
			writer.newLine();
			serializeSimpleProperties(s, getFields(s.getClass()), 2);

			// Lambdas cannot throw checked exceptions, so write failures are rethrown wrapped in
			// RuntimeException.
			s.mdLinks.stream().sorted((s1, s2) -> s1.name.compareTo(s2.name)).forEach(l -> {
				try {
					writer.write("-Metadata: ");
					writer.write(l.name);
					writer.newLine();
					serializeSimpleProperties(l, getFields(l.getClass()), 4);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			s.params.stream().sorted((s1, s2) -> s1.name.compareTo(s2.name)).forEach(l -> {
				try {
					writer.write("-Parameter: ");
					writer.write(l.name);
					writer.newLine();
					serializeSimpleProperties(l, getFields(l.getClass()), 4);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});

		}
		// Each key maps to several targets. Every source and target pair is written as a "-Link:"
		// line followed by its src and trg lines, with keys and targets both sorted.
		model.links.entrySet().stream().sorted((e1, e2) -> e1.getKey().compareTo(e2.getKey())).forEach(e -> {
			for (String trg : e.getValue().stream().sorted((s1, s2) -> s1.compareTo(s2))
					.collect(Collectors.toList())) {
				try {
					writer.write("-Link: ");
					writer.newLine();
					writeOffset(2);
					writer.write("-src:");
					writer.write(e.getKey());
					writer.newLine();
					writer.write("-trg:");
					writer.write(trg);
					writer.newLine();
				} catch (Exception e1) {
					throw new RuntimeException(e1);
				}
			}
		});
	}

	private void writeOffset(int offset) throws IOException {
		for (int i = 0; i < offset; i++) {
			writer.write(" ");
		}
	}

	private void serializeSimpleProperties(Object bean, List<Field> fields, int offset) throws Exception {
		for (Field f : fields) {
			Object res = f.get(bean);
			// Only non-null values are written. Collections print as sorted "[a,b]" and other
			// values print through toString.
			if (res != null || (res instanceof DebugMdModel.PlaceHolder && !((DebugMdModel.PlaceHolder) res).isNull())) {
				writeOffset(offset);
				writer.write(f.getName() + ":");
				if (Collection.class.isAssignableFrom(f.getType())) {
					String w = (String) ((Collection) res).stream().map(o -> o.toString()).sorted()
							.collect(Collectors.joining(",", "[", "]"));
					writer.write(w);
				} else {
					writer.write(res.toString());
				}
				writer.newLine();
			}
		}
	}

}
