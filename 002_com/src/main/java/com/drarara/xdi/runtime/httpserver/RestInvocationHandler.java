/*
 * Per-request helper that prepares and completes one REST delivery call. handleDeliveryFound fills
 * a caller-supplied map whose keys start with "~/" with values from URL path parts, the body,
 * headers and request details, guided by the delivery's HttpRestDeliveryProperties. It then throws
 * IOException for deliveries with more than one input route, more than one output route, both
 * output routes and output parameters, or input routes on a URL-encoded request. It also stores
 * the delivery's first output media type, which handleDone later writes with output headers,
 * status and body. handleDeliveryFound must therefore run before handleDone on the same instance.
 */
package com.drarara.xdi.runtime.httpserver;

import com.zenriza.engine.core.common.CommonUtils;
import com.zenriza.engine.delivery.Delivery;
import com.zenriza.engine.wsdl.InvocationRest;
import com.zenriza.engine.wsdl.Messages;
import com.zenriza.runtime.wsdl.HttpRestDeliveryProperties;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.http.HttpStatus;

public class RestInvocationHandler {
	
	private Logger logger = LogManager.getLogger(RestInvocationHandler.class)
			;
	private HttpServletRequest req;
	protected HttpServletResponse resp;
	private List<String> parts;
	private boolean urlEncoded;
	/**
	 * One-element array used as a mutable holder, set in handleDeliveryFound and read in
	 * doHandleDone. It stays null if handleDeliveryFound never ran, and then no Content-Type is
	 * set.
	 */
	private String[] outputInternetMediaType = new String[1];

	RestInvocationHandler(final HttpServletRequest req, final HttpServletResponse resp, final List<String> parts, final boolean urlEncoded) {
		this.req = req;
		this.resp = resp;
		this.parts = parts;
		this.urlEncoded = urlEncoded;
	}

	public void handleDone(final InvocationRest invocation) throws IOException {
		// Asynchronous invocations only get a 200 status, and none of the invocation's headers or
		// body is written.
		if (!invocation.isAsynchronous()) {
			doHandleDone(invocation);
		} else {
			doHandleDoneAsync();
		}
	}
	
