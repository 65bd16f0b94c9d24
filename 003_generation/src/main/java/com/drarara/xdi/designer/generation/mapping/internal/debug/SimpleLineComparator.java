/*
 * Adapts a text stream to Eclipse's IRangeComparator so RangeDifferencer can diff two files line
 * by line. The constructor reads the whole stream into lines. The lines list is also read directly
 * by the diff analyzers to inspect the ranges they are given.
 */
package com.drarara.xdi.designer.generation.mapping.internal.debug;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.compare.rangedifferencer.IRangeComparator;

class SimpleLineComparator implements IRangeComparator {
	
	List<String> lines = new ArrayList<>();
	
	public SimpleLineComparator(InputStream is, Charset charSet) throws IOException {
		BufferedReader br = new BufferedReader(
				new InputStreamReader(is, charSet));
		String line;
		// Lines are stored without terminators. A trailing empty line is not counted.
		while ((line = br.readLine()) != null) {
			lines.add(line);
		}
	}

	@Override
	public int getRangeCount() {
		return lines.size();
	}

	@Override
	public boolean rangesEqual(int thisIndex, IRangeComparator other, int otherIndex) {
		String s1 = lines.get(thisIndex);
		// Both sides must be SimpleLineComparator, or this cast fails.
		String s2 = ((SimpleLineComparator)other).lines.get(otherIndex);
		// Exact match, so indentation and spacing changes count as differences.
		return s1.equals(s2);
	}

	@Override
	public boolean skipRangeComparison(int length, int maxLength, IRangeComparator other) {
		// Returning false asks RangeDifferencer to always compare the ranges in full.
		return false;
	}

}
