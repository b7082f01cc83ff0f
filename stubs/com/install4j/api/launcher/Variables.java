/*
 * Stand-in for the install4j runtime (i4jruntime, not served): the compiler variables an
 * install4j build bakes into the installation. Here a variable NAME is read from the system
 * property "install4j.NAME", else from the key NAME of the file install4j.properties in the
 * working folder; an undefined variable is null, as in install4j.
 */
package com.install4j.api.launcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class Variables {

    private static final String PROPERTY_PREFIX = "install4j.";
    private static final String VARIABLES_FILE = "install4j.properties";

    public static String getCompilerVariable(String name) throws IOException {
        String value = System.getProperty(PROPERTY_PREFIX + name);
        if (value != null) {
            return value;
        }
        File file = new File(VARIABLES_FILE);
        if (!file.isFile()) {
            return null;
        }
        Properties variables = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            variables.load(in);
        }
        return variables.getProperty(name);
    }

}
