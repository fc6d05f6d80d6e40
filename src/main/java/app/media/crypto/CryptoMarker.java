/*
 * Declares an empty final class with no fields or methods.
 */
package app.media.crypto;

public final class CryptoMarker {
}
