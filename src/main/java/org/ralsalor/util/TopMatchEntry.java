/*
 * Pairs the top-half pixels of an image with the two ratings learned for them. Equality still
 * rests on the pixels alone, so the ratings never affect a lookup.
 */
package org.ralsalor.util;

/**
 * Links the top-half pixels of an image to a difficulty and terrain. The serialVersionUID must
 * stay fixed, or saved decoder databases stop loading.
 */
public class TopMatchEntry extends MatchEntry {

	private static final long serialVersionUID = -1370825413954011537L;
	private double difficulty;
	private double terrain;

	public TopMatchEntry(int[] match, double difficulty, double terrain) {
		super(match);
		this.difficulty = difficulty;
		this.terrain = terrain;
	}

	public double getDifficulty() {
		return this.difficulty;
	}

	public double getTerrain() {
		return this.terrain;
	}

	/**
	 * An unpopulated cache holds 0 for both ratings.
	 */
	@Override
	public boolean isUnknown() {
		// A single zero is enough. For example, difficulty 1.5 with terrain 0 counts as unknown,
		// so an entry learned from a cache missing either rating is treated as not learned.
		return difficulty == 0 || terrain == 0;
	}

}
