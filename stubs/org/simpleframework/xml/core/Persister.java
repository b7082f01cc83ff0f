/*
 * Stand-in for the serializer of the vendor's patched Simple XML library (not served): the
 * project only registers the packages whose classes may appear in schema documents.
 */
package org.simpleframework.xml.core;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class Persister {

    private static final Set<String> schemaClassPackages = Collections.synchronizedSet(new LinkedHashSet<String>());

    public static void addSchemaClassPackages(String... packages) {
        schemaClassPackages.addAll(Arrays.asList(packages));
    }

}
