/*
 * Hands out consecutive integers starting at 1; each instance counts on its own.
 */
package com.drarara.xdi.designer.generation.mapping.internal;

class Sequence {

	int counter = 0;

	public int getNext() {
		return ++counter;
	}
}
