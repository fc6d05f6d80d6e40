package initializer;

/**
 * Starts the third-party services in the app's main process.
 */
public class ThirdPartyInitializer {
    public static void init() {
    }
}
