package com.torrimex.md;

/**
 * Stand-in for the designer's metadata model (com.torrimex.md, an EMF model of the maker's that can't be had): the root node of an md file (element md:node), which names either the md node it derives from (md:ref) or its
 * technology (its tech:tech element).
 */
public interface MdRootNode extends MdNode {

	Version getInternalVersion();

	/** The reference of the tech:tech element, or null. */
	String getTechRef();
}
