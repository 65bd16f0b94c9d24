/*
 * Builds an OpenAPI 3.0.3 document in memory as a tree of objects whose public fields
 * IOpenAPI.serialize turns into JSON. A caller gets a path with newPath and an operation per verb
 * with newMethod, then adds parameters, a request body and responses to it. The get-or-create
 * calls (computeIfAbsent and maps created on first use) make repeated calls for the same path,
 * verb or status code return the same object. Schemas registered through newRawDefinition land in
 * components.schemas, and RequestBody and Response refer to them by a "#/components/schemas/"
 * reference.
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
 * An OpenAPI 3.0.3 description of the delivery web services; the schemas are
 * in components/schemas.
 */
public class OpenAPIDefinition303 implements IOpenAPI {
	/**
	 * Prefix of each $ref built by RequestBody and Response; the definition name passed to them
	 * should match a registered name, such as RawDefinition.name, for the reference to reach its
	 * schema.
	 */
	private static final String SCHEMAS = "#/components/schemas/";

	public static class Info {
		public String title;
		public String description;
		public String version;
	}

	public static class MediaType {
		public Schema schema;
	}

	public static class Parameter {
		public String name;
		public String in;
		/**
		 * A primitive boolean is never null, so serialize always writes "required", as false when
		 * it is left unset.
		 */
		public boolean required;
		/**
		 * In 3.0 the type and enum of a parameter sit inside its schema, so the schema is created
		 * up front and setType and setEnumValues write into it.
		 */
		public Schema schema = new Schema();

		public void setType(String type) {
			schema.type = type;
		}

		public void setIn(String in) {
			this.in = in;
		}

		public void setEnumValues(List<String> values) {
			schema._enum = values;
		}
	}

	public static class RequestBody {
		public Map<String, MediaType> content = new LinkedHashMap<>();

		/**
		 * The MediaType gets no schema; its null schema field is left out by serialize, which
		 * writes an empty object for this media type.
		 */
		public void addMediaType(String mediaType) {
			content.put(mediaType, new MediaType());
		}

		public void addMediaType(String mediaType, String definitionName) {
			MediaType mt = new MediaType();
			mt.schema = Schema.ref(SCHEMAS + definitionName);
			content.put(mediaType, mt);
		}
	}

	public static class Response {
		public String description;
		public Map<String, MediaType> headers;
		public Map<String, MediaType> content;

		public void newSchemaRef(String mediaType, String definitionName) {
			MediaType mt = new MediaType();
			mt.schema = Schema.ref(SCHEMAS + definitionName);
			content().put(mediaType, mt);
		}

		public void newSchema(String mediaType) {
			content().put(mediaType, new MediaType());
		}

		/**
		 * Content is created on first use, so a response given no media type keeps a null content
		 * and serializes without that member.
		 */
		private Map<String, MediaType> content() {
			if (content == null)
				content = new LinkedHashMap<>();
			return content;
		}

		/** A response header, of the type of the parameter that gives it (string by default). */
		public void addHeader(String name, String type) {
			if (headers == null)
				headers = new LinkedHashMap<>();
			MediaType h = new MediaType();
			h.schema = new Schema();
			// A null type gives "string"; any other type is lower-cased, so "INTEGER" becomes
			// "integer". MediaType is reused here only as a holder of a schema.
			h.schema.type = type == null ? "string" : type.toLowerCase(Locale.ROOT);
			headers.put(name, h);
		}
	}

	public static class Method {
		public String operationId;
		public List<String> tags;
		public List<Parameter> parameters;
		public RequestBody requestBody;
		/**
		 * Keyed by status code; newResponse returns the Response already stored for a code, so two
		 * calls with "200" fill the same one.
		 */
		public Map<String, Response> responses = new LinkedHashMap<>();

		public void setOperationId(String operationId) {
			this.operationId = operationId;
		}

		/**
		 * Values are appended as given, duplicates included; an empty collection leaves tags null,
		 * so no tags member is written.
		 */
		public void addTags(Collection<String> values) {
			if (!values.isEmpty()) {
				if (tags == null)
					tags = new ArrayList<>();
				tags.addAll(values);
			}
		}

		public Parameter newParameter(String name) {
			if (parameters == null)
				parameters = new ArrayList<>();
			Parameter p = new Parameter();
			p.name = name;
			parameters.add(p);
			return p;
		}

		public RequestBody getRequest() {
			if (requestBody == null)
				requestBody = new RequestBody();
			return requestBody;
		}

		public Response newResponse(String code) {
			return responses.computeIfAbsent(code, c -> new Response());
		}
	}

	/**
	 * A path item is itself the map from verb to operation, so serialize writes it as an object
	 * keyed by verb; newMethod("GET") and newMethod("get") return the same Method.
	 */
	public static class Path extends LinkedHashMap<String, Method> {
		private static final long serialVersionUID = 1L;

		public Method newMethod(String method) {
			return computeIfAbsent(method.toLowerCase(Locale.ROOT), m -> new Method());
		}
	}

	public static class Components {
		public Map<String, Object> schemas = new LinkedHashMap<>();
		public Map<String, Object> securitySchemes;
	}

	public String openapi = "3.0.3";
	public Info info = new Info();
	public List<Map<String, String>> servers;
	public List<Map<String, List<String>>> security;
	public Map<String, Path> paths = new LinkedHashMap<>();
	public Components components = new Components();
	/**
	 * Maps a checksum to its registered schema across calls of newRawDefinition; being private,
	 * serialize, which reads public fields only, leaves it out of the JSON.
	 */
	private final Map<String, RawDefinition> byChecksum = new HashMap<>();

	/** @param secured the services ask for HTTP basic authentication */
	public OpenAPIDefinition303(String url, boolean secured) {
		// With a null url the servers field stays null and no servers member is written.
		if (url != null)
			servers = List.of(Map.of("url", url));
		if (secured) {
			// Declares a scheme named basicAuth and lists it in the top-level security, which
			// applies it to every operation; HTTP schemes take an empty scope list.
			components.securitySchemes = Map.of("basicAuth", Map.of("type", "http", "scheme", "basic"));
			security = List.of(Map.of("basicAuth", List.of()));
		}
	}

	public Info getInfo() {
		return info;
	}

	public Path newPath(String path) {
		return paths.computeIfAbsent(path, p -> new Path());
	}

	public RawDefinition newRawDefinition(String elementName, String checksum, String jsonSchema) throws IOException {
		// replace is false here, so a checksum already registered returns its first definition and
		// the new schema text is not used.
		return RawDefinition.add(components.schemas, byChecksum, elementName, checksum, jsonSchema, false);
	}
}