	/***
	 * Handles Asynchronous mode completion
	 */
	void doHandleDoneAsync() {
		resp.setStatus(HttpStatus.OK.value());
	}
	/**
	 * Handles Synchronous mode completion
	 * @param invocation 
	 * 
	 * @throws IOException
	 */
	void doHandleDone(InvocationRest invocation)  throws IOException{
		// Output parameter values are encoded by DeliveryRestServlet2.encode into a string that is
		// written before any response body bytes.
		final String paramsString = DeliveryRestServlet2.encode(invocation.getParametersValues(), "UTF-8");
		if (outputInternetMediaType[0] != null) {
			resp.setHeader("Content-Type", outputInternetMediaType[0]);
		}
		// Output headers are applied after the media type, so an output Content-Type header
		// replaces it.
		if (invocation.getOutputHeaderValues() != null) {
    		for (Map.Entry<String, String> entry : invocation.getOutputHeaderValues().entrySet()) {
				resp.setHeader(entry.getKey(), entry.getValue());
			}
    	}
		// Status precedence is an explicit response code, then session status 1 giving 200, else
		// 500. For example, no code and session status 2 gives 500.
		if (invocation.getResponseCode() != null) {
			resp.setStatus(invocation.getResponseCode());
		} else if (invocation.getSessionStatus()==1) {
			resp.setStatus(HttpStatus.OK.value());
		} else {
			resp.setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value());
		}
		// Headers and status must all be set before this first write, since writing can commit the
		// response.
		if (paramsString != null) {
			resp.getOutputStream().write(paramsString.getBytes());
		}
		if (invocation.getResponseBodyValue()!= null) {
			resp.getOutputStream().write(invocation.getResponseBodyValue());
		}
	}

	public void handleDeliveryFound(Delivery delivery, Map<String, String> handleUrlReplacementParams) throws IOException {
		final HttpRestDeliveryProperties hrdp = delivery.getHttpRestDeliveryProperties();
		// Entries are added in a fixed order: request details, body, URL parts, mapped headers,
		// then header variables. A later step that writes the same key overwrites an earlier one.
		if (hrdp != null && hrdp.extractRequestInf()) {
			extractRequestInformation(handleUrlReplacementParams);
		}
		if (hrdp != null && hrdp.getRequestBodyMapper() != null) {
			handleBodyMapper(handleUrlReplacementParams, hrdp);
		}

		handleUrlParts(handleUrlReplacementParams, hrdp);
		// Collects header names consumed by the header mapper, stored as configured, so
		// addHeaderVariables can skip them by a case-sensitive lookup.
		final Set<String> touch = new HashSet<>();
		if (hrdp != null && hrdp.getInputHeaderMapper() != null) {
			replaceHeaders(handleUrlReplacementParams, hrdp, touch);
		}
		if (req.getHeaderNames() != null && hrdp != null && hrdp.extractRequestInf()) {
			addHeaderVariables(handleUrlReplacementParams, touch);
		}
		outputInternetMediaType[0] = delivery.getFirstOutputInternetMediaType();
		final int inputNb = countInputs(delivery);
		final int outputNb = countResourceOutputs(delivery);
		final int outputNb2 = countParamOutputs(delivery);
		// These checks run only after the map is filled, so on rejection handleBodyMapper has
		// already read the request body.
		if (outputNb > 1) {
			throw new IOException(Messages.getString("HttpRestEndpoint02.5") + delivery.getName()
					+ Messages.getString("HttpRestEndpoint02.6"));
		}
		if (inputNb > 1) {
			throw new IOException(Messages.getString("HttpRestEndpoint02.7") + delivery.getName()
					+ Messages.getString("HttpRestEndpoint02.8"));
		}
		if (outputNb > 0 && outputNb2 > 0) {
			throw new IOException(Messages.getString("HttpRestEndpoint02.9") + delivery.getName()
					+ Messages.getString("HttpRestEndpoint02.10"));
		}
		// For example, a URL-encoded request to a delivery with one input route is rejected.
		if (urlEncoded && inputNb > 0) {
			throw new IOException(Messages.getString("HttpRestEndpoint02.11") + delivery.getName()
					+ Messages.getString("HttpRestEndpoint02.12"));
		}
	}

	private int countParamOutputs(final Delivery delivery) {
		int outputNb2 = 0;
		for (final Delivery.Parameter param : delivery.getParameters().values()) {
			if (param.isOutput()) {
				outputNb2++;
			}
		}
		return outputNb2;
	}

	private int countResourceOutputs(final Delivery delivery) {
		int outputNb = 0;
		for (final Delivery.Route rt : delivery.getRoutes()) {
			if (rt.isOutput()) {
				outputNb++;
			}
		}
		return outputNb;
	}

	private int countInputs(final Delivery delivery) {
		int inputNb = 0;
		for (final Delivery.Route rt : delivery.getRoutes()) {
			if (rt.isInput()) {
				inputNb++;
			}
		}
		return inputNb;
	}

	private void addHeaderVariables(final Map<String, String> handleUrlReplacementParams, final Set<String> touch) {
		// Each remaining header yields ~/CORE_HTTP_REQUEST_HEADER_ plus its upper-cased name with
		// its first value only. For example, Accept sent twice with a and b gives
		// ~/CORE_HTTP_REQUEST_HEADER_ACCEPT = a.
		for (final String headerName : Collections.list(req.getHeaderNames())) {
			if (req.getHeaders(headerName) == null || touch.contains(headerName)) {
				continue;
			}
			if (req.getHeaders(headerName) != null) {
				final List<String> headerValues = Collections.list(req.getHeaders(headerName));
				if (!headerValues.isEmpty()) {
					handleUrlReplacementParams.put("~/" + "CORE_HTTP_REQUEST_HEADER_" + headerName.toUpperCase(),
							headerValues.get(0));
				}
			}
		}
	}

	private void replaceHeaders(Map<String, String> handleUrlReplacementParams, HttpRestDeliveryProperties hrdp, Set<String> touch) {
		final Map<String, List<String>> requestHeaders = new HashMap<>();
		final Enumeration<String> headerNames = req.getHeaderNames();
		while (headerNames.hasMoreElements()) {
			final String name = headerNames.nextElement();
			// Keys are upper-cased so mapper names match regardless of case. If two request names
			// differ only by case, the later list replaces the earlier.
			requestHeaders.put(name.toUpperCase(), Collections.list(req.getHeaders(name)));
		}
		for (final HttpRestDeliveryProperties.RequestParameterHeader param : hrdp.getInputHeaderMapper()) {
			final List<String> values = requestHeaders.get(param.getHeaderName().toUpperCase());
			// A header present with values wins over the mapper's fallback value. Using the
			// fallback does not mark the header as touched, so it may still appear as a header
			// variable.
			if (values != null && !values.isEmpty()) {
				touch.add(param.getHeaderName());
				handleUrlReplacementParams.put("~/" + param.getParameterName(), values.get(0));
			} else if (param.getValue() != null) {
				handleUrlReplacementParams.put("~/" + param.getParameterName(), param.getValue());
			}
		}
	}

	private void handleUrlParts(Map<String, String> handleUrlReplacementParams, HttpRestDeliveryProperties hrdp) {
		final Set<Integer> touch1 = new HashSet<>();
		// With zero or one path part, nothing is added, not even URL_PART_1.
		if (parts.size() > 1) {
			if (hrdp != null && hrdp.getParameterReplacement() != null) {
				replaceUrlParts(handleUrlReplacementParams, hrdp, touch1);
			}
			// Untouched parts get 1-based names. For example, with parts [orders, 42] and index 1
			// replaced, only ~/CORE_HTTP_REQUEST_URL_PART_1 = orders is added.
			for (int i = 0; i < parts.size(); ++i) {
				if (!touch1.contains(i)) {
					handleUrlReplacementParams.put(String.format("~/CORE_HTTP_REQUEST_URL_PART_%s", i + 1),
							parts.get(i));
				}
			}
		}
	}

	private void replaceUrlParts(Map<String, String> handleUrlReplacementParams, HttpRestDeliveryProperties hrdp, Set<Integer> touch1) {
		for (final HttpRestDeliveryProperties.ParameterReplacement pr : hrdp.getParameterReplacement()) {
			// Positions are 0-based indexes into parts. A position past the end uses the
			// configured default value instead.
			final int index = pr.getPosition();
			final String replacement = pr.getName();
			String value = null;
			if (parts.size() > index) {
				value = parts.get(index);
			} else {
				value = pr.getValue();
			}
			// An index is marked touched only when both a name and a value exist. For example,
			// position 5 with three parts and no default adds nothing, and no index is marked.
			if (replacement != null && value != null) {
				touch1.add(index);
				handleUrlReplacementParams.put("~/" + replacement, value);
			}
		}
	}

	private void handleBodyMapper(Map<String, String> handleUrlReplacementParams, HttpRestDeliveryProperties hrdp) throws IOException {
		final HttpRestDeliveryProperties.BodyMapper bm = hrdp.getRequestBodyMapper();
		if (bm != null) {
			// The whole body is read with the mapper's charset. An empty or null body falls back
			// to the mapper's value, and the key is left out if that is null too.
			String inputStr = CommonUtils.inputStreamToString(req.getInputStream(), bm.getCharset());
			if (inputStr == null || inputStr.isEmpty()) {
				inputStr = bm.getValue();
			}
			if (inputStr != null) {
				handleUrlReplacementParams.put("~/" + bm.getParameterName(), inputStr);
			}
		}
	}

	private void extractRequestInformation(final Map<String, String> handleUrlReplacementParams) {
		// This runs outside the try. If getPathInfo is null, string concatenation appends the text
		// null.
		handleUrlReplacementParams.put("~/CORE_HTTP_REQUEST_URL", req.getContextPath() + req.getServletPath() + req.getPathInfo());
		try {
			handleUrlReplacementParams.put("~/CORE_HTTP_REMOTE_HOST_NAME", req.getRemoteHost());
			handleUrlReplacementParams.put("~/CORE_HTTP_REMOTE_HOST_ADDRESS", req.getRemoteAddr());
			if (req.getUserPrincipal() != null) {
				handleUrlReplacementParams.put("~/CORE_HTTP_USER_NAME", req.getUserPrincipal().getName());
			}
		} catch (final Exception e) {
			logger.error("Failed to replace CORE_HTTP_ parameter", e);
		}
	}

}
