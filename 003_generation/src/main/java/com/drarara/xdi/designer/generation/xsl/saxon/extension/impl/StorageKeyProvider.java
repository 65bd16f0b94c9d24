/*
 * Names an attribute by its element's "id" attribute and the attribute's local name, so the key
 * does not depend on node position.
 */
package com.drarara.xdi.designer.generation.xsl.saxon.extension.impl;

import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.tinytree.TinyAttributeCollection;
import net.sf.saxon.tinytree.TinyNodeImpl;
import net.sf.saxon.tinytree.TinyTree;
import net.sf.saxon.tinytree.extension.IExtensionSupport;

public class StorageKeyProvider {

	/**
	 * Attribute unique Storage Key relative to the input meta-data model is built without node uuid, position, etc... like :
	 * <ElementId>.attribute.<attributeName>
	 */
    public String getStorageKey( NodeInfo info, int attributeNodeNr) {
    	// Element id "E1" with attribute "label" gives "E1.attribute.label". Any exception, such
    	// as a node that is not a tiny tree node, yields null.
    	try {
	    	TinyTree tree = ((IExtensionSupport.ITinyTreeAdapter) info).getTinyTree();
			TinyAttributeCollection c = new TinyAttributeCollection(tree, ((TinyNodeImpl) info).getNodeNumber());
	    	int idNr = c.getIndex("","id");
	    	String id = c.getValue(idNr);
	    	int attNameCode = tree.getAttributeNameCodeArray()[attributeNodeNr];
	    	String attName = tree.getNamePool().getLocalName(attNameCode);
	    	return id+".attribute."+attName;
    	} catch (Exception ex) {}
		return null;
    }
    
}
