package eu.elnerex.mapi.opi.serialization;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.simpleframework.xml.convert.Converter;
import org.simpleframework.xml.stream.InputNode;
import org.simpleframework.xml.stream.OutputNode;

/**
 * {@link Converter} implementation that translates between timestamps and Dates.
 */
public class DateToTimestampConverter implements Converter<Date> {

    /**
     * Parses a date in the format "yyyy-MM-dd'T'HH:mm:ss".
     */
    public Date read(final InputNode inputNode) throws Exception {
        // A new SimpleDateFormat is made per call because the class is not thread-safe. The
        // pattern has no zone, so the JVM default zone applies.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(inputNode.getValue());
    }

    /**
     * Formats the date instance as "yyyy-MM-dd'T'HH:mm:ss".
     */
    public void write(final OutputNode outputNode, final Date date) throws Exception {
        // Seconds are kept and milliseconds are dropped, so a read after a write may not equal the
        // original Date.
        outputNode.setValue(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(date));
    }
}
