/*
 * A single-method interface, so a lambda can serve as a callback.
 */
package org.ralsalor;

/**
 * Handed in by the library's caller to hear of each cache as a search parses it.
 */
public interface SearchCallback {

	void found(Cache c);

}
