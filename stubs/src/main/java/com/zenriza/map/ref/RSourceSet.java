package com.zenriza.map.ref;

import com.zenriza.map.DataSet;

import org.eclipse.emf.common.util.EList;

/** Part of the stand-in for com.zenriza.map.ref: a target container and the data sets that feed it. */
public interface RSourceSet extends RItem {

	RTargetSet getTargetSet();

	EList<DataSet> getDataSet();
}
