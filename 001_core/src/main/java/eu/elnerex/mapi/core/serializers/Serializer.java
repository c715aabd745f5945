package eu.elnerex.mapi.core.serializers;

/**
 * Turns message objects into text for the terminal and back.
 */
public interface Serializer {

    String serialize(Object input);

    <T> T deserialize(String input, Class<T> clazz);
}
