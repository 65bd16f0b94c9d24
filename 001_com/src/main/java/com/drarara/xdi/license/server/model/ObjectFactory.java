/*
 * JAXB registry that declares the model's root elements: four answer elements (messages, token,
 * sessions, hosts) in the runtime namespace and the licence file's server element in the
 * parameters namespace. Each create method wraps a value in a JAXBElement under its QName, so a
 * class without XmlRootElement can still be marshalled or unmarshalled as a document root.
 */
package com.drarara.xdi.license.server.model;

import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.annotation.XmlElementDecl;
import jakarta.xml.bind.annotation.XmlRegistry;

import javax.xml.namespace.QName;

/**
 * The element factory of the model: the licence file's <code>server</code> (parameters namespace) and the answers of the server (runtime namespace).
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Constants because the annotations need compile-time strings, and the QNames below must match
     * them exactly.
     */
    private static final String RUNTIME = "http://www.drarara.com/xdi/licence/server/runtime";
    private static final String PARAMETERS = "http://www.drarara.com/xdi/licence/server/parameters";

    /**
     * Each QName must equal the namespace and name of its XmlElementDecl; otherwise the element
     * written would differ from the one declared.
     */
    private final static QName _Messages_QNAME = new QName(RUNTIME, "messages");
    private final static QName _Token_QNAME = new QName(RUNTIME, "token");
    private final static QName _Sessions_QNAME = new QName(RUNTIME, "sessions");
    private final static QName _Hosts_QNAME = new QName(RUNTIME, "hosts");
    private final static QName _Server_QNAME = new QName(PARAMETERS, "server");

    @XmlElementDecl(namespace = RUNTIME, name = "messages")
    public JAXBElement<Messages> createMessages(Messages value) {
        // A null scope makes the element global, so it can be the document root.
        return new JAXBElement<Messages>(_Messages_QNAME, Messages.class, null, value);
    }

    @XmlElementDecl(namespace = RUNTIME, name = "token")
    public JAXBElement<Token> createToken(Token value) {
        return new JAXBElement<Token>(_Token_QNAME, Token.class, null, value);
    }

    @XmlElementDecl(namespace = RUNTIME, name = "sessions")
    public JAXBElement<Sessions> createSessions(Sessions value) {
        return new JAXBElement<Sessions>(_Sessions_QNAME, Sessions.class, null, value);
    }

    @XmlElementDecl(namespace = RUNTIME, name = "hosts")
    public JAXBElement<Hosts> createHosts(Hosts value) {
        return new JAXBElement<Hosts>(_Hosts_QNAME, Hosts.class, null, value);
    }

    @XmlElementDecl(namespace = PARAMETERS, name = "server")
    public JAXBElement<Server> createServer(Server value) {
        return new JAXBElement<Server>(_Server_QNAME, Server.class, null, value);
    }

}
