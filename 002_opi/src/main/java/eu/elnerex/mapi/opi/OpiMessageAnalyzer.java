/*
 * Inspects XML message strings from the terminal. A substring test classifies card service
 * messages without parsing, while request ID and abort detection parse the message into a DOM and
 * evaluate precompiled XPath expressions. The constructor builds the parser and both expressions
 * once, and every later call reuses them.
 */
package eu.elnerex.mapi.opi;

import com.google.common.base.Optional;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class OpiMessageAnalyzer {
    private DocumentBuilder builder;
    private XPath xPath;
    private XPathExpression requestIdXpathExpression;
    private XPathExpression requestTypeXpathExpression;

    public OpiMessageAnalyzer() {
        initialize();
    }

    /**
     * Any setup failure, such as an unsupported parser configuration or an XPath compile error, is
     * rethrown as a RuntimeException, so construction fails instead of leaving null fields.
     */
    private void initialize() {

        try {
            final DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
            // Messages come from the network, so external entities must not be resolved.
            disableFeature(builderFactory, "http://xml.org/sax/features/external-general-entities");
            disableFeature(builderFactory, "http://xml.org/sax/features/external-parameter-entities");
            disableFeature(builderFactory, "http://apache.org/xml/features/nonvalidating/load-external-dtd");
            builderFactory.setExpandEntityReferences(false);
            builder = builderFactory.newDocumentBuilder();

            xPath = XPathFactory.newInstance().newXPath();

            // Matches the attribute on any element at any depth; when several match, document
            // order decides which comes first.
            requestIdXpathExpression = xPath.compile("//@RequestID");
            requestTypeXpathExpression = xPath.compile("//@RequestType");
        } catch (final Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static void disableFeature(final DocumentBuilderFactory builderFactory, final String feature) {
        try {
            builderFactory.setFeature(feature, false);
        } catch (final ParserConfigurationException e) {
            // the parser does not support this feature
        }
    }

    /**
     * Lowercases the text before searching, so "<CardServiceRequest" matches "<cardservice". Any
     * element whose name starts with "service", such as "<ServiceRequest", also matches. Null
     * returns false.
     */
    public boolean isCardServiceMessage(final String opiXmlMessage) {
        return opiXmlMessage != null
                && (opiXmlMessage.toLowerCase().contains("<cardservice") || opiXmlMessage.toLowerCase()
                        .contains("<service"));
    }

    /**
     * Parses the UTF-8 bytes and returns the first RequestID value, or absent when there is none.
     * Malformed XML throws a RuntimeException, and a null message throws NullPointerException.
     */
    public Optional<String> extractRequestId(final String newTerminalMessage) {
        try {
            final Document xmlDocument = builder.parse(new ByteArrayInputStream(newTerminalMessage.getBytes("UTF-8")));

            final NodeList nodeList = (NodeList) requestIdXpathExpression.evaluate(xmlDocument, XPathConstants.NODESET);

            if (nodeList != null && nodeList.getLength() >= 1) {
                return Optional.of(nodeList.item(0).getNodeValue());
            }
        } catch (IOException | XPathExpressionException | SAXException e) {
            throw new RuntimeException("Failed to extract requestId from XML message", e);
        }

        return Optional.absent();
    }

    /**
     * Unlike extractRequestId, parse failures return false here rather than throwing. The
     * comparison is case-sensitive, so only the exact value "AbortRequest" on the first matching
     * attribute gives true.
     */
    public boolean isAbortRequest(final String newTerminalMessage) {
        try {
            final Document xmlDocument = builder.parse(new ByteArrayInputStream(newTerminalMessage.getBytes("UTF-8")));

            final NodeList nodeList = (NodeList) requestTypeXpathExpression
                    .evaluate(xmlDocument, XPathConstants.NODESET);

            if (nodeList == null || nodeList.getLength() < 1) {
                return false;
            }

            return "AbortRequest".equals(nodeList.item(0).getNodeValue());
        } catch (IOException | XPathExpressionException | SAXException e) {
            return false;
        }
    }
}
