/*
 * Holds one geocache. A search fills its fields through the setters, and populate can fetch the
 * details page over the login's session to read size, difficulty and terrain. estimateLocation
 * turns a pixel on a map tile back into latitude and longitude. Only populate sets the populated
 * flag, so values set by hand survive every later populate that is not forced.
 */
package org.ralsalor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.ralsalor.util.HtmlParser;
import org.ralsalor.util.WebClient;

public class Cache extends BasePlace {

	private String cacheCode;
	private Cacher owner;
	private String cacheType;
	private int favourited;
	/**
	 * There is no setter for attributes, so callers add to the returned list, which starts empty.
	 */
	private List<Attribute> attributes = new ArrayList<Attribute>();
	private CacheSize cacheSize;
	private double difficultyRating;
	private double terrainRating;
	/**
	 * Set only at the end of a populate that succeeds; the setters never touch it.
	 */
	private boolean populated;

	/**
	 * Sets the location from a pixel of a map tile: (base + pix) over size, back through the Web
	 * Mercator projection.
	 */
	public void estimateLocation(int px, int py, int baseX, int baseY, int sizeX, int sizeY) {
		// Pixel 0 maps to -180 and pixel sizeX to +180. For example, 2097152 of 4194304 gives
		// longitude 0.
		double longitude = (baseX + px) * 360.0 / sizeX - 180;
		// n runs from pi at the top row to -pi at the bottom, and atan(sinh(n)) undoes the
		// Mercator y. The middle row gives latitude 0 and the top row about 85.05.
		double n = Math.PI * (1 - 2.0 * (baseY + py) / sizeY);
		setLocation(new Location(Math.toDegrees(Math.atan(Math.sinh(n))), longitude));
	}

	/**
	 * Reads size, difficulty and terrain from the cache's details page. Without force, a cache
	 * populated before is not fetched again.
	 */
	public void populate(Login login, boolean force) throws IOException {
		// Returns at once even if the ratings were changed by hand since the last fetch.
		if (populated && !force) {
			return;
		}
		// The login's shared client carries its session cookie, and this request replaces the
		// client's last contents.
		WebClient client = login.getClient();
		client.setRequestMethod("GET");
		client.goTo("http://www.geocaching.com/seek/cache_details.aspx?wp=" + cacheCode);
		String content = client.getContentsAsString();
		String size = HtmlParser.getContent("Size: <b>", "</b>", content);
		// Size text is upper-cased and its spaces become underscores, so "Not chosen" becomes
		// NOT_CHOSEN. Text that names no CacheSize throws IllegalArgumentException.
		setCacheSize(CacheSize.valueOf(size.toUpperCase().replace(' ', '_')));
		setDifficultyRating(Double.parseDouble(HtmlParser.getContent("Difficulty: <b>", "</b>",
				content)));
		setTerrainRating(Double.parseDouble(HtmlParser.getContent("Terrain: <b>", "</b>", content)));
		// Set last, so a page that fails to parse leaves the cache unpopulated and a later call
		// fetches again. Any fields set before the failure keep their new values.
		populated = true;
	}

	public String getCacheCode() {
		return cacheCode;
	}

	public void setCacheCode(String cacheCode) {
		this.cacheCode = cacheCode;
	}

	public Cacher getOwner() {
		return owner;
	}

	public void setOwner(Cacher owner) {
		this.owner = owner;
	}

	public String getCacheType() {
		return cacheType;
	}

	public void setCacheType(String cacheType) {
		this.cacheType = cacheType;
	}

	public int getFavourited() {
		return favourited;
	}

	public void setFavourited(int favourited) {
		this.favourited = favourited;
	}

	public List<Attribute> getAttributes() {
		return attributes;
	}

	public CacheSize getCacheSize() {
		return cacheSize;
	}

	public void setCacheSize(CacheSize cacheSize) {
		this.cacheSize = cacheSize;
	}

	public double getDifficultyRating() {
		return difficultyRating;
	}

	public void setDifficultyRating(double difficultyRating) {
		this.difficultyRating = difficultyRating;
	}

	public double getTerrainRating() {
		return terrainRating;
	}

	public void setTerrainRating(double terrainRating) {
		this.terrainRating = terrainRating;
	}

}
