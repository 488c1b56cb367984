/*
 * Stand-in for the WorldWind for Android library (gov.nasa.worldwind), which no registry serves:
 * the values of the configuration document named by the system property
 * gov.nasa.worldwind.app.config.document (default config/worldwind.xml, a file or a class path
 * resource), read from its <Property name="..." value="..."/> elements.
 */
package gov.nasa.worldwind;

import gov.nasa.worldwind.util.WWXML;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.util.Properties;

public class Configuration {
    protected static Properties properties;

    protected static synchronized Properties getProperties() {
        if (properties == null) {
            Properties p = new Properties();
            NodeList l = WWXML.openDocumentFile(System.getProperty("gov.nasa.worldwind.app.config.document",
                "config/worldwind.xml"), Configuration.class).getElementsByTagName("Property");
            for (int i = 0; i < l.getLength(); i++) {
                Element e = (Element) l.item(i);
                p.setProperty(e.getAttribute("name"), e.getAttribute("value"));
            }
            properties = p;
        }
        return properties;
    }

    public static String getStringValue(String key) {
        return getProperties().getProperty(key);
    }

    /** Null when the key is missing or its value is not a number. */
    public static Double getDoubleValue(String key) {
        try {
            String v = getStringValue(key);
            return v == null ? null : Double.valueOf(v.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
