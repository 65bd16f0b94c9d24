package com.zenriza.map.util;

import com.zenriza.map.DataSet;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the designer's InheritanceHelper (com.zenriza.map.util): the hierarchy of the data sets. */
public final class InheritanceHelper {

	private InheritanceHelper() {
	}

	/** The data set and its parents, up to the root data sets (the ones joined from no other). */
	public static List<DataSet> getDataSetHierarchy(DataSet dataSet) {
		List<DataSet> res = new ArrayList<>();
		add(dataSet, res);
		return res;
	}

	private static void add(DataSet dataSet, List<DataSet> res) {
		if (dataSet == null || res.contains(dataSet))
			return;
		res.add(dataSet);
		dataSet.getParent().forEach(p -> add(p, res));
	}
}
