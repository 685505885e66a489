/* Stand-in for the maker's veloster library, written from the app's calls. */
package br.com.allavio.veloster.tools;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/** Settings of the ORM, read from the class-path resource veloster.properties. */
public class VelosterResource {

    private static Properties properties;

    public static synchronized String getProperty(String key) {
        if (properties == null) {
            Properties p = new Properties();
            try (InputStream in = VelosterResource.class.getResourceAsStream("/veloster.properties")) {
                if (in != null) p.load(in);
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read veloster.properties", e);
            }
            properties = p;
        }
        return properties.getProperty(key);
    }
}
