/*
 * Parses XML text into JDOM documents and runs XPath queries that return only elements. The gbXML
 * prefix is bound in every query.
 */
package com.gsl.util;

import java.io.IOException;
import java.io.StringReader;
import java.util.List;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.Namespace;
import org.jdom2.filter.Filters;
import org.jdom2.input.SAXBuilder;
import org.jdom2.input.sax.XMLReaders;
import org.jdom2.xpath.XPathFactory;

/**
 * JDOM helpers. XPath expressions may use the prefix "gbxml" for the gbXML namespace.
 */
public final class XmlUtil {
    /**
     * Because of this binding, queries must use the gbxml prefix even for documents that put gbXML
     * in the default namespace.
     */
    private static final Namespace GBXML = Namespace.getNamespace("gbxml", "http://www.gbxml.org/schema");

    private XmlUtil() {
    }

    /**
     * A non-validating, namespace-aware builder.
     */
    public static SAXBuilder createSaxBuilder() {
        return new SAXBuilder(XMLReaders.NONVALIDATING);
    }

    public static Document buildXml(String xml) {
        try {
            return createSaxBuilder().build(new StringReader(xml));
        } catch (JDOMException | IOException e) {
            // Wraps checked parse and I/O errors in an unchecked exception, with the original as
            // its cause.
            throw new RuntimeException("Error parsing XML", e);
        }
    }

    public static List<Element> runXpathElements(Document document, String xpath) {
        return evaluate(document, xpath);
    }

    public static List<Element> runXpathElements(Element element, String xpath) {
        return evaluate(element, xpath);
    }

    private static List<Element> evaluate(Object context, String xpath) {
        // Compiles afresh on every call; the element filter drops non-element results, and null
        // means no variables.
        return XPathFactory.instance().compile(xpath, Filters.element(), null, GBXML).evaluate(context);
    }
}
