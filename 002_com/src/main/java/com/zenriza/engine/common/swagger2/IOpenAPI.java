package com.zenriza.engine.common.swagger2;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zenriza.runtime.json.JsonNode;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

/**
 * A swagger 2.0 or OpenAPI 3.0 description. Its public fields are the members
 * of the JSON document (null fields are left out, a leading '_' is dropped from
 * a field name, as in <code>_enum</code>).
 */
public interface IOpenAPI {

	/** A JSON schema: a type, its values, or a reference to a definition. */
	class Schema {
		public String type;
		public List<String> _enum;
		public String $ref;

		static Schema ref(String ref) {
			Schema s = new Schema();
			s.$ref = ref;
			return s;
		}
	}

	/** A JSON schema given as text, registered once per checksum under a unique name. */
	class RawDefinition {
		public final String name;
		final String checksum;

		RawDefinition(String name, String checksum) {
			this.name = name;
			this.checksum = checksum;
		}

		static RawDefinition add(Map<String, Object> definitions, Map<String, RawDefinition> byChecksum, String elementName,
				String checksum, String jsonSchema, boolean replace) throws IOException {
			RawDefinition def = byChecksum.get(checksum);
			if (def != null && !replace)
				return def;
			Object schema = new ObjectMapper().readTree(jsonSchema);
			if (def == null) {
				String base = computeName(elementName), name = base;
				for (int i = 1; definitions.containsKey(name); i++)
					name = base + "_" + i;
				def = new RawDefinition(name, checksum);
				byChecksum.put(checksum, def);
			}
			definitions.put(def.name, schema);
			return def;
		}
	}

	/** A name usable as an operation id or a definition name. */
	static String computeName(String name) {
		return name.replaceAll("[^A-Za-z0-9_.-]", "_");
	}

	/** The description as JSON values: maps, lists, strings, numbers, booleans. */
	static Object serialize(Object o) throws IllegalAccessException {
		if (o == null || o instanceof String || o instanceof Number || o instanceof Boolean
				|| o instanceof com.fasterxml.jackson.databind.JsonNode)
			return o;
		if (o instanceof Map<?, ?> map) {
			Map<String, Object> res = new LinkedHashMap<>();
			for (Map.Entry<?, ?> e : map.entrySet()) {
				if (e.getKey() != null && e.getValue() != null)
					res.put(e.getKey().toString(), serialize(e.getValue()));
			}
			return res;
		}
		if (o instanceof Collection<?> c) {
			List<Object> res = new ArrayList<>();
			for (Object item : c)
				res.add(serialize(item));
			return res;
		}
		Map<String, Object> res = new LinkedHashMap<>();
		for (Field f : o.getClass().getFields()) {
			Object value = Modifier.isStatic(f.getModifiers()) ? null : f.get(o);
			if (value != null)
				res.put(f.getName().startsWith("_") ? f.getName().substring(1) : f.getName(), serialize(value));
		}
		return res;
	}

	/** Writes the description as JSON into the file. */
	default void writeFile(String path) throws FileNotFoundException, IllegalAccessException, XMLStreamException {
		try (OutputStream out = new FileOutputStream(path)) {
			JsonNode.serialize(serialize(this), out, "UTF-8");
		} catch (FileNotFoundException e) {
			throw e;
		} catch (IOException e) {
			throw new XMLStreamException("Failed to write " + path, e);
		}
	}

}
