/*
 * Builds HttpRestDeliveryProperties from XML fragments and checks path matching, method filtering
 * and the position of template variables. It then adds a delivery to a DeliveryRestAPIHelper
 * catalog and, for each Spec value, serializes the generated description into nested maps. These
 * maps are used to check where each parameter lands.
 */
package com.zenriza.engine.wsdl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenriza.engine.common.swagger2.IOpenAPI;
import com.zenriza.engine.delivery.Delivery;
import com.zenriza.runtime.wsdl.HttpRestDeliveryProperties;

import java.io.StringReader;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;

/**
 * The REST properties of a delivery read from its metaInf node, and the
 * swagger2/openapi3 descriptions built from them.
 */
class HttpRestDeliveryPropertiesTest {

	/**
	 * Wraps the fragment in an httpRestWebServiceProperties root element and parses it with DOM
	 * before handing the element over.
	 */
	static HttpRestDeliveryProperties read(String xml) throws Exception {
		return HttpRestDeliveryProperties.getHttpRestDeliveryProperties(DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader("<httpRestWebServiceProperties>" + xml + "</httpRestWebServiceProperties>")))
				.getDocumentElement(), "test");
	}

	@Test
	void pathTemplateMatchesTheUrlPartsAndMapsItsVariables() throws Exception {
		HttpRestDeliveryProperties p = read("<urlPathTemplate>/customers/{id}/orders</urlPathTemplate><method>GET</method>");
		// Each literal segment must match exactly, while {id} accepts any value; the next two
		// lines fail on a missing segment and on a different literal.
		assertTrue(p.testRequest(List.of("customers", "12", "orders")));
		assertFalse(p.testRequest(List.of("customers", "12")));
		assertFalse(p.testRequest(List.of("clients", "12", "orders")));
		// Position 1 is the zero-based index of {id} in customers/12/orders.
		assertEquals(1, p.getParameterReplacement("id").getPosition());
		assertTrue(p.testMethod("GET"));
		assertFalse(p.testMethod("POST"));
		assertFalse(p.isUrlPathTemplateNotSet());

		// Without a template, no path matches and every method is accepted.
		HttpRestDeliveryProperties none = read("<extractRequestInformation>true</extractRequestInformation>");
		assertTrue(none.isUrlPathTemplateNotSet());
		assertFalse(none.testRequest(List.of("customers")));
		assertTrue(none.testMethod("DELETE"));
		assertTrue(none.extractRequestInf());
	}

	@Test
	@SuppressWarnings("unchecked")
	void descriptionsPutTemplateParametersInThePathAndMappedHeadersInTheHeaders() throws Exception {
		Delivery delivery = new Delivery();
		delivery.setName("orders");
		// Two String input parameters: id is bound by the path template and trace by the X-Trace
		// header mapping.
		for (String name : new String[] { "id", "trace" }) {
			Delivery.Parameter param = delivery.new Parameter();
			param.setName(name);
			param.setType("String");
			param.setInput(true);
			delivery.getParameters().put(name, param);
		}
		// The template has no leading slash, yet the description's path key below is
		// "/customers/{id}".
		delivery.setHttpRestDeliveryProperties(read("<urlPathTemplate>customers/{id}</urlPathTemplate><method>GET</method>"
				+ "<requestHeader headerName=\"X-Trace\" parameterName=\"trace\"/>"));
		WsdlAPI.DeliveryInfo info = new WsdlAPI.DeliveryInfo();
		info.deliv = delivery;
		info.name = "orders";
		DeliveryRestAPIHelper.Catalog catalog = DeliveryRestAPIHelper
				.initCatalog(new DeliveryRestAPIHelper.CatalogConfiguration("default"));
		catalog.add(info, Map.of());

		// Every Spec value must produce the same operation and parameter placement.
		for (DeliveryRestAPIHelper.Spec spec : DeliveryRestAPIHelper.Spec.values()) {
			Map<String, Object> doc = (Map<String, Object>) IOpenAPI.serialize(catalog.getOpenAPISpec(spec).getDefinition());
			// Walks paths, then "/customers/{id}", then get through chained casts; a missing key
			// gives null and fails the test with an exception.
			Map<String, Object> get = (Map<String, Object>) ((Map<String, Object>) ((Map<String, Object>) doc.get("paths")).get("/customers/{id}")).get("get");
			assertEquals("orders", get.get("operationId"), spec.name());
			Map<String, Map<String, Object>> params = new java.util.HashMap<>();
			((List<Map<String, Object>>) get.get("parameters")).forEach(m -> params.put((String) m.get("name"), m));
			assertEquals("path", params.get("id").get("in"), spec.name());
			assertEquals(true, params.get("id").get("required"), spec.name());
			assertEquals("header", params.get("X-Trace").get("in"), spec.name());
			// The mapped parameter appears only under its header name X-Trace, not under its own
			// name.
			assertNull(params.get("trace"), spec.name());
		}
	}
}
