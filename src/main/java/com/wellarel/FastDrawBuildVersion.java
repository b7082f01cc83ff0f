/*
 * Holds a fixed build identifier string and returns it through a static getter.
 */
package com.wellarel;

public class FastDrawBuildVersion
{
	private static String myVersion = "f55944f110cd";

	public static String getVersion()
	{
		return myVersion;
	}
}
