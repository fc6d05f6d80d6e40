/*
 * Declares an empty final class with no fields or methods.
 */
package app.nativeads.extra;

public final class ExtraMarker {
}
