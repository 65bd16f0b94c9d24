/*
 * Mirrors a sorted map of actions as a DOM tree of "action" elements under a ROOT element, nesting
 * them by slash-separated path. Action fields become plain attributes and variable values become
 * attributes in the "var" namespace. XPath expressions are then evaluated through Saxon relative
 * to one action's element. The allNodes map is shared between buildXml, which fills it, and
 * evaluate, which reads it. Calling evaluate before buildXml finds no start node and returns null.
 */
package com.zenriza.engine.xpath;

import com.zenriza.engine.core.common.objects2.IVariable;
import com.zenriza.engine.main.MainEngineI;
import com.zenriza.engine.main.action.IAction;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;
import javax.xml.xpath.XPathFactoryConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TreeMapVariableToXml {
    Map<Element,List<Element>> children = new HashMap<Element, List<Element>>();
    Element root;
    MainEngineI session;

    private TreeMap<String, IAction> lstActions;
    private Map<String, IVariable> lstVar;
    private Document xmldoc;

    /**
     * Creates only the empty ROOT document with the variable prefix declared on it; no action
     * elements exist until buildXml runs.
     */
    public TreeMapVariableToXml(TreeMap<String, IAction> lstActions, Map<String, IVariable> lstVar) throws ParserConfigurationException {
        this.lstActions = lstActions;
        this.lstVar = lstVar;

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

        factory.setNamespaceAware(true);
        DocumentBuilder builder = factory.newDocumentBuilder();

        DOMImplementation impl = builder.getDOMImplementation();

        xmldoc = impl.createDocument(null,"ROOT",	null);
        root = xmldoc.getDocumentElement();
        root.getClass().toString();
        root.setAttribute("xmlns:" + varNameSpace,varNameSpaceURI);
        // A TreeMap iterates its keys in sorted order, which fixes the order in which sibling
        // elements are appended.
        allNodes = new TreeMap<>();
    }
    private static String varNameSpaceURI = "http://www.engine.example/variable";
    private static String varNameSpace = "var";

    /**
     * Keys are "/" plus the action name, and each value is the element built for that action.
     */
    Map<String,Element> allNodes;

    public String evaluate(String startPoint, String expression, String separator)  throws XPathExpressionException, XPathFactoryConfigurationException {
        // Asks for Saxon's factory by class name, so a classpath without Saxon causes an
        // XPathFactoryConfigurationException.
        XPathFactory fabrique = XPathFactory.newInstance(XPathConstants.DOM_OBJECT_MODEL,"net.sf.saxon.xpath.XPathFactoryImpl", null);
        XPath xpath = fabrique.newXPath();

        // Only the "var" prefix is resolvable, letting an expression such as @var:count read
        // variable attributes; any other prefix maps to null.
        xpath.setNamespaceContext(new NamespaceContext() {
            @Override
            public Iterator getPrefixes(String namespaceURI) {
                return null;
            }

            @Override
            public String getPrefix(String namespaceURI) {
                if (namespaceURI.equals(varNameSpaceURI)) {
                    return varNameSpace;
                }
                return null;
            }

            @Override
            public String getNamespaceURI(String prefix) {
                if (prefix.equals(varNameSpace)) {
                    return varNameSpaceURI;
                }
                return null;
            }
        });

        // startPoint is given without its leading slash, so "a/b" looks up "/a/b"; an unknown
        // start returns null without compiling the expression.
        Element start = allNodes.get("/" + startPoint);
        if (start!=null) {
            XPathExpression exp = xpath.compile(expression);
            // Each node's text content is joined with separator, so nodes holding "1", "2" and "3"
            // with "," give "1,2,3". An empty node set gives "". The separator is added only once
            // ret is non-empty, so leading empty texts add none.
            Object obj = exp.evaluate(start, XPathConstants.NODESET);
            if (obj instanceof NodeList) {
                String ret = "";
                for (int i = 0; i < ((NodeList) obj).getLength(); i++) {
                    Node it = ((NodeList) obj).item(i);
                    if (!ret.isEmpty()) {
                        ret = ret + separator;
                    }
                    ret = ret + it.getTextContent();
                }
                return ret;
            } else {
                // Reached only when the result is not a NodeList; its toString is returned.
                return obj.toString();
            }
        }

        return null;
    }

    /**
     * Runs in two passes: the first creates one element per action and indexes it in allNodes, the
     * second attaches each element to its parent.
     */
    public void buildXml() throws ParserConfigurationException {
        Element e = null;
        Node n = null;
        Element parent = root;
        IVariable variable;
        IAction action;
        String shortName;

        // all actions
        for (String name : lstActions.keySet()) {
            action = lstActions.get(name);
            e = xmldoc.createElementNS(null, "action");
            allNodes.put("/" + name, e);

            // The short name is the part after the last slash: "a/b/c" gives "c", and a name with
            // no slash is kept whole.
            int index = action.getActionName().lastIndexOf("/");
            index = index >= 0 ? index + 1 : 0;
            shortName = action.getActionName().substring(index);
            addAttribute(null, "shortName", shortName, e);
            addAttribute(null, "name", action.getActionName(), e);
            addAttribute(null, "toleratedError", action.getActionStatic().getToleratedError(), e);
            addAttribute(null, "type", action.getActionStatic().getActionType(), e);
            for (String variableName: action.getActionLstVariables().keySet()) {
                variable = (IVariable) action.getActionLstVariables().get(variableName);
                index = variableName.lastIndexOf("/");
                index = index >= 0 ? index + 1 : 0;
                shortName = variableName.substring(index);
                // A variable "x/count" holding 5 becomes var:count="5"; if two variables share a
                // short name, the later one replaces the earlier attribute.
                addAttribute(varNameSpaceURI, varNameSpace + ":" + shortName, variable.getValue(), e);
            }
        }
        // attach each node to its parent (by path), or to the root
        for (String name : allNodes.keySet()) {
            e = allNodes.get(name);

            // For "/a/b", substring(1) is "a/b" with the last slash at 1, so the parent key is
            // name.substring(0, 2), which is "/a". "/a" has no further slash and goes under ROOT.
            // Each intermediate path must itself be an action key, otherwise parent is null and
            // appendChild throws a NullPointerException.
            int index = name.substring(1).lastIndexOf("/");
            if (index ==-1) {
                parent = root;
            } else {
                String parentName = name.substring(0, index + 1);
                parent = allNodes.get(parentName);
            }
            parent.appendChild(e);
        }
    }

    private void addAttribute(String nameSpaceURI, String name, Object value, Element elt ) {
        // Null values and values whose text is empty add no attribute at all.
        if (value ==null || value.toString().isEmpty()) return;
        // A null namespace URI produces a plain attribute, while the variable URI places the
        // attribute in the "var" namespace.
        Attr attr = xmldoc.createAttributeNS(nameSpaceURI,name);
        attr.setValue(value.toString());
        elt.setAttributeNode(attr);
    }
}
