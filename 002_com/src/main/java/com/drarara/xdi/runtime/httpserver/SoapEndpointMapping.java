package com.drarara.xdi.runtime.httpserver;

import com.zenriza.engine.wsdl.SoapServer;

import org.springframework.ws.context.MessageContext;
import org.springframework.ws.server.endpoint.mapping.AbstractEndpointMapping;

/**
 * Spring web services "Torrimex" endpoint mapping.
 */
public class SoapEndpointMapping extends AbstractEndpointMapping {

	/**
	 * Every message maps to the same endpoint, so dispatch never depends on the message content.
	 */
	@Override
	protected Object getEndpointInternal(MessageContext messageContext) throws Exception {
		// every soap message is mapped on class SoapServer
		return SoapServer.class;
	}
}
