/*
 * Tracks, for one tiny tree, the attributes recognised as externalized and swaps their entries in
 * the tree's attribute value array. When enabled, an entry becomes the generated value stored
 * under "ext." plus its storage key, or else a DelegatedCharSequence wrapper for the attribute
 * reader to evaluate. When disabled, it gets back the original text. setTinyTree must be called
 * before any swap is applied.
 */
package com.drarara.xdi.designer.generation.xsl.saxon.extension.impl;

import java.util.HashMap;

import net.sf.saxon.tinytree.TinyNodeImpl;
import net.sf.saxon.tinytree.TinyTree;
import net.sf.saxon.tinytree.extension.DelegatedCharSequence;
import net.sf.saxon.tinytree.extension.IExtensionSupport;

public class ExternalizationPlaceHolder implements IExtensionSupport.IAttributePlaceHolder {

	class ExternalizedCharSequenceHolder {

		CharSequence externalizedAttributeValue;

		DelegatedCharSequence toEvaluteAttributeValue;

		int nodeNr;
		int attributeNr;

		protected ExternalizedCharSequenceHolder(int nodeNr, int attributeNr,
				CharSequence externalizedAttributeValue) {
			super();
			this.nodeNr = nodeNr;
			this.attributeNr=attributeNr;
			this.externalizedAttributeValue = externalizedAttributeValue;
			toEvaluteAttributeValue = new DelegatedCharSequence(
					externalizedAttributeValue);
		}

	}

	/**
	 * Keyed by attribute number, so registering the same number again replaces the earlier holder.
	 */
	private HashMap<Integer, ExternalizedCharSequenceHolder> attValues_externalized = new HashMap<Integer,ExternalizedCharSequenceHolder>();

	private TinyTree tinyTree;
	
	StorageKeyProvider keyProvider;
	
	Configuration4Generation conf;

	public ExternalizationPlaceHolder(Configuration4Generation conf,StorageKeyProvider keyProvider) {
		super();
		this.keyProvider = keyProvider;
		this.conf=conf;
	}

	public void registerAttribute(int parent,int attributeNumber, CharSequence value) {
		attValues_externalized.put(attributeNumber,
				new ExternalizedCharSequenceHolder(parent,attributeNumber, value));
		// In externalization mode the swap happens at registration, so the tree must already be
		// set.
		if (conf.isExternalizationMode()) {
			applyOn(attributeNumber, true);
		}
	}

	private void applyOn(Integer attributeNumber, boolean enabled) {
		CharSequence seq = null;
		ExternalizedCharSequenceHolder h = attValues_externalized
				.get(attributeNumber);
		if (h != null) {
			Object toEvaluteAttributeValue;
			if (enabled) {
				toEvaluteAttributeValue=h.toEvaluteAttributeValue;
				if (toEvaluteAttributeValue==null) {
					toEvaluteAttributeValue=h.externalizedAttributeValue;
				}
				TinyNodeImpl n = tinyTree.getNode(h.nodeNr);
				String s=keyProvider.getStorageKey( n, attributeNumber);
				// For element id "E1" and attribute "label" the lookup key is
				// "ext.E1.attribute.label"; the map is read from the tree's configuration, cast to
				// Configuration4Generation.
				String generated = ((Configuration4Generation)tinyTree.getConfiguration()).getGeneratedValueForKey(Configuration4Generation.EXTERNALIZED_MAP_KEY_PREFIX+s);
				if (generated != null)
					toEvaluteAttributeValue = generated;
			} else {
				toEvaluteAttributeValue=h.externalizedAttributeValue;
			}
			((Object[]) tinyTree.getAttributeValueArray())[attributeNumber] = toEvaluteAttributeValue;
		}
	}

	public void apply(boolean enabled) {
		// Moves every registered attribute of this tree in the same direction.
		for (Integer attributeNr : attValues_externalized.keySet()) {
			applyOn(attributeNr, enabled);
		}
	}
	
	public boolean handleValue(CharSequence value) {
		return conf.isExternalizedValue(value);
	}

	public void setTinyTree(TinyTree tinyTree) {
		this.tinyTree = tinyTree;
	}

	

}
