// Replacement for the OPI-NL library (not served anywhere): written from its callers in MAPI.
package eu.elnerex.opi.nl.xml;

import eu.elnerex.opi.nl.domain.XmlMapper;

import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.stream.Format;

import java.io.StringWriter;

/**
 * XmlMapper on simple-xml. Reading is not strict: elements and attributes without a field are
 * skipped.
 */
public class SimpleXmlMapper implements XmlMapper {

    private final Persister persister = new Persister(new Format("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"));

    @Override
    public String toXml(Object message) {
        try {
            StringWriter writer = new StringWriter();
            persister.write(message, writer);
            return writer.toString();
        } catch (Exception e) {
            throw new IllegalStateException("Unable to write " + message, e);
        }
    }

    @Override
    public <T> T fromXml(String xml, Class<T> type) {
        try {
            return persister.read(type, xml, false);
        } catch (Exception e) {
            throw new IllegalArgumentException("Unable to read " + type.getSimpleName() + " from " + xml, e);
        }
    }
}
