/*
 * Adapts Spring WS endpoint dispatch to the engine's SAAJ-based invocation. The adapter unwraps
 * the SAAJ request and runs an Invocation against the WsdlAPI given through setWsdlAPI. It then
 * wraps the reply back into the message context, so setWsdlAPI must be called before the first
 * request.
 */
package com.zenriza.engine.wsdl;

import jakarta.xml.soap.SOAPMessage;

import org.springframework.ws.context.MessageContext;
import org.springframework.ws.server.EndpointAdapter;
import org.springframework.ws.soap.saaj.SaajSoapMessage;

public class SoapServer implements ISoapServer,EndpointAdapter {

	WsdlAPI wsdlAPI;

	@Override
	public void setWsdlAPI(WsdlAPI wsdlAPI) {
		this.wsdlAPI = wsdlAPI;
	}

	@Override
	public SOAPMessage invoke(SOAPMessage request) {
		Invocation inv = new Invocation(request, wsdlAPI, null, null);
		SOAPMessage message = inv.invoke();
		inv = null;
		return message;
	}

	/**
	 * Identity comparison with the class object: only SoapServer.class itself as endpoint is
	 * supported, not instances.
	 */
	public boolean supports(Object endpoint) {
		if(endpoint==SoapServer.class) return true;
		return false;
	}

	public void invoke(MessageContext messageContext, Object endpoint) throws Exception {

		// The cast assumes a SAAJ-backed request; any other message implementation fails with
		// ClassCastException.
		SOAPMessage m = ((SaajSoapMessage)messageContext.getRequest()).getSaajMessage();
		SOAPMessage res = invoke(m);
		SaajSoapMessage response = new SaajSoapMessage(res); 
		messageContext.setResponse(response);
	}
}
