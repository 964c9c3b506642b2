/*
 * Wraps a pixel array as a serializable key for list lookups. A plain entry never reports itself
 * unknown, and subclasses may report otherwise.
 */
package org.ralsalor.util;

import java.io.Serializable;
import java.util.Arrays;

/**
 * The pixels of one half of an info image. Entries are equal when their pixels are, whatever
 * their class, so List.indexOf finds a learned entry from bare pixels.
 */
public class MatchEntry implements Serializable {

	private static final long serialVersionUID = 5912773045372840216L;
	private int[] match;

	public MatchEntry(int[] match) {
		// The array is kept, not copied, so changing it later changes this entry's equality and
		// hash code.
		this.match = match;
	}

	public boolean isUnknown() {
		return false;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof MatchEntry && Arrays.equals(match, ((MatchEntry) o).match);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(match);
	}

}
