package org.ralsalor;

/**
 * Replace these values with your own!
 *
 */
public class TestConstants {
	
	public static final String CACHE_NAME = " ";
	public static final String USERNAME = " ";
	public static final String PASSWORD = " ";
	public static final String FINDERNAME = " ";
}
