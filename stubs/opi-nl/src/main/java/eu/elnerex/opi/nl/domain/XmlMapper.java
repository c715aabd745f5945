// Replacement for the OPI-NL library (not served anywhere): written from its callers in MAPI.
package eu.elnerex.opi.nl.domain;

/**
 * Writes OPI messages as XML and reads them back. Failures are thrown unchecked.
 */
public interface XmlMapper {

    String toXml(Object message);

    <T> T fromXml(String xml, Class<T> type);
}
