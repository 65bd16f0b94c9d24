/*
 * Stand-in for net.sf.saxon.tinytree.extension.IExtensionSupport of the maker's patched Saxon-B 9.1, a fork that
 * can't be had. The fork calls these hooks while it builds and reads a TinyTree, to evaluate the %{...}% and
 * %x{...}x% attribute values lazily; stock Saxon-B 9.1 never calls them.
 */
package net.sf.saxon.tinytree.extension;

import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.tinytree.TinyTree;

/**
 * Implemented by a Configuration that supports place holders for attribute values.
 */
public interface IExtensionSupport {

	/**
	 * @return the resolver through which attribute and text values are read
	 */
	IValueResolver getValueResolver();

	/**
	 * @return a new place holder, one per tree being built
	 */
	IAttributePlaceHolder createAttributePlaceHolder();

	/**
	 * @return true when the value matches the externalized expressions regex
	 */
	boolean isExternalizedValue(CharSequence value);

	void setExternalizedExpressionsRegex(String externalizationRegex);

	void addListener(IPlaceHolderListener listener);

	void removeListener(IPlaceHolderListener listener);

	/**
	 * Switches the place holders of every tree between their generated and their original values.
	 */
	void enablePlaceHolderSupport(boolean enabled);

	/**
	 * @return the generated value stored under the key, or null
	 */
	String getGeneratedValueForKey(String key);

	/**
	 * Reads attribute and text values of a tree, evaluating those that hold an expression.
	 */
	interface IValueResolver {

		CharSequence readAttribute(NodeInfo node, int attributeNodeNr);

		CharSequence readTextNode(TinyTree tree, int nodeNr);

		/**
		 * @return true when the value holds an expression to evaluate
		 */
		boolean resolveValue(CharSequence value);
	}

	/**
	 * Keeps the attributes of one tree whose value is externalized.
	 */
	interface IAttributePlaceHolder {

		void setTinyTree(TinyTree tinyTree);

		/**
		 * @return true when the place holder keeps this value
		 */
		boolean handleValue(CharSequence value);

		void registerAttribute(int parent, int attributeNumber, CharSequence value);

		void apply(boolean enabled);
	}

	/**
	 * Told when the place holder support is switched on or off.
	 */
	interface IPlaceHolderListener {

		void handlePlaceHolderSupportEnabled(boolean enabled);
	}

	/**
	 * Implemented by the nodes of a TinyTree, to reach their tree.
	 */
	interface ITinyTreeAdapter {

		TinyTree getTinyTree();
	}
}
