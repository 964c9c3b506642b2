package org.ralsalor.util;

import org.ralsalor.CacheSize;

/**
 * Pairs a bottom-half pixel array, held by MatchEntry, with the cache size learned for it.
 */
public class BottomMatchEntry extends MatchEntry {

	private static final long serialVersionUID = -4252383750998170316L;
	private CacheSize size;

	public BottomMatchEntry(int[] match, CacheSize size) {
		super(match);
		this.size = size;
	}

	public CacheSize getSize() {
		return this.size;
	}

}
