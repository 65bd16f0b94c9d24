/*
 * Builds a swagger 2.0 document with the same get-or-create pattern, serialized by
 * IOpenAPI.serialize from public fields. Callers create paths and verbs with newPath and
 * newMethod, then add parameters and responses; type and enum sit directly on a parameter, and
 * media types are listed per operation in consumes and produces. Raw schemas go into definitions
 * and are referenced as "#/definitions/" plus their name. Info starts null, so newInfo must be
 * called for an info member to appear.
 */
package com.zenriza.engine.common.swagger2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A swagger 2.0 description of the delivery web services; the schemas are in
 * definitions.
 */
public class SwaggerDefinition implements IOpenAPI {
	private static final String DEFINITIONS = "#/definitions/";

	public static class Info {
		public String title;
		public String description;
		public String version;
	}

	public static class Parameter {
		public String name;
		public String in;
		/**
		 * A primitive, so "required" is always written, as false when unset.
		 */
		public boolean required;
		public String type;
		/**
		 * Written as "enum" in the JSON, since serialize drops the leading underscore.
		 */
		public List<String> _enum;
		public Schema schema;

		public void setType(String type) {
			this.type = type;
		}

		public void setIn(String in) {
			this.in = in;
		}

		public void setEnumValues(List<String> values) {
			_enum = values;
		}

		/**
		 * The name should match a registered definition, such as RawDefinition.name, for the
		 * reference to resolve.
		 */
		public void newSchemaRef(String definitionName) {
			schema = Schema.ref(DEFINITIONS + definitionName);
		}
	}

	public static class Response {
		public String description;
		public Schema schema;

		public void newSchemaRef(String definitionName) {
			schema = Schema.ref(DEFINITIONS + definitionName);
		}
	}

	public static class Method {
		public String operationId;
		public List<String> tags;
		public List<String> consumes;
		public List<String> produces;
		public List<Parameter> parameters;
		public Map<String, Response> responses = new LinkedHashMap<>();

		public void setOperationId(String operationId) {
			this.operationId = operationId;
		}

		/**
		 * Merge used for tags, consumes, produces and schemes: an empty values returns list
		 * unchanged, even null; otherwise list is created if null and each value not yet present
		 * is appended, so ["json"] merged with ["json","xml"] gives ["json","xml"]. A non-null
		 * list is changed in place and returned.
		 */
		private static List<String> add(List<String> list, Collection<String> values) {
			if (values.isEmpty())
				return list;
			List<String> res = list == null ? new ArrayList<>() : list;
			values.stream().filter(v -> !res.contains(v)).forEach(res::add);
			return res;
		}

		public void addTags(Collection<String> values) {
			tags = add(tags, values);
		}

		public void addConsumes(String mediaType) {
			consumes = add(consumes, List.of(mediaType));
		}

		public void addProduces(String mediaType) {
			produces = add(produces, List.of(mediaType));
		}

		public Parameter newParameter(String name) {
			if (parameters == null)
				parameters = new ArrayList<>();
			Parameter p = new Parameter();
			p.name = name;
			parameters.add(p);
			return p;
		}

		public Response newResponse(String code) {
			return responses.computeIfAbsent(code, c -> new Response());
		}
	}

	public static class Path extends LinkedHashMap<String, Method> {
		private static final long serialVersionUID = 1L;

		public Method newMethod(String method) {
			// The verb is lower-cased, so "POST" and "post" share one operation.
			return computeIfAbsent(method.toLowerCase(Locale.ROOT), m -> new Method());
		}
	}

	public String swagger = "2.0";
	public Info info;
	public String basePath;
	public List<String> schemes;
	public Map<String, Path> paths = new LinkedHashMap<>();
	public Map<String, Object> definitions = new LinkedHashMap<>();
	/**
	 * Private, so not serialized; keeps checksum to definition across calls so identical schema
	 * text is registered once.
	 */
	private final Map<String, RawDefinition> byChecksum = new HashMap<>();

	public SwaggerDefinition(String basePath) {
		this.basePath = basePath;
	}

	public Info newInfo() {
		info = new Info();
		return info;
	}

	public void addSchemes(String scheme) {
		// A scheme already listed is skipped, so adding "https" twice keeps one entry.
		schemes = Method.add(schemes, List.of(scheme));
	}

	public Path newPath(String path) {
		return paths.computeIfAbsent(path, p -> new Path());
	}

	/** @param replace replace the schema already registered for this checksum (else it is kept) */
	public RawDefinition newRawDefinition(String elementName, String checksum, String jsonSchema, boolean replace) throws IOException {
		// With replace set, the schema under a known checksum is overwritten in definitions under
		// the same name, so references already built keep pointing at it.
		return RawDefinition.add(definitions, byChecksum, elementName, checksum, jsonSchema, replace);
	}
}
