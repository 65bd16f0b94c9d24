/*
 * Extends DeliveryRestServlet2 so that a request whose query string is swagger-ui, swagger2.json
 * or openapi3.json gets a redirect or a generated API description instead of a delivery run. Any
 * other request falls through to the parent's invokeDelivery. OPTIONS requests are answered with a
 * bare 200. restrictOriginalName is true only when a delivery's REST properties have a URL path
 * template set.
 */
package com.drarara.xdi.runtime.httpserver;

import com.zenriza.engine.common.swagger2.IOpenAPI;
import com.zenriza.engine.delivery.Delivery;
import com.zenriza.engine.wsdl.DeliveryRestAPIHelper;
import com.zenriza.engine.wsdl.WsdlAPI;
import com.zenriza.runtime.json.JsonNode;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.springframework.http.HttpStatus;

/**
 * This Servlet only has an additionnal behaviour from its parent DeliveryRestServlet2
 * which is handling swagger-ui, swagger2.json and openapi3.json URI
 *
 */
@SuppressWarnings("serial")
public class DeliveryRestServlet3 extends DeliveryRestServlet2 {
  
	public DeliveryRestServlet3(final WsdlAPI wsdlAPI) {
		super(wsdlAPI);
	}

	/**
	 * this method fully handles HTTP OPTIONS request
	 * 
	 * @see jakarta.servlet.http.HttpServlet#doOptions(jakarta.servlet.http.HttpServletRequest, jakarta.servlet.http.HttpServletResponse)
	 */
	@Override
	protected void doOptions(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
		// Only the status is set. No Allow header is written, and the inherited OPTIONS handling
		// is not called.
		resp.setStatus(HttpStatus.OK.value());
	}

	@Override
	protected void invokeDelivery(final HttpServletRequest req, final HttpServletResponse resp) throws IOException {
		// The whole raw query string must equal a keyword exactly, so ?swagger-ui&x=1 or a
		// differently cased value goes to the delivery path.
		final String query = req.getQueryString();
		// check for swagger-ui before handling any delivery
		if (query != null) {
			if (query.equals("swagger-ui")) {
				// The redirect is built from the context path, e.g. context /api gives
				// /api/swagger-ui/index.html.
				resp.sendRedirect(req.getContextPath() + "/swagger-ui/index.html");
				return;
			}
			if (query.equals("swagger2.json") || query.equals("openapi3.json")) {
				final String jsonSchemaFileName = query;
				DeliveryRestAPIHelper.Spec spec = null;
				if (jsonSchemaFileName.equals("swagger2.json")) {
					spec = DeliveryRestAPIHelper.Spec.SWAGGER20;
				} else if (jsonSchemaFileName.equals("openapi3.json")) {
					spec = DeliveryRestAPIHelper.Spec.OPENAPI303;
				}
				try {
					// Only the catalog named default is described. The JSON is serialized into a
					// buffer first, so a failure while building it reaches the catch block before
					// any header, status or body byte is sent.
					final DeliveryRestAPIHelper.Catalog catalog = wsdlApi.getDeliveryRestHelper().getCatalog("default");
					final Object node = IOpenAPI.serialize(catalog.getOpenAPISpec(spec).getDefinition());
					final ByteArrayOutputStream baos = new ByteArrayOutputStream();
					JsonNode.serialize(node, baos, "UTF-8");
					resp.setHeader("Content-Type", "application/json;charset=\"UTF-8\"");
					resp.setStatus(HttpStatus.OK.value());
					resp.getOutputStream().write(baos.toByteArray());
					return;
				} catch (final Exception e) {
					// Any exception, such as a missing catalog or spec, is passed to the inherited
					// handleError, and no delivery is run for this request.
					handleError("Failed to create swagger/openApi webservice description", e, resp);
					return;
				}
			}
		}
		super.invokeDelivery(req, resp);
	}

	@Override
	protected boolean restrictOriginalName(final Delivery deliv) {
		// All three conditions must hold, e.g. a delivery without HTTP REST properties gives
		// false.
		if (deliv != null && deliv.getHttpRestDeliveryProperties() != null  && !deliv.getHttpRestDeliveryProperties().isUrlPathTemplateNotSet()) {
			return true;
		} else {
			return false;
		}
	}
}
