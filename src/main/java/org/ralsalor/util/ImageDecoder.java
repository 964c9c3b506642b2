/*
 * Learns a cache's size, difficulty and terrain from a small image. The image is split into a top
 * half and a bottom half, and each half's pixels are looked up in lists of learned entries: bottom
 * halves give size, top halves give difficulty and terrain. An unmatched half makes the cache
 * populate itself, and the new pairing is appended and saved to the DB_NAME file. Decoded results
 * are also cached per image URL for 150 seconds.
 */
package org.ralsalor.util;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.imageio.ImageIO;

import org.ralsalor.Cache;
import org.ralsalor.CacheSize;
import org.ralsalor.Login;

public class ImageDecoder {
	private static String DB_NAME = "diftersiz.db";

	/**
	 * An ImageEntry older than this (150,000 ms) is expired, so its URL is fetched and matched
	 * again.
	 */
	private static final long IMAGE_TIMEOUT_MILLIS = 150 * 1000;
	/**
	 * Held in memory only, keyed by image URL. Only the two match lists are persisted.
	 */
	private HashMap<String, ImageEntry> entries = new HashMap<String, ImageEntry>();
	private List<TopMatchEntry> topEntries = new ArrayList<TopMatchEntry>();
	private List<BottomMatchEntry> bottomEntries = new ArrayList<BottomMatchEntry>();

	public ImageDecoder() {
		initializeValues();
	}

	@SuppressWarnings("unchecked")
	private void initializeValues() {
		// The classpath resource is tried first, then a file in the working directory. If loading
		// fails, both lists stay empty and are learned from scratch.
		try {
			InputStream is = getClass().getResourceAsStream(DB_NAME);
			if (is == null) {
				is = new FileInputStream(DB_NAME);
			}
			// Reads bottom entries before top entries, the same order saveEntries writes them.
			try (InputStream in = is; ObjectInputStream ois = new ObjectInputStream(in)) {
				this.bottomEntries = (List<BottomMatchEntry>) ois.readObject();
				this.topEntries = (List<TopMatchEntry>) ois.readObject();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rewrites the whole file in the working directory after each new entry, even when the lists
	 * were loaded from the classpath.
	 */
	private void saveEntries() {
		try (FileOutputStream out = new FileOutputStream(DB_NAME);
				ObjectOutputStream oos = new ObjectOutputStream(out)) {
			oos.writeObject(bottomEntries);
			oos.writeObject(topEntries);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void decode(String imageUrl, Cache c, Login l) throws IOException,
			ParseException {
		ImageEntry entry = entries.get(imageUrl);
		// A missing or expired entry triggers a fresh fetch; expired entries for other URLs are
		// purged first.
		if (entry == null || entry.isExpired()) {
			cleanup();

			WebClient client = l.getClient();
			client.setRequestMethod("GET");
			client.goTo(imageUrl);
			InputStream in = new ByteArrayInputStream(client.getContents());
			BufferedImage image = ImageIO.read(in);

			if (image != null) {

				// Create array of pixel values
				int pixelCount = image.getHeight() * image.getWidth();
				// Each half gets half the pixels: a 10x8 image has 80 pixels, so each array holds
				// 40, filled from rows 0 to 3 and rows 4 to 7.
				int[] top = new int[pixelCount / 2];
				int[] bottom = new int[pixelCount / 2];

				int halfHeight = image.getHeight() / 2;
				for (int y = 0; y < halfHeight; y++) {
					for (int x = 0; x < image.getWidth(); x++) {
						int offset = y * image.getWidth() + x;
						top[offset] = image.getRGB(x, y);
						bottom[offset] = image.getRGB(x, y + halfHeight);
					}
				}

				BottomMatchEntry bm = getBottom(bottom);
				TopMatchEntry tm = getTop(top);

				// populate must run before the new entries below read size and ratings from the
				// cache.
				if (bm == null || tm == null) {
					// If at least one match has not been made, then we need the
					// cached info
					c.populate(l, false);
				}

				if (bm == null) {
					bm = new BottomMatchEntry(bottom, c.getCacheSize());
					this.bottomEntries.add(bm);
					saveEntries();
				}
				if (tm == null) {
					tm = new TopMatchEntry(top, c.getDifficultyRating(),
							c.getTerrainRating());
					this.topEntries.add(tm);
					saveEntries();
				}

				// The result is cached for the URL only when neither half reports isUnknown.
				if (!bm.isUnknown() && !tm.isUnknown()) {
					entry = new ImageEntry(bm.getSize(), tm.getDifficulty(),
							tm.getTerrain());
					entries.put(imageUrl, entry);
				}
			}
		}
		// entry may be the cached one, a new one, or an expired one whose refresh gave no known
		// pair; its values are applied in each case.
		if (entry != null) {
			c.setCacheSize(entry.getCacheSize());
			c.setDifficultyRating(entry.getDifficultyRating());
			c.setTerrainRating(entry.getTerrainRating());
		}
	}

	private void cleanup() {
		List<String> toRemove = new ArrayList<String>();
		// Keys are collected first and removed afterwards, because removing during iteration over
		// keySet would throw ConcurrentModificationException.
		for (String key : entries.keySet()) {
			if (entries.get(key).isExpired()) {
				toRemove.add(key);
			}
		}
		for (String s : toRemove) {
			entries.remove(s);
		}

	}

	private TopMatchEntry getTop(int[] match) {
		MatchEntry m = new MatchEntry(match);
		// List.indexOf compares the wrapper with each stored entry through MatchEntry's equals, so
		// the match depends on that method.
		int res = this.topEntries.indexOf(m);
		if (res < 0) {
			return null;
		}
		return this.topEntries.get(res);
	}

	private BottomMatchEntry getBottom(int[] match) {
		MatchEntry m = new MatchEntry(match);
		int res = this.bottomEntries.indexOf(m);
		if (res < 0) {
			return null;
		}
		return this.bottomEntries.get(res);
	}

	private class ImageEntry {
		private long createdAt;
		private CacheSize size;
		private double difficulty;
		private double terrain;

		public ImageEntry(CacheSize size, double difficulty, double terrain) {
			this.createdAt = System.currentTimeMillis();
			this.size = size;
			this.difficulty = difficulty;
			this.terrain = terrain;
		}

		public double getTerrainRating() {
			return this.terrain;
		}

		public double getDifficultyRating() {
			return this.difficulty;
		}

		public CacheSize getCacheSize() {
			return this.size;
		}

		public boolean isExpired() {
			if (System.currentTimeMillis() - createdAt > IMAGE_TIMEOUT_MILLIS) {
				return true;
			}
			return false;
		}
	}
}
