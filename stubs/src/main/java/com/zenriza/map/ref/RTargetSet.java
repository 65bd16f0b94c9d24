package com.zenriza.map.ref;

import com.zenriza.map.IContainer;

import org.eclipse.emf.common.util.EList;

/** Part of the stand-in for com.zenriza.map.ref: the target of a source set. */
public interface RTargetSet extends RItem {

	EList<IContainer> getContainerModel();
}
