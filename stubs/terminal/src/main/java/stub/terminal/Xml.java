/*
 * Stand-in for a payment terminal (a device), used to run and test MAPI where no terminal is at hand.
 * This file is its own small XML handling: reading with the JDK's DOM parser, matching on local names
 * so messages with or without a namespace are read alike, and writing plain elements.
 */
package stub.terminal;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

final class Xml {

    /** The default namespace the terminal writes on every message it sends. */
    static final String NAMESPACE = "http://www.nrf-arts.org/IXRetail/namespace";

    private Xml() {
    }

    static Element parse(final String text) throws IOException {
        try {
            final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            // Messages come from the network: no DOCTYPE, so no entities are resolved.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            return factory.newDocumentBuilder().parse(new InputSource(new StringReader(text))).getDocumentElement();
        } catch (ParserConfigurationException | SAXException e) {
            throw new IOException("unreadable XML: " + e.getMessage(), e);
        }
    }

    static String name(final Node node) {
        return node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
    }

    /** The attribute's value, or null when it is missing or empty. */
    static String attr(final Element element, final String name) {
        if (element == null) {
            return null;
        }
        final String value = element.getAttribute(name);
        return value.isEmpty() ? null : value;
    }

    /** The first child element with this local name, or null. */
    static Element child(final Element element, final String name) {
        for (Node n = element == null ? null : element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && name.equals(name(n))) {
                return (Element) n;
            }
        }
        return null;
    }

    /** The element at a path of local names such as "POSdata/UsePreselectedCard", or null. */
    static Element at(Element element, final String path) {
        for (final String step : path.split("/")) {
            element = child(element, step);
        }
        return element;
    }

    /** The trimmed text of the element at a path, or null. */
    static String text(final Element element, final String path) {
        final Element found = at(element, path);
        return found == null ? null : found.getTextContent().trim();
    }

    /** An element to write: attributes with a null value are left out. */
    static final class Tag {
        private final String name;
        private final Map<String, String> attributes = new LinkedHashMap<String, String>();
        private final List<Tag> children = new ArrayList<Tag>();
        private String text;

        Tag(final String name) {
            this.name = name;
        }

        Tag attr(final String key, final Object value) {
            if (value != null) {
                attributes.put(key, value.toString());
            }
            return this;
        }

        Tag add(final Tag child) {
            children.add(child);
            return this;
        }

        Tag text(final String text) {
            this.text = text;
            return this;
        }

        Tag child(final String name, final String text) {
            return add(new Tag(name).text(text));
        }

        /** The whole message: declaration, then this element with the default namespace. */
        String document() {
            final StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            write(out, true);
            return out.toString();
        }

        private void write(final StringBuilder out, final boolean root) {
            out.append('<').append(name);
            if (root) {
                out.append(" xmlns=\"").append(NAMESPACE).append('"');
            }
            for (final Map.Entry<String, String> a : attributes.entrySet()) {
                out.append(' ').append(a.getKey()).append("=\"").append(escape(a.getValue())).append('"');
            }
            if (text == null && children.isEmpty()) {
                out.append("/>");
                return;
            }
            out.append('>');
            if (text != null) {
                out.append(escape(text));
            }
            for (final Tag child : children) {
                child.write(out, false);
            }
            out.append("</").append(name).append('>');
        }
    }

    static String escape(final String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
