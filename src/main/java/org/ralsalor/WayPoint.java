/*
 * Extends BasePlace with a link to the Cache it belongs to, plus lookup and prefix strings, all
 * held through plain getters and setters.
 */
package org.ralsalor;

public class WayPoint extends BasePlace {


	private Cache partOf;
	private String lookup;
	private String prefix;

	public void setPartOf(Cache partOf) {
		this.partOf = partOf;
	}
	
	public Cache getPartOf() {
		return this.partOf;
	}

	public String getLookup() {
		return lookup;
	}

	public void setLookup(String lookup) {
		this.lookup = lookup;
	}

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	
	
}
