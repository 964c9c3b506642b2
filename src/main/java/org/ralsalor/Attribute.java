/*
 * Flags a cache can carry in its attribute list.
 */
package org.ralsalor;

public enum Attribute {
	NEEDS_MAINTENANCE
}
