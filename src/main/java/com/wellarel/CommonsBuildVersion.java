/*
 * Holds a fixed build identifier string and returns it through a static getter.
 */
package com.wellarel;

public class CommonsBuildVersion
{
	private static String myVersion = "8ede53fb9ec3";

	public static String getVersion()
	{
		return myVersion;
	}
}
