/*
 * Decides whether a serialized metadata model differs from a legacy one in a way that matters.
 * Both streams are read into SimpleLineComparator instances and diffed line by line with
 * RangeDifferencer. For each reported range, the lines on both sides are parsed into
 * key-to-value-set maps. These maps are then compared with tolerance for reordered list values,
 * added list values, and lines for a few known properties that only the new model has. hasDiff is
 * the entry point and builds a throwaway instance for each call.
 */
package com.drarara.xdi.designer.generation.mapping.internal.debug;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.eclipse.compare.rangedifferencer.RangeDifference;
import org.eclipse.compare.rangedifferencer.RangeDifferencer;

class MdDiffAnalizer {
	
	/**
	 * One parsed line: the text before the first colon, and the value or list items after it.
	 */
	private class ValueEntry{
		String key;
		Set<String> values = new LinkedHashSet<>();
	}

	private MdDiffAnalizer() {
	}
	
	static boolean hasDiff(InputStream newModel, InputStream legacyModel) throws IOException {
		MdDiffAnalizer analizer = new MdDiffAnalizer();
		return analizer.checkRelevantDiff(newModel, legacyModel);
	}

	boolean checkRelevantDiff(InputStream newModel, InputStream legacyModel) throws IOException {
		SimpleLineComparator legacyComparator = new SimpleLineComparator(legacyModel,
				StandardCharsets.UTF_8);
		SimpleLineComparator newComparator = new SimpleLineComparator(newModel,
				StandardCharsets.UTF_8);
		// New is the left side and legacy the right, so right indexes below address legacy lines
		// and left indexes address new lines.
		RangeDifference[] diffs = RangeDifferencer.findDifferences(newComparator, legacyComparator);
		for (RangeDifference diff : diffs) {
			// Ranges of any other kind are skipped and never count as a difference.
			if (diff.kind() == RangeDifference.RIGHT) {
				Map<String, Set<String>> legacyValues = new HashMap<>();
				for (int i = diff.rightStart();i<diff.rightEnd();i++) {
					ValueEntry e = parseLine(legacyComparator.lines.get(i));
					// Lines in one range that share a key are merged, so their values form a
					// single set.
					legacyValues.computeIfAbsent(e.key, k -> new LinkedHashSet<>()).addAll(e.values);
				}
				Map<String, Set<String>> newValues = new HashMap<>();
				for (int i = diff.leftStart();i<diff.leftEnd();i++) {
					ValueEntry e = parseLine(newComparator.lines.get(i));
					newValues.computeIfAbsent(e.key, k -> new LinkedHashSet<>()).addAll(e.values);
				}
				// The first range that fails the tolerance check ends the scan with true.
				if (!isDiffExpected(legacyValues, newValues)) {
					return true;
				}
			}
		}
		return false;
	}
	
	private boolean isDiffExpected(Map<String, Set<String>> legacyValues,
			Map<String, Set<String>> newValues) {
		// properties the new model may add without being a relevant difference
		List<String> expectedNewProps = List.of("sourceContainers","sourceNames", "number","mdNodeFieldReference");
		// A key found only in the new range is tolerated only when it is listed above. A shared
		// key passes when the new values contain all legacy values, so "type:[a]" against
		// "type:[a,b]" is expected.
		for (java.util.Map.Entry<String, Set<String>> e : newValues.entrySet()) {
			boolean addedExpected  = expectedNewProps.contains(e.getKey());
			if (!legacyValues.containsKey(e.getKey())) {
				if (!addedExpected) {
					return false;
				}
			}else {
				if (!e.getValue().containsAll(legacyValues.get(e.getKey()))) {
					return false; 
				}
			}			
		}
	
		// Catches keys that exist only on the legacy side, which the loop above cannot see.
		for (java.util.Map.Entry<String, Set<String>> e : legacyValues.entrySet()) {
			if (!newValues.containsKey(e.getKey())) {
				return false;
			}
			if (!newValues.get(e.getKey()).containsAll(e.getValue())) {
				return false;
			}
		}
		return true;
	}

	private ValueEntry parseLine(String line) {
		String data = line.strip();
		// A line with no colon gives -1 here, and substring(0,-1) then throws.
		int separator = data.indexOf(":");
		ValueEntry res = new ValueEntry();
		res.key = data.substring(0,separator);
		String vals = data.substring(separator+1);
		if (vals.startsWith("[") && vals.endsWith("]")) {
			vals = vals.substring(1,vals.length()-1);
			// "  names:[b,a]" yields key "names" and values {a,b}. An empty "[]" yields the single
			// value "". Sorting only fixes iteration order, since the comparison uses containsAll.
			Stream.of(vals.split(",")).sorted(Comparable::compareTo).forEach(s -> res.values.add(s));
		}else {
			res.values.add(vals);
		}
		return res; 
	}

}
