/*
 * Reports whether a serialized process model differs from its legacy counterpart, with no
 * tolerance. It reads both streams into SimpleLineComparator instances and diffs them line by
 * line, so any differing range of the RIGHT kind makes hasDiff return true.
 */
package com.drarara.xdi.designer.generation.mapping.internal.debug;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.eclipse.compare.rangedifferencer.RangeDifference;
import org.eclipse.compare.rangedifferencer.RangeDifferencer;

class ProcDiffAnalizer {

	private ProcDiffAnalizer() {
	}

	static boolean hasDiff(InputStream newModel, InputStream legacyModel) throws IOException {
		ProcDiffAnalizer analizer = new ProcDiffAnalizer();
		return analizer.checkRelevantDiff(newModel, legacyModel);
	}

	boolean checkRelevantDiff(InputStream newModel, InputStream legacyModel) throws IOException {
		SimpleLineComparator legacyComparator = new SimpleLineComparator(legacyModel, StandardCharsets.UTF_8);
		SimpleLineComparator newComparator = new SimpleLineComparator(newModel, StandardCharsets.UTF_8);
		RangeDifference[] diffs = RangeDifferencer.findDifferences(newComparator, legacyComparator);
		for (RangeDifference diff : diffs) {
			// Unlike MdDiffAnalizer, the first such range is a difference, whatever its content.
			if (diff.kind() == RangeDifference.RIGHT) {
				return true;
			}
		}
		return false;
	}

}
