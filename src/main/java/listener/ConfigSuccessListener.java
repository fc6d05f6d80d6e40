/*
 * Single no-argument callback, so callers can supply it as a lambda.
 */
package listener;

/**
 * Hears that the online config was fetched and applied.
 */
public interface ConfigSuccessListener {
    void onConfigSuccess();
}
