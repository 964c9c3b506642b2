/*
 * A name and a location shared by places; both stay null until a setter fills them.
 */
package org.ralsalor;

public class BasePlace {

	private String name;
	private Location location;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Location getLocation() {
		return location;
	}

	public void setLocation(Location location) {
		this.location = location;
	}

}
