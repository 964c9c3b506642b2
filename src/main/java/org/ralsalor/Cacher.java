/*
 * A geocacher known only by the name fixed at construction.
 */
package org.ralsalor;

public class Cacher {

	private String name;

	public Cacher(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

}
