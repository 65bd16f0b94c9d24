/*
 * Resolves attribute and text values in a Saxon tiny tree that carry placeholder expressions. It
 * passes each one to a pluggable evaluator, together with a storage key built from the owning
 * element's id. Attributes are detected by their DelegatedCharSequence wrapper and text by the
 * "%{" or "%x{" markers.
 */
package com.drarara.xdi.designer.generation.xsl.saxon.extension.impl;

import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.tinytree.TinyAttributeCollection;
import net.sf.saxon.tinytree.TinyTree;
import net.sf.saxon.tinytree.extension.DelegatedCharSequence;
import net.sf.saxon.tinytree.extension.IExtensionSupport;

public class AttributeReader implements IExtensionSupport.IValueResolver {

	public interface IDelegateExpressionEvaluator {
		
		/**
		 * @param storageKey - Attribute unique storage key
		 */
		public CharSequence evaluateExpression(String storageKey, NodeInfo node,
				CharSequence expressionToEvaluate);
	}

	private IDelegateExpressionEvaluator evaluator;

	StorageKeyProvider keyProvider;

	public AttributeReader(StorageKeyProvider keyProvider) {
		super();
		this.keyProvider = keyProvider;
	}

	public void setEvaluator(IDelegateExpressionEvaluator e) {
		this.evaluator = e;
	}

	public IDelegateExpressionEvaluator getEvaluator() {
		return evaluator;
	}
	
	public CharSequence readTextNode(TinyTree tree,  int nodeNr) {
    	
    	// The alpha and beta arrays give the text's start offset and length in the shared
    	// character buffer; start 10 with length 5 selects buffer characters 10 to 14.
    	int start = tree.getAlphaArray()[nodeNr];
		int len = tree.getBetaArray()[nodeNr];
		CharSequence r = tree.getCharacterBuffer().subSequence(start,
				start + len);
		
		/* found ?*/
		if (resolveValue(r)) {
			// The key comes from the "id" attribute of node nodeNr - 1, the node just before the
			// text; id "E1" yields "E1.text".
			TinyAttributeCollection c = new TinyAttributeCollection(tree,
					nodeNr - 1);
			
			int idNr = c.getIndex("", "id");
			String id = c.getValue(idNr);
			String storageKey = id + ".text";
			/* delegate evaluation
			 */
			NodeInfo node = (NodeInfo) tree.getNode(nodeNr - 1);
			r =  evaluator.evaluateExpression(storageKey, node, r.toString());
		} 
		return r;
	}

	public CharSequence readAttribute(NodeInfo node, int currentAttributeNodeNr) {
		TinyTree tree = ((IExtensionSupport.ITinyTreeAdapter) node).getTinyTree();
		 /* tiny tree attribute value index is based on 'document' order. this mean
	     * index[0] corresponds to the first attribute of the first element inside the document.
	     */
		CharSequence s =(tree.getAttributeValueArray()[currentAttributeNodeNr]);
		
		/* found ?*/
		if (evaluator != null && s instanceof DelegatedCharSequence) {
			/* delegate evaluation
			 */
			CharSequence r =  evaluator.evaluateExpression(keyProvider.getStorageKey(node, currentAttributeNodeNr),node, ((DelegatedCharSequence)s).getWrapped());
			/* update now the attribute value with the evaluation result
			 */
			tree.getAttributeValueArray()[currentAttributeNodeNr] = r;
			// The result has replaced the wrapper in the value array, so later reads of this
			// attribute take the else branch and skip evaluation.
			return r;
		} else {
			return tree.getAttributeValueArray()[currentAttributeNodeNr];
		}
		
	}
	
	public boolean resolveValue(CharSequence value) {
		// Example: "a%{x}" and "%x{y}" give true, plain "ax" gives false.
		if (value.toString().contains("%{")||value.toString().contains("%x{"))
			return true;
		else
			return false;
	}

}
