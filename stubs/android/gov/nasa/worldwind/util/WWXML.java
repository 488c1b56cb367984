/*
 * Stand-in for the WorldWind for Android library (gov.nasa.worldwind), which no registry serves:
 * opens an XML document from a file path, or else from the class path. Also the small element
 * readers the stand-in's configuration and layers use.
 */
package gov.nasa.worldwind.util;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

public class WWXML {
    public static Document openDocumentFile(String filePath, Class c) {
        try {
            File file = new File(filePath);
            InputStream in = file.isFile() ? new FileInputStream(file)
                : (c != null ? c : WWXML.class).getClassLoader().getResourceAsStream(filePath);
            if (in == null) {
                throw new IllegalArgumentException("No XML document at " + filePath);
            }
            try {
                return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            } finally {
                in.close();
            }
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot read XML document " + filePath + ": " + e, e);
        }
    }

    /** First element of the given name under the element, or null. */
    public static Element getElement(Element context, String name) {
        NodeList l = context.getElementsByTagName(name);
        return l.getLength() == 0 ? null : (Element) l.item(0);
    }

    /** Trimmed text of the first element of the given name, or null. */
    public static String getText(Element context, String name) {
        Element e = getElement(context, name);
        return e == null ? null : e.getTextContent().trim();
    }
}
