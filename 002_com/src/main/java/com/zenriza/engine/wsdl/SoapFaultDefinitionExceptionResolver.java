/*
 * Turns exceptions raised by SOAP endpoints into SOAP faults through Spring WS. getFaultDefinition
 * returns null, leaving the fault definition to the base resolver's default. customizeFault adds a
 * detail block to the fault, and the shared HttpErrorHandler reports the exception. Each message
 * it passes back becomes one faultmessage element.
 */
package com.zenriza.engine.wsdl;

import com.drarara.xdi.runtime.httpserver.HttpErrorHandler;

import java.util.function.Consumer;

import javax.xml.namespace.QName;

import org.springframework.ws.soap.SoapFault;
import org.springframework.ws.soap.SoapFaultDetail;
import org.springframework.ws.soap.server.endpoint.AbstractSoapFaultDefinitionExceptionResolver;
import org.springframework.ws.soap.server.endpoint.SoapFaultDefinition;

public class SoapFaultDefinitionExceptionResolver extends AbstractSoapFaultDefinitionExceptionResolver {

	/**
	 * Unqualified element name with no namespace, used for every detail entry.
	 */
	private static final QName faultMessage = new QName("faultmessage");
	private static final HttpErrorHandler errorHandler = new HttpErrorHandler();

	@Override
	protected void customizeFault(Object endpoint, Exception ex, SoapFault fault) {
		SoapFaultDetail detail = fault.addFaultDetail();
		// Each message the handler emits is appended as its own faultmessage element under the
		// same detail.
		Consumer<String> errorConsumer = errorMessage -> detail.addFaultDetailElement(faultMessage).addText(errorMessage);
		errorHandler.handleError("Soap Delivery invocation failed", ex, errorConsumer);
	}

	@Override
	protected SoapFaultDefinition getFaultDefinition(Object endpoint, Exception ex) {
		return null;
	}

}
