/*
 * Looks up one key in a classpath properties file, reloading the file on every call.
 */
package com.syneza.modeller.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class PropertiesUtil {
    public static String readProperty(String name) {
        String output;
        try {
            Properties props = new Properties();
            // The leading slash resolves the path from the classpath root, and try-with-resources
            // closes the stream before the lookup.
            try (InputStream inputStream = new PropertiesUtil().getClass()
                    .getResourceAsStream("/com/syneza/modeller/modeller.properties")) {
                props.load(inputStream);
            }
            // Yields null when the key is absent.
            output = props.getProperty(name);
        }  catch (IOException e) {
            // Read failures become unchecked, so callers need no throws clause.
            throw new RuntimeException(e);
        }
        return output;
    }
}
