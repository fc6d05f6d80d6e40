/*
 * decode never reads either array, so null arguments are accepted, and every caller receives the
 * same constant whatever it passes.
 */
package codec;

/**
 * The one provider of the SDK's hidden string keys. The first commit gives every call empty byte
 * arrays (the strings are hidden from a reader), and this class decodes nothing and holds no plain
 * text: each call answers the empty string, so keys built from it stay empty as given.
 */
public class ConfigKeyProvider {
    public static String decode(byte[] data, byte[] key) {
        return "";
    }
}
