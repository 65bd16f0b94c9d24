/*
 * Contract for a SOAP message provider that is handed its WsdlAPI.
 */
package com.zenriza.engine.wsdl;

import jakarta.xml.soap.SOAPMessage;
import jakarta.xml.ws.Provider;

public interface ISoapServer extends Provider<SOAPMessage> {

    public void setWsdlAPI(WsdlAPI engineAPI);

}
