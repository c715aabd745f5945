package eu.elnerex.mapi.core;

import java.util.UUID;

/**
 * Id is a helper that generates 32-characters long alphanum random IDs.
 */
public class Id {
    /**
     * Generates a random ID.
     * @return 32 character long, alphanum (without dashes - cut out from standard UUID) random ID.
     */
    public static String generate() {
        // A UUID string is 36 characters; removing its four dashes leaves 32 hex digits.
        return UUID.randomUUID().toString().replaceAll("-", "");
    }
}
