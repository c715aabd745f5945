/*
 * Converts objects to and from XML text with the Simple XML framework, behind the Serializer
 * interface. The constructor builds one Persister that every call reuses: a registry strategy
 * sends Date values through DateToTimestampConverter, and a matcher gives four enum types a
 * transform that writes and reads them by their toString text. serialize writes into a byte buffer
 * and decodes it as UTF-8. deserialize reads in non-strict mode. Each failure is logged with the
 * offending input and rethrown as a RuntimeException wrapping the cause.
 */
package eu.elnerex.mapi.opi.de.payment;

import eu.elnerex.mapi.core.Result;
import eu.elnerex.mapi.core.logging.MPALogging;
import eu.elnerex.mapi.core.requests.ResultState;
import eu.elnerex.mapi.core.serializers.Serializer;
import eu.elnerex.mapi.opi.serialization.DateToTimestampConverter;
import eu.elnerex.mapi.opi.terminal.DeviceTarget;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Date;

import org.simpleframework.xml.convert.Registry;
import org.simpleframework.xml.convert.RegistryStrategy;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.strategy.Strategy;
import org.simpleframework.xml.stream.Format;
import org.simpleframework.xml.transform.Matcher;
import org.simpleframework.xml.transform.Transform;

public class XmlSerializer implements Serializer {

    private final Persister persister;

    public XmlSerializer() {
        Registry registry = new Registry();
        Strategy strategy = new RegistryStrategy(registry);

        try {
            // bind declares a checked exception, so it is wrapped here. A binding failure stops
            // construction instead of yielding a serializer that writes Date fields without the
            // converter.
            registry.bind(Date.class, DateToTimestampConverter.class);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        Matcher matcher = new Matcher() {
            @Override
            public Transform match(Class type) {

                // Only enum classes can get a custom transform. Returning null for every other
                // type lets Simple use its built-in transforms.
                if (type.isEnum()) {

                    if (type.equals(RequestType.class)) {
                        return new RequestTypeTransform(type);
                    }

                    if (type.equals(ResultState.class)) {
                        return new StatusTransform(type);
                    }

                    if (type.equals(Result.class)) {
                        return new StateTransformer(type);
                    }

                    if (type.equals(DeviceTarget.class)) {
                        return new OutDeviceTargetTransform(type);
                    }
                }
                return null;
            }
        };

        // The Format string is written as the prolog of every serialized document. It declares
        // UTF-8, which matches the charset used to decode the buffer in serialize.
        persister = new Persister(strategy, matcher, new Format("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"));
    }

    @Override
    public String serialize(Object input) {
        final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            // The whole document is built in memory before any text is produced, so a failure part
            // way through leaves nothing to return.
            persister.write(input, outputStream);
        } catch (Exception e) {
            MPALogging.log("Unable to serialize input: " + input);
            throw new RuntimeException(e);
        }

        try {
            // UTF-8 is a charset that every Java platform must support. The catch is there because
            // this String constructor declares the checked exception.
            return new String(outputStream.toByteArray(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            MPALogging.log("Unable to encode input " + input + " using UTF-8");
            throw new RuntimeException(e);
        }
    }

    @Override
    public <T> T deserialize(String input, Class<T> clazz) {
        try {
            // Passing false makes the read non-strict: elements and attributes in the input with
            // no matching field in clazz are skipped instead of failing the read.
            return persister.read(clazz, input, false);
        } catch (Exception e) {
            MPALogging.log("Unable to deserialize input: " + input + " to type " + clazz.getSimpleName());
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads by scanning the enum constants and comparing each one's toString with the XML text.
     * For example, a constant whose toString is "X" is found from the text "X". Text that matches
     * no constant yields null rather than an exception. Writing uses toString too, so read returns
     * the written constant as long as no two constants share the same text.
     */
    private class RequestTypeTransform implements Transform<RequestType> {

        private final Class type;

        public RequestTypeTransform(Class type) {
            this.type = type;
        }

        @Override
        public RequestType read(String value) throws Exception {
            for (Object o : type.getEnumConstants()) {
                if (o.toString().equals(value)) {
                    return (RequestType) o;
                }
            }
            return null;
        }

        @Override
        public String write(RequestType value) throws Exception {
            return value.toString();
        }
    }

    /**
     * Same toString-based lookup as RequestTypeTransform, applied to ResultState.
     */
    private class StatusTransform implements Transform<ResultState> {

        private final Class type;

        public StatusTransform(Class type) {
            this.type = type;
        }

        @Override
        public ResultState read(String value) throws Exception {
            for (Object o : type.getEnumConstants()) {
                if (o.toString().equals(value)) {
                    return (ResultState) o;
                }
            }
            return null;
        }

        @Override
        public String write(ResultState value) throws Exception {
            return value.toString();
        }
    }

    /**
     * Same toString-based lookup as RequestTypeTransform, applied to DeviceTarget.
     */
    private class OutDeviceTargetTransform implements Transform<DeviceTarget> {

        private final Class type;

        public OutDeviceTargetTransform(Class type) {
            this.type = type;
        }

        @Override
        public DeviceTarget read(String value) throws Exception {
            for (Object o : type.getEnumConstants()) {
                if (o.toString().equals(value)) {
                    return (DeviceTarget) o;
                }
            }
            return null;
        }

        @Override
        public String write(DeviceTarget value) throws Exception {
            return value.toString();
        }
    }

    /**
     * Same toString-based lookup as RequestTypeTransform, applied to Result.
     */
    private class StateTransformer implements Transform<Result> {

        private final Class type;

        public StateTransformer(Class type) {
            this.type = type;
        }

        @Override
        public Result read(String value) throws Exception {
            for (Object o : type.getEnumConstants()) {
                if (o.toString().equals(value)) {
                    return (Result) o;
                }
            }
            return null;
        }

        @Override
        public String write(Result value) throws Exception {
            return value.toString();
        }
    }
}
