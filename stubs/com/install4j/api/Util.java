/*
 * Stand-in for the install4j runtime (i4jruntime, not served): the user's home folder.
 */
package com.install4j.api;

public class Util {

    public static String getUserHome() {
        return System.getProperty("user.home");
    }

}
