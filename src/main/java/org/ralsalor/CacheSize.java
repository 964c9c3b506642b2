/*
 * The sizes a details page can name, matched after upper-casing and replacing spaces with
 * underscores.
 */
package org.ralsalor;

public enum CacheSize {
	MICRO, SMALL, REGULAR, LARGE, OTHER, VIRTUAL, NOT_CHOSEN
}
