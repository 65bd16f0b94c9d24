/*
 * A JAX-RS response filter that rewrites the served application.wadl document, deleting each doc
 * element whose text contains "Jersey" and keeping every other one unchanged. It reads the entity
 * whether it arrives as a stream, a byte array or a string, and leaves any other entity type
 * untouched.
 */
package com.drarara.xdi.license.server.filter;

import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerResponseContext;
import jakarta.ws.rs.container.ContainerResponseFilter;
import jakarta.ws.rs.ext.Provider;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Strips from <code>application.wadl</code> the <code>&lt;doc&gt;</code>
 * elements that name the Jersey version.
 */
@Provider
public class WadlDocStripFilter implements ContainerResponseFilter {

	/**
	 * Lazy and DOTALL, so a match may span line breaks but stops at the first closing doc tag; a
	 * self-closing doc element matches too.
	 */
	private static final Pattern DOC = Pattern.compile("<doc\\b[^>]*?(?:/>|>.*?</doc>)", Pattern.DOTALL);

	@Override
	public void filter(ContainerRequestContext request, ContainerResponseContext response) throws IOException {
		// Only paths ending in application.wadl that carry an entity are rewritten; every other
		// response passes through as it is.
		if (!request.getUriInfo().getPath().endsWith("application.wadl") || !response.hasEntity()) {
			return;
		}
		Object entity = response.getEntity();
		String wadl;
		if (entity instanceof InputStream in) {
			// Decoded as UTF-8 whatever charset the media type names.
			wadl = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} else if (entity instanceof byte[] bytes) {
			wadl = new String(bytes, StandardCharsets.UTF_8);
		} else if (entity instanceof String text) {
			wadl = text;
		} else {
			return;
		}
		Matcher m = DOC.matcher(wadl);
		StringBuilder sb = new StringBuilder();
		while (m.find()) {
			// quoteReplacement makes a kept element's $ and backslash literal instead of being
			// read as group references.
			m.appendReplacement(sb, m.group().contains("Jersey") ? "" : Matcher.quoteReplacement(m.group()));
		}
		m.appendTail(sb);
		// Reading a stream consumes it, so the rewritten text must replace the entity; the
		// annotations and media type are carried over.
		response.setEntity(sb.toString(), response.getEntityAnnotations(), response.getMediaType());
	}
}
